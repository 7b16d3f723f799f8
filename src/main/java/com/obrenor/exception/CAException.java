/*
 * Checked exception that carries a numeric error code and looks up its description from a
 * properties resource keyed by the code's decimal string. The first constructor call loads that
 * table into a static Properties shared by every instance, and getMessage and toString read it on
 * each call.
 */
package com.obrenor.exception;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * CA客户端异常
 * 
 *
 */
public class CAException extends Exception {

	private static final long serialVersionUID = 5437631446760612167L;

	private static final Logger log = LoggerFactory.getLogger(CAException.class);
	
	/** 未检测到USB KEY */
	public static final int NO_USBKEY = 1001;
	
	/** USB KEY登录失败(口令错误) */
	public static final int LOGIN_FAILED = 1002;
	
	/** 尚未登录USB KEY */
	public static final int NOT_LOGIN = 1003;
	
	/** 未找到证书 */
	public static final int CERT_NOT_FOUND = 1004;
	
	/** 数据不是BASE64编码 */
	public static final int INVALID_BASE64 = 1005;
	
	/** 文件读写失败 */
	public static final int FILE_ERROR = 1006;
	
	/** 签名失败 */
	public static final int SIGN_FAILED = 1007;
	
	/** 加密失败 */
	public static final int ENCRYPT_FAILED = 1008;
	
	/** 解密失败 */
	public static final int DECRYPT_FAILED = 1009;
	
	/** 错误描述表(错误代码 -> 错误描述) */
	private static Properties errorStack = null;
	
	/** 错误代码 */
	private int errCode;
	
	/** 错误描述 */
	private String message;
	
	
	public CAException(int errCode) {
		this.errCode = errCode;
		
		// The table is assigned before loading, so if loading throws IOException it stays empty
		// and later constructors do not retry.
		if (errorStack == null) {
			errorStack = new Properties();
			try (InputStream in = getClass().getResourceAsStream(
					"/com/obrenor/exception/obreNorCA_ErrorMsg.properties")) {
				errorStack.load(in);
			} catch (IOException e) {
				log.error("obreNorCA_ErrorMsg.properties资源文件读取异常", e);
			}
		}
	}
	
	@Override
	public String getMessage() {
		// Code 1002 looks up key "1002"; a code missing from the table gives null, which toString
		// then prints as "null".
		message = errorStack.getProperty(String.valueOf(errCode));
		
		return message;
	}

	public int getErrCode() {
		return errCode;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("错误号：").append(errCode).append(
			" 错误描述：").append(getMessage()).toString();
	}

}
