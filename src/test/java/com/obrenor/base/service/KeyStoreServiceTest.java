/*
 * Tests KeyStoreService on key stores prepared under target/token: opening PKCS12 and JKS files,
 * refusing other types, missing files and wrong passwords, and listing the certificate files of a
 * folder.
 */
package com.obrenor.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** On the key stores that stubs/make-token.sh writes into target/token. */
public class KeyStoreServiceTest {

	/**
	 * Relative to the working directory.
	 */
	private static final String TOKEN = "target/token/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void opensPkcs12AndJksStores() throws Exception {
		// Each pair gives a file name and the store type the constructor is told.
		for (String[] store : new String[][] { { "keystore.p12", "PKCS12" }, { "keystore.jks", "JKS" } }) {
			KeyStoreService service = new KeyStoreService(TOKEN + store[0], store[1], "test", "changeit", "changeit");
			assertTrue(service.containsId("test"));
			assertFalse(service.containsId("other"));
			X509Certificate cert = service.getCertificate("test");
			// An empty id gives the same certificate and key as "test".
			assertEquals(cert, service.getCertificate(""));
			PrivateKey key = service.getPrivateKey("", "changeit");
			assertEquals(key, service.getPrivateKey("test", "changeit"));
			// Signing with the key and verifying with the certificate shows that both halves of
			// one pair were returned.
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(key);
			signature.update(store[0].getBytes());
			byte[] signed = signature.sign();
			signature.initVerify(cert);
			signature.update(store[0].getBytes());
			assertTrue(signature.verify(signed));
		}
	}

	@Test
	public void refusesOtherStoreTypesAndStoresThatDoNotLoad() {
		// Each case must fail in the constructor with a RuntimeException: type "PEM", a missing
		// file, and wrong passwords.
		assertThrows(RuntimeException.class,
				() -> new KeyStoreService(TOKEN + "keystore.p12", "PEM", "test", "changeit", "changeit"));
		assertThrows(RuntimeException.class,
				() -> new KeyStoreService(TOKEN + "missing.p12", "PKCS12", "test", "changeit", "changeit"));
		assertThrows(RuntimeException.class,
				() -> new KeyStoreService(TOKEN + "keystore.jks", "JKS", "test", "wrong", "wrong"));
	}

	@Test
	public void listsTheCertificateFilesOfAFolder() throws Exception {
		File dir = folder.newFolder();
		Files.copy(Paths.get(TOKEN + "sign.cer"), dir.toPath().resolve("a.cer"));
		Files.copy(Paths.get(TOKEN + "enc.pem"), dir.toPath().resolve("b.crt"));
		Files.copy(Paths.get(TOKEN + "enc.cer"), dir.toPath().resolve("c.der"));
		// Of the three copied files, two are expected in the list; a missing folder gives an empty
		// list, not an exception.
		assertEquals(2, new KeyStoreService().getEncryCertificateList(dir.getPath()).size());
		assertTrue(new KeyStoreService().getEncryCertificateList(dir.getPath() + "/missing").isEmpty());
	}
}
