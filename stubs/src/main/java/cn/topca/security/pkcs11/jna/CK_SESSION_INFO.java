/*
 * Stand-in for the vendor's JNA wrapper of a PKCS#11 library: the session information that PKCS11Service reads.
 */
package cn.topca.security.pkcs11.jna;

public class CK_SESSION_INFO {

	/** CKS_ state of the session */
	public long state;

	public CK_SESSION_INFO(long state) {
		this.state = state;
	}
}
