/*
 * Turns plaintext into the input of a token signature. getFormateData hashes the plaintext with
 * the digest that the signature algorithm names, and encodeSignature then wraps that hash in a DER
 * DigestInfo.
 */
package com.obrenor.base.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * 
 * PKCS11签名数据处理工具类
 *
 */
public class PKCS11ServiceUtil {

	/**
	 * 按签名算法计算原文摘要
	 * 
	 * @param plaintext 原文
	 * @param algorithm 签名算法，如SHA1withRSA
	 * @return 摘要
	 */
	public static byte[] getFormateData(byte[] plaintext, String algorithm) throws NoSuchAlgorithmException {
		// Takes the text before "with" in any case, so "SHA1withRSA" gives "SHA1"; a name without
		// "with" makes substring throw.
		String digestAlgorithm = algorithm.substring(0, algorithm.toUpperCase().indexOf("WITH"));
		return MessageDigest.getInstance(digestAlgorithm).digest(plaintext);
	}

	/**
	 * 将摘要编码为DER格式的DigestInfo，供CKM_RSA_PKCS签名
	 * 
	 * @param md 摘要
	 * @param algorithm 签名算法，如SHA1withRSA
	 * @return DigestInfo编码
	 */
	public static byte[] encodeSignature(byte[] md, String algorithm) throws SignatureException {
		try {
			// Maps the signature name to its digest AlgorithmIdentifier; an unknown name makes the
			// finder throw IllegalArgumentException, which is rethrown as SignatureException.
			return new DigestInfo(new DefaultDigestAlgorithmIdentifierFinder().find(
					new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm)), md).getEncoded(ASN1Encoding.DER);
		} catch (IOException | IllegalArgumentException e) {
			throw new SignatureException("does not support such algorithm[" + algorithm + "]", e);
		}
	}
}
