package com.obrenor.base.util;

/**
 * 
 * 数据转换工具类
 *
 */
public class DataUtil {

	/**
	 * 字节数组转换为十六进制字符串
	 * 
	 * @param data 字节数组
	 * @param upperCase 是否大写
	 * @return 十六进制字符串，data为null时返回null
	 */
	public static String transformByteArrayToHexString(byte[] data, boolean upperCase) {
		if (data == null)
			return null;
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			hex.append(String.format(upperCase ? "%02X" : "%02x", b));
		}
		return hex.toString();
	}
}
