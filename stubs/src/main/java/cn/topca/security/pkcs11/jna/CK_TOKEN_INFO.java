/*
 * Stand-in for the vendor's JNA wrapper of a PKCS#11 library: the token information, as text.
 */
package cn.topca.security.pkcs11.jna;

public class CK_TOKEN_INFO {

	private final Object info;

	CK_TOKEN_INFO(Object info) {
		this.info = info;
	}

	@Override
	public String toString() {
		return info.toString();
	}
}
