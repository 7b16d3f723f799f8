/*
 * Runs UsbKeySigner end to end on the SoftHSM2 token. It covers finding the library in a list that
 * starts with a missing one, login errors, certificate choice, detached and attached CMS
 * signatures verified with BouncyCastle, and raw, file and seed encryption round trips.
 * ClientConfig.dllList is a shared static that every helper overwrites, so its value is saved when
 * the class loads and put back after all tests.
 */
package com.obrenor.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obrenor.base.ClientConfig;
import com.obrenor.exception.CAException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/** On the SoftHSM2 token that stubs/make-token.sh makes in target/token. */
public class UsbKeySignerTest {

	private static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

	private static final String MISSING = "/missing/libpkcs11.so";

	private static final String DATA = "原文 plaintext";

	/**
	 * Read at class initialization, before any test has changed the list.
	 */
	private static final List<String> configured = ClientConfig.dllList;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@AfterClass
	public static void restoreConfig() {
		ClientConfig.dllList = configured;
	}

	/**
	 * The list is set before the signer exists, because UsbKeySigner reads it when it looks for a
	 * key.
	 */
	private static UsbKeySigner signer(String... p11libs) {
		ClientConfig.dllList = Arrays.asList(p11libs);
		return new UsbKeySigner();
	}

	private static UsbKeySigner loggedIn() throws CAException {
		UsbKeySigner signer = signer(MODULE);
		assertTrue(signer.login("123456"));
		return signer;
	}

	/**
	 * Fails unless the job throws a CAException, then gives that exception's error code.
	 */
	private static int errCode(ThrowingRunnable job) {
		return assertThrows(CAException.class, job).getErrCode();
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** the signature verifies with the certificate carried inside, which is the one given */
	private static void assertVerifies(CMSSignedData signed, X509Certificate cert) throws Exception {
		// Takes the first signer, finds the carried certificate by signer ID, checks it is
		// byte-for-byte the expected one, and lets BouncyCastle verify the signature and the
		// content digest with it.
		SignerInformation info = signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder inside = (X509CertificateHolder) signed.getCertificates().getMatches(info.getSID())
				.iterator().next();
		assertArrayEquals(cert.getEncoded(), inside.getEncoded());
		assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(inside)));
	}

	@Test
	public void findsTheKeyAndLogsIn() throws Exception {
		// With only a missing library no key is found, and login fails with NO_USBKEY and its
		// message.
		UsbKeySigner none = signer(MISSING);
		assertFalse(none.isUsbKeyExist());
		CAException noKey = assertThrows(CAException.class, () -> none.login("123456"));
		assertEquals(CAException.NO_USBKEY, noKey.getErrCode());
		assertEquals("未检测到USB KEY", noKey.getMessage());

		// The missing library comes first, so this also checks that the search goes on to the next
		// entry.
		UsbKeySigner signer = signer(MISSING, MODULE);
		assertTrue(signer.isUsbKeyExist());
		assertFalse(signer.hasLogin());
		assertEquals(CAException.LOGIN_FAILED, errCode(() -> signer.login("000000")));
		// An empty PIN is refused like a wrong one.
		assertEquals(CAException.LOGIN_FAILED, errCode(() -> signer.login("")));
		assertTrue(signer.login("123456"));
		assertTrue(signer.hasLogin());
	}

	@Test
	public void givesTheCertificatesOfTheKey() throws Exception {
		// A fresh signer has no session, so certificate lookup gives NOT_LOGIN.
		assertEquals(CAException.NOT_LOGIN, errCode(() -> signer(MODULE).getSignCert()));
		UsbKeySigner signer = loggedIn();
		assertTrue(signer.getSignCert().getKeyUsage()[0]);
		assertTrue(signer.getEncryptCert().getKeyUsage()[2]);
		assertFalse(signer.getEncryptCert().getKeyUsage()[0]);
		assertEquals("Test User", signer.getSignCertCN());
	}

	@Test
	public void signsDetached() throws Exception {
		UsbKeySigner signer = loggedIn();
		File file = folder.newFile();
		Files.write(file.toPath(), bytes(DATA));
		String base64 = Base64.getEncoder().encodeToString(bytes(DATA));
		// The three detached forms are bytes, Base64 text and a file. Each carries no content,
		// verifies against the original data, and fails with a CMSException for "other".
		for (byte[] p7 : new byte[][] { signer.signMessage(bytes(DATA)),
				Base64.getDecoder().decode(signer.signMessage(base64)), signer.signFile(file.getPath()) }) {
			assertNull(new CMSSignedData(p7).getSignedContent());
			assertVerifies(new CMSSignedData(new CMSProcessableByteArray(bytes(DATA)), p7), signer.getSignCert());
			assertThrows(CMSException.class, () -> assertVerifies(
					new CMSSignedData(new CMSProcessableByteArray(bytes("other")), p7), signer.getSignCert()));
		}
		assertEquals(CAException.INVALID_BASE64, errCode(() -> signer.signMessage("not base64!")));
		assertEquals(CAException.FILE_ERROR, errCode(() -> signer.signFile(file.getPath() + ".missing")));
	}

	@Test
	public void signsAttached() throws Exception {
		UsbKeySigner signer = loggedIn();
		// The String overload takes plain text and returns Base64, and the data must be
		// encapsulated.
		CMSSignedData signed = new CMSSignedData(Base64.getDecoder().decode(signer.signMessageRaw(DATA)));
		assertArrayEquals(bytes(DATA), (byte[]) signed.getSignedContent().getContent());
		assertVerifies(signed, signer.getSignCert());
		// The byte[] overload returns the encoding directly.
		assertVerifies(new CMSSignedData(signer.signMessageRaw(bytes(DATA))), signer.getSignCert());
	}

	@Test
	public void encryptsForTheKeyAndDecryptsOnIt() throws Exception {
		UsbKeySigner signer = loggedIn();
		assertArrayEquals(bytes(DATA), signer.decryptRaw(signer.encryptRaw(bytes(DATA))));
	}

	@Test
	public void encryptsAndDecryptsFiles() throws Exception {
		UsbKeySigner signer = loggedIn();
		File plain = folder.newFile(), encrypted = folder.newFile(), decrypted = folder.newFile();
		Files.write(plain.toPath(), bytes(DATA));
		// enc.cer must be the token's encryption certificate on disk; decryptFile finds that
		// certificate by the signing certificate's CN, so both certificates must share that CN.
		assertTrue(signer.encryptFile("target/token/enc.cer", plain.getPath(), encrypted.getPath()));
		assertTrue(signer.decryptFile(encrypted.getPath(), decrypted.getPath(), signer.getSignCertCN()));
		assertEquals(DATA, new String(Files.readAllBytes(decrypted.toPath()), StandardCharsets.UTF_8));
		// An unknown CN fails with CERT_NOT_FOUND before the file is read.
		assertEquals(CAException.CERT_NOT_FOUND,
				errCode(() -> signer.decryptFile(encrypted.getPath(), decrypted.getPath(), "Nobody")));
	}

	@Test
	public void readsTheSymmetricKeySeed() throws Exception {
		UsbKeySigner signer = loggedIn();
		File seed = folder.newFile();
		// The seed file holds encryptRaw output, the form that getSymmKeySeed decrypts.
		Files.write(seed.toPath(), signer.encryptRaw(bytes("种子 seed")));
		assertEquals("种子 seed", signer.getSymmKeySeed(seed.getPath()));
	}
}
