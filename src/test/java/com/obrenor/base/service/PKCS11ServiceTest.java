/*
 * Runs PKCS11Service against the SoftHSM2 module: slot and info lookup, PIN login, pairing of
 * certificates and public keys with private-key handles, and signing and decryption on the token.
 * Each test builds its own service, and loggedIn shows the order a session needs: getKeySlot, then
 * usbKeyLogin.
 */
package com.obrenor.base.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrenor.base.CAConstant;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** On the SoftHSM2 token that stubs/make-token.sh makes: a signing pair (CKA_ID 01) and an encryption pair (02). */
public class PKCS11ServiceTest {

	/**
	 * A fixed install path, so the tests need SoftHSM2 there.
	 */
	static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Non-ASCII text, so multi-byte UTF-8 goes through signing and decryption.
	 */
	private static final byte[] DATA = "原文 plaintext".getBytes(StandardCharsets.UTF_8);

	private static PKCS11Service loggedIn() throws Exception {
		PKCS11Service service = new PKCS11Service(MODULE);
		service.getKeySlot();
		assertTrue(service.usbKeyLogin("123456".toCharArray()));
		return service;
	}

	/** the certificate on the token whose keyUsage has the bit given */
	private static X509Certificate cert(PKCS11Service service, int keyUsage) {
		for (X509Certificate cert : service.getCertPriKeyPair().keySet())
			if (cert.getKeyUsage()[keyUsage])
				return cert;
		throw new AssertionError("no certificate with keyUsage " + keyUsage);
	}

	@Test
	public void findsTheTokenAndReadsItsInfo() throws Exception {
		PKCS11Service service = new PKCS11Service(MODULE);
		assertNotEquals(-1L, service.getKeySlot());
		assertTrue(service.getTokenInfo().contains("ukey"));
		assertTrue(service.getInfo().contains("SoftHSM"));
	}

	/** on a copy of the library, loaded apart from the one the other tests use, and finalized */
	@Test
	public void findsNoSlotWhenTheLibraryFails() throws Exception {
		// The copy loads as a separate module, so finalizing it leaves the module the other tests
		// share working; after C_Finalize, the service's slot query is expected to give null.
		Path copy = folder.getRoot().toPath().resolve("libsofthsm2.so");
		Files.copy(Paths.get(MODULE), copy);
		PKCS11Service service = new PKCS11Service(copy.toString());
		sun.security.pkcs11.wrapper.PKCS11.getInstance(copy.toString(), "C_GetFunctionList", null, false)
				.C_Finalize(null);
		assertNull(service.getKeySlots());
	}

	@Test
	public void logsInWithTheRightPinOnly() throws Exception {
		PKCS11Service service = new PKCS11Service(MODULE);
		service.getKeySlot();
		// A wrong PIN returns false rather than throwing, and the same service still accepts the
		// right PIN afterwards.
		assertFalse(service.usbKeyLogin("000000".toCharArray()));
		assertTrue(service.usbKeyLogin("123456".toCharArray()));
	}

	@Test
	public void pairsCertificatesAndPublicKeysWithTheirPrivateKeys() throws Exception {
		PKCS11Service service = loggedIn();
		Map<X509Certificate, Long> certs = service.getCertPriKeyPair();
		assertEquals(2, certs.size());
		assertEquals(2, service.getPubpriKeyPair().size());
		// The signing and encryption certificates must map to different handles, and each handle
		// must be the same whether it is found by certificate or by public key.
		assertNotEquals(certs.get(cert(service, 0)), certs.get(cert(service, 2)));
		for (X509Certificate cert : certs.keySet())
			assertEquals(certs.get(cert), service.getPubpriKeyPair().get(cert.getPublicKey()));
	}

	@Test
	public void signsOnTheTokenAndVerifies() throws Exception {
		PKCS11Service service = loggedIn();
		X509Certificate cert = cert(service, 0);
		String algorithm = CAConstant.RSA_SIGNATURE_ALGORITHM;
		// The token signs with the private-key handle; the signature must verify for the same data
		// and fail for other data.
		byte[] signature = service.sign(service.getPrivateKeyHandle(cert), DATA, algorithm);
		assertTrue(service.verify(DATA, signature, cert, algorithm));
		assertFalse(service.verify("other".getBytes(), signature, cert, algorithm));
	}

	@Test
	public void decryptsOnTheToken() throws Exception {
		PKCS11Service service = loggedIn();
		X509Certificate cert = cert(service, 2);
		// Encrypts with the public key in software using PKCS#1 v1.5; decode on the token must
		// give the plaintext back.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		byte[] encrypted = cipher.doFinal(DATA);
		assertArrayEquals(DATA, service.decode(CAConstant.RSA_SIGNATURE_ALGORITHM, encrypted,
				service.getPrivateKeyHandle(cert)));
	}
}
