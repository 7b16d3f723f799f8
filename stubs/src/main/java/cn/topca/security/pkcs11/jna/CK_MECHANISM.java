/*
 * Stand-in for the vendor's JNA wrapper of a PKCS#11 library: a mechanism without parameter,
 * one of the JDK wrapper's own, so that the JDK's calls take it as it is.
 */
package cn.topca.security.pkcs11.jna;

public class CK_MECHANISM extends sun.security.pkcs11.wrapper.CK_MECHANISM {

	public CK_MECHANISM(long mechanism) {
		super(mechanism);
	}
}
