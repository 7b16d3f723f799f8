/*
 * Shared string constants naming the signature, digest and symmetric-cipher algorithms and the
 * charsets, plus the Windows system directory taken from the environment.
 */
package com.obrenor.base;

import java.io.File;

public class CAConstant {
	
	public static final String RSA_SIGNATURE_ALGORITHM = "SHA1withRSA";
	
	public static final String SM2_SIGNATURE_ALGORITHM = "SM3withSM2";
	
	public static final String UTF8="UTF-8";
	
	public static final String GBK="GBK";
	
	public static final String GB2312="gb2312";
	
	public static final String SM3="SM3";
	
	public static final String WINDOWS_ROOT = System.getenv("SystemRoot");
	
	/**
	 * Null when the SystemRoot variable is unset, as on non-Windows hosts; otherwise it is
	 * SystemRoot, the file separator, then system32.
	 */
	public static final String WINDOWS_SYSTEM32 = WINDOWS_ROOT != null ? WINDOWS_ROOT.concat(File.separator)
			.concat("system32") : null;
	
	public static final String SHA1 = "SHA1";
	
	public static final String MD5 = "MD5";
	
	public static final String SYMENCRYPTION_ALGORITHM = "DESede/ECB/PKCS5Padding";
	
	public static final String SECRETKEY_ALGORITHM = "DESede";
}
