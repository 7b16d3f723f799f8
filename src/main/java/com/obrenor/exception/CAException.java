package com.obrenor.exception;

import java.io.IOException;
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
	
	/** 错误描述表(错误代码 -> 错误描述) */
	private static Properties errorStack = null;
	
	/** 错误代码 */
	private int errCode;
	
	/** 错误描述 */
	private String message;
	
	
	public CAException(int errCode) {
		this.errCode = errCode;
		
		// The table is loaded once, by the first instance; if that load fails, the empty table
		// stays and is never read again.
		if (errorStack == null) {
			errorStack = new Properties();
			try {
				errorStack.load(getClass().getResourceAsStream(
						"/com/obrenor/exception/obreNorCA_ErrorMsg.properties"));
			} catch (IOException e) {
				log.error("obreNorCA_ErrorMsg.properties资源文件读取异常", e);
			}
		}
	}
	
	@Override
	public String getMessage() {
		// Yields null when the code has no entry in the table.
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
