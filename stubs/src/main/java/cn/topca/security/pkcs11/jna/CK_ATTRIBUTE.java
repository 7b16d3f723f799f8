/*
 * Stand-in for the vendor's JNA wrapper of a PKCS#11 library: an attribute template entry,
 * one of the JDK wrapper's own, so that the JDK's calls take it as it is.
 */
package cn.topca.security.pkcs11.jna;

public class CK_ATTRIBUTE extends sun.security.pkcs11.wrapper.CK_ATTRIBUTE {

	public CK_ATTRIBUTE(long type) {
		super(type);
	}

	public CK_ATTRIBUTE(long type, long value) {
		super(type, value);
	}
}
