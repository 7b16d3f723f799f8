/*
 * Connects to a USB key through a PKCS#11 library: isUsbKeyExist keeps, in the one service field,
 * the first library in ClientConfig.dllList that reports slots, and login enters the PIN on it.
 * Certificate, signing and decryption calls then need that logged-in session, and pick
 * certificates by keyUsage from the token's certificate-to-private-key map. Signing builds a CMS
 * SignedData in software with BouncyCastle while the token signs the signed attributes; encryption
 * uses only a public key, and decryption uses the token.
 */
package com.obrenor.client;

import cn.topca.security.pkcs11.jna.PKCS11Exception;

import com.obrenor.base.CAConstant;
import com.obrenor.base.ClientConfig;
import com.obrenor.base.service.PKCS11Service;
import com.obrenor.exception.CAException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * USB KEY客户端工具类(签名验签、加密解密)，通过ClientConfig.dllList中的PKCS#11库访问USB KEY
 *
 */
public class UsbKeySigner implements ISigner {

	private static final Logger log = LoggerFactory.getLogger(UsbKeySigner.class);

	/** 会话状态 CKS_RW_USER_FUNCTIONS(用户已登录) */
	private static final long SESSION_LOGGED_IN = 3L;

	/**
	 * Null until isUsbKeyExist finds a library with slots, and reset to null when a later check
	 * finds none.
	 */
	private PKCS11Service service;

	public UsbKeySigner() {

	}

	/**
	 * Keeps the current service while it still reports slots; otherwise tries the libraries in
	 * list order and takes the first whose slot list is not null.
	 */
	@Override
	public boolean isUsbKeyExist() throws CAException {
		log.info(">>isUsbKeyExist()");
		if (service != null && service.getKeySlots() != null)
			return true;
		service = null;
		for (String p11lib : ClientConfig.dllList) {
			PKCS11Service p11 = new PKCS11Service(p11lib);
			if (p11.getKeySlots() != null) {
				service = p11;
				log.info("usbKey found with [" + p11lib + "]");
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true or throws: no key gives NO_USBKEY, while a refused PIN or a certificate or
	 * PKCS#11 error gives LOGIN_FAILED.
	 */
	@Override
	public boolean login(String pin) throws CAException {
		log.info(">>login()");
		if (!isUsbKeyExist())
			throw new CAException(CAException.NO_USBKEY);
		// Its result is unused; the slot is looked up before usbKeyLogin, as the service tests
		// also do.
		service.getKeySlot();
		try {
			if (service.usbKeyLogin(pin == null ? null : pin.toCharArray()))
				return true;
		} catch (CertificateException | PKCS11Exception e) {
			log.error(e.getMessage(), e);
		}
		throw new CAException(CAException.LOGIN_FAILED);
	}

	/**
	 * Only state 3 counts, so a read-only user session (state 1 in PKCS#11) reads as not logged
	 * in.
	 */
	@Override
	public boolean hasLogin() throws CAException {
		log.info(">>hasLogin()");
		return service != null && service.getSessionState() == SESSION_LOGGED_IN;
	}

	@Override
	public X509Certificate getSignCert() throws CAException {
		log.info(">>getSignCert()");
		return findCert(true, null);
	}

	@Override
	public String getSignCertCN() throws CAException {
		log.info(">>getSignCertCN()");
		return getCN(getSignCert());
	}

	@Override
	public X509Certificate getEncryptCert() throws CAException {
		log.info(">>getEncryptCert()");
		return findCert(false, null);
	}

	@Override
	public byte[] signMessage(byte[] srcData) throws CAException {
		log.info(">>signMessage()");
		return sign(srcData, false);
	}

	/**
	 * Unlike signMessageRaw(String), the input is Base64 of the data and is decoded before the
	 * token is touched, so bad input gives INVALID_BASE64; the detached result comes back as
	 * Base64.
	 */
	@Override
	public String signMessage(String srcData) throws CAException {
		log.info(">>signMessage(String)");
		byte[] data;
		try {
			data = Base64.getDecoder().decode(srcData);
		} catch (IllegalArgumentException e) {
			log.error(e.getMessage(), e);
			throw new CAException(CAException.INVALID_BASE64);
		}
		return Base64.getEncoder().encodeToString(sign(data, false));
	}

	@Override
	public byte[] signMessageRaw(byte[] srcData) throws CAException {
		log.info(">>signMessageRaw()");
		return sign(srcData, true);
	}

	@Override
	public String signMessageRaw(String srcData) throws CAException {
		log.info(">>signMessageRaw(String)");
		return Base64.getEncoder().encodeToString(sign(srcData.getBytes(Charset.forName(CAConstant.UTF8)), true));
	}

	@Override
	public byte[] signFile(String signedDataFileName) throws CAException {
		log.info(">>signFile(" + signedDataFileName + ")");
		return sign(readFile(signedDataFileName), false);
	}

	/**
	 * Encrypts in software, but still needs login because the certificate is found on the token.
	 */
	@Override
	public byte[] encryptRaw(byte[] srcData) throws CAException {
		log.info(">>encryptRaw()");
		return encrypt(getEncryptCert(), srcData);
	}

	@Override
	public byte[] decryptRaw(byte[] encData) throws CAException {
		log.info(">>decryptRaw()");
		return decrypt(getEncryptCert(), encData);
	}

	/**
	 * 目标文件格式：加密后的对称密钥长度(4字节)、加密后的对称密钥、对称加密后的文件内容
	 */
	@Override
	public boolean encryptFile(String pubCert, String sourceFile, String targetFile) throws CAException {
		// Needs no login: a new symmetric key encrypts the content and only that key goes through
		// the pubCert certificate's public key, so the content size is not bound by the public-key
		// limit.
		log.info(">>encryptFile(" + pubCert + ")");
		X509Certificate cert;
		try (InputStream in = new FileInputStream(pubCert)) {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (IOException | CertificateException e) {
			log.error(e.getMessage(), e);
			throw new CAException(CAException.FILE_ERROR);
		}
		byte[] content = readFile(sourceFile);
		SecretKey key;
		try {
			key = KeyGenerator.getInstance(CAConstant.SECRETKEY_ALGORITHM).generateKey();
			Cipher cipher = Cipher.getInstance(CAConstant.SYMENCRYPTION_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			content = cipher.doFinal(content);
		} catch (GeneralSecurityException e) {
			log.error(e.getMessage(), e);
			throw new CAException(CAException.ENCRYPT_FAILED);
		}
		byte[] encKey = encrypt(cert, key.getEncoded());
		// For a 2048-bit RSA certificate and 32 bytes of symmetric ciphertext: 4 + 256 + 32 = 292
		// bytes, the first four holding 256 big-endian, ByteBuffer's default order.
		writeFile(targetFile, ByteBuffer.allocate(4 + encKey.length + content.length).putInt(encKey.length)
				.put(encKey).put(content).array());
		return true;
	}

	/**
	 * keyName must equal the CN of an encryption certificate on the token; this is checked before
	 * the file is read.
	 */
	@Override
	public boolean decryptFile(String sourceFile, String targetFile, String keyName) throws CAException {
		log.info(">>decryptFile(" + keyName + ")");
		X509Certificate cert = findCert(false, keyName);
		ByteBuffer in = ByteBuffer.wrap(readFile(sourceFile));
		byte[] encKey;
		// A header of 00 00 01 00 reads a 256-byte key; a negative length or a file shorter than
		// the header says throws here and gives DECRYPT_FAILED.
		try {
			encKey = new byte[in.getInt()];
			in.get(encKey);
		} catch (RuntimeException e) {
			log.error("not an encrypted file[" + sourceFile + "]", e);
			throw new CAException(CAException.DECRYPT_FAILED);
		}
		SecretKeySpec key = new SecretKeySpec(decrypt(cert, encKey), CAConstant.SECRETKEY_ALGORITHM);
		try {
			Cipher cipher = Cipher.getInstance(CAConstant.SYMENCRYPTION_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			// After the header and key, the rest of the array is the symmetric ciphertext; wrap
			// starts at array offset zero, so position is a valid array index.
			writeFile(targetFile, cipher.doFinal(in.array(), in.position(), in.remaining()));
		} catch (GeneralSecurityException e) {
			log.error(e.getMessage(), e);
			throw new CAException(CAException.DECRYPT_FAILED);
		}
		return true;
	}

	/**
	 * The seed file must hold data encrypted for the encryption certificate, as encryptRaw
	 * produces; the decrypted bytes are read as UTF-8 text.
	 */
	@Override
	public String getSymmKeySeed(String seedFile) throws CAException {
		log.info(">>getSymmKeySeed(" + seedFile + ")");
		return new String(decryptRaw(readFile(seedFile)), Charset.forName(CAConstant.UTF8));
	}

	/**
	 * 查找USB KEY中与私钥配对的证书
	 * 
	 * @param sign true:签名证书(digitalSignature)，false:加密证书(keyEncipherment或dataEncipherment)
	 * @param cn 证书用户CN字段，null为不限
	 */
	private X509Certificate findCert(boolean sign, String cn) throws CAException {
		// getKeyUsage indexes are 0 digitalSignature, 2 keyEncipherment and 3 dataEncipherment. A
		// certificate with no keyUsage extension fits both kinds, and the first fit in the map's
		// key-set order wins.
		if (!hasLogin())
			throw new CAException(CAException.NOT_LOGIN);
		for (X509Certificate cert : service.getCertPriKeyPair().keySet()) {
			boolean[] usage = cert.getKeyUsage();
			boolean usable = usage == null || (sign ? usage[0] : usage[2] || usage[3]);
			if (usable && (cn == null || cn.equals(getCN(cert))))
				return cert;
		}
		throw new CAException(CAException.CERT_NOT_FOUND);
	}

	/**
	 * IETFUtils.valueToString escapes special characters, so a CN holding a comma comes back with
	 * a backslash before it, and decryptFile compares against that form.
	 */
	private static String getCN(X509Certificate cert) {
		RDN[] cn = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
		return cn.length == 0 ? null : IETFUtils.valueToString(cn[0].getFirst().getValue());
	}

	/**
	 * Any public key algorithm other than "RSA" is treated as SM2.
	 */
	private static String getAlgorithm(X509Certificate cert) {
		return "RSA".equals(cert.getPublicKey().getAlgorithm()) ? CAConstant.RSA_SIGNATURE_ALGORITHM
				: CAConstant.SM2_SIGNATURE_ALGORITHM;
	}

	/**
	 * 用签名证书的私钥在USB KEY中签名，产生PKCS7签名
	 * 
	 * @param attached 签名结果是否包括原文
	 */
	private byte[] sign(byte[] srcData, boolean attached) throws CAException {
		X509Certificate cert = getSignCert();
		String algorithm = getAlgorithm(cert);
		long privateKeyHandle = service.getPrivateKeyHandle(cert);
		// The generator writes the DER signed attributes into this buffer, and getSignature sends
		// those bytes with the key handle to the token; each call has its own buffer and signer.
		ByteArrayOutputStream signedAttributes = new ByteArrayOutputStream();
		ContentSigner signer = new ContentSigner() {

			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
			}

			public OutputStream getOutputStream() {
				return signedAttributes;
			}

			public byte[] getSignature() {
				try {
					return service.sign(privateKeyHandle, signedAttributes.toByteArray(), algorithm);
				} catch (GeneralSecurityException | PKCS11Exception e) {
					// getSignature can't throw checked exceptions, so token errors are wrapped;
					// the catch below turns them, like any other failure, into SIGN_FAILED.
					throw new RuntimeOperatorException(e.getMessage(), e);
				}
			}
		};
		try {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// The content digest that goes into the signed attributes is computed in software with
			// the BouncyCastle provider.
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
					.setProvider(new BouncyCastleProvider()).build()).build(signer, cert));
			generator.addCertificate(new JcaX509CertificateHolder(cert));
			// attached is true for signMessageRaw, which encapsulates the data, and false for
			// signMessage and signFile.
			return generator.generate(new CMSProcessableByteArray(srcData), attached).getEncoded();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new CAException(CAException.SIGN_FAILED);
		}
	}

	/**
	 * 用证书公钥加密(RSA: RSA/ECB/PKCS1Padding，SM2: BouncyCastle的SM2)
	 */
	private static byte[] encrypt(X509Certificate cert, byte[] srcData) throws CAException {
		// PKCS#1 v1.5 caps input at the modulus length minus 11 bytes (245 for a 2048-bit key);
		// longer input gives ENCRYPT_FAILED.
		try {
			Cipher cipher = CAConstant.RSA_SIGNATURE_ALGORITHM.equals(getAlgorithm(cert))
					? Cipher.getInstance("RSA/ECB/PKCS1Padding") : Cipher.getInstance("SM2", new BouncyCastleProvider());
			cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
			return cipher.doFinal(srcData);
		} catch (GeneralSecurityException e) {
			log.error(e.getMessage(), e);
			throw new CAException(CAException.ENCRYPT_FAILED);
		}
	}

	/**
	 * 用证书对应的私钥在USB KEY中解密
	 */
	private byte[] decrypt(X509Certificate cert, byte[] encData) throws CAException {
		try {
			return service.decode(getAlgorithm(cert), encData, service.getPrivateKeyHandle(cert));
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(), e);
			throw new CAException(CAException.DECRYPT_FAILED);
		}
	}

	private static byte[] readFile(String fileName) throws CAException {
		try {
			return Files.readAllBytes(Paths.get(fileName));
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new CAException(CAException.FILE_ERROR);
		}
	}

	private static void writeFile(String fileName, byte[] data) throws CAException {
		try {
			Files.write(Paths.get(fileName), data);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new CAException(CAException.FILE_ERROR);
		}
	}
}
