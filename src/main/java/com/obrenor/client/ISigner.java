package com.obrenor.client;

import com.obrenor.exception.CAException;

import java.security.cert.X509Certificate;

/**
 * 
 * 客户端工具类接口(签名验签)
 *
 */
public interface ISigner {

	/**
	 * 对文件进行签名
	 * 
	 * @param signedDataFileName 签名数据文件名
	 * @return 签名结果
	 * @throws CAException
	 */
	byte[] signFile(String signedDataFileName) throws CAException;
	
	/**
	 * 对原文进行签名(强签，签名结果包括原文本身)。
	 * 
	 * @param srcData 原文
	 * @return 返回签名值
	 * @throws CAException
	 */
	byte[] signMessageRaw(byte[] srcData) throws CAException;
	
	/**
	 * 对字符串原文进行签名(强签)，同 signMessageRaw(byte[])
	 * @param srcData 原文
	 * @return 签名值
	 * @throws CAException
	 */
	String signMessageRaw(String srcData) throws CAException;

	/**
	 * 加密数据
	 * 
	 * @param srcData 原文PLAIN
	 * @return 返回加密数据
	 */
	byte[] encryptRaw(byte[] srcData) throws CAException;

	/**
	 * 解密数据
	 * 
	 * @param encData 密文编码
	 * @return 原文
	 * @throws CAException
	 */
	byte[] decryptRaw(byte[] encData) throws CAException;


	/**
	 * 对原文进行签名(弱签)，产生PKCS7签名格式，原文不需要传入，离线验证需要原文。
	 * 
	 * @param srcData BASE64编码原文
	 * @return 签名PKCS7,BASE64编码
	 * @throws CAException
	 */
	String signMessage(String srcData) throws CAException;

	/**
	 * 对原文进行签名(弱签)，产生PKCS7签名格式，原文不需要传入。
	 * 
	 * @param srcData 原文,字节方式
	 * @return 签名结果,字节方式
	 * @throws CAException
	 */
	byte[] signMessage(byte[] srcData) throws CAException;


	/**
	 * 获取签名证书
	 * 
	 * @return 签名证书
	 * @throws CAException
	 */
	X509Certificate getSignCert() throws CAException;

	/**
	 * 获取签名证书用户CN字段
	 * 
	 * @return 签名证书用户CN字段
	 * @throws CAException
	 */
	String getSignCertCN() throws CAException;

	/**
	 * 获取加密证书
	 * 
	 * @return 加密证书
	 * @throws CAException
	 */
	X509Certificate getEncryptCert() throws CAException;

	/**
	 * 登录
	 * @param pin 用户口令
	 * @return 是否登录成功
	 * @throws CAException 没插入USB KEY或密码错误
	 */
	boolean login(String pin) throws CAException;
	

	/**
	 * 判断是否已经登录
	 * @return boolean
	 * @throws CAException 
	 */
	boolean hasLogin() throws CAException;
	
	/**
	 * 判断是否插入USB KEY
	 * @return boolean
	 * @throws CAException 
	 */
	boolean isUsbKeyExist() throws CAException;
	
	/**
	 * 解密文件
	 * @param sourceFile 原文件路径
	 * @param targetFile 输出目标文件路径
	 * @param keyName 密钥名称
	 * @return 是否解密成功
	 * @throws CAException
	 */
	boolean decryptFile(String sourceFile, String targetFile, String keyName) throws CAException;
	
	/**
	 * 使用证书公钥加密文件
	 * @param pubCert 公钥证书
	 * @param sourceFile 原文件路径
	 * @param targetFile 输出目标文件路径
	 * @return 是否加密成功
	 * @throws CAException
	 */
	boolean encryptFile(String pubCert, String sourceFile, String targetFile) throws CAException;
	
	/**
	 * 提取加密种子
	 * @param seedFile 种子文件
	 * @return 加密种子
	 * @throws CAException
	 */
	String getSymmKeySeed(String seedFile) throws CAException;
}
