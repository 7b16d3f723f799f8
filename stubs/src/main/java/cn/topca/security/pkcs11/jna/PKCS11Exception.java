/*
 * Stand-in for the vendor's JNA wrapper of a PKCS#11 library: a failed call, whose message is the CKR_ name.
 */
package cn.topca.security.pkcs11.jna;

public class PKCS11Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public PKCS11Exception(String message) {
		super(message);
	}
}
