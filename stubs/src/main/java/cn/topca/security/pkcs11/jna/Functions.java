/*
 * Stand-in for the vendor's JNA wrapper of a PKCS#11 library: its conversion of a CK_ULONG,
 * which the JDK's wrapper already hands over as a long.
 */
package cn.topca.security.pkcs11.jna;

public class Functions {

	public static long ckUlongTojLong(long value) {
		return value;
	}
}
