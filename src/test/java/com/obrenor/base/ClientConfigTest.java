/*
 * Checks that ClientConfig.main prints the default library list, capturing System.out and
 * restoring it in finally even if main throws.
 */
package com.obrenor.base;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ClientConfigTest {

	@Test
	public void mainPrintsTheClientLibraries() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			ClientConfig.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("[twcxftp11d.dll, gm3000_pkcs11_tw.dll]", out.toString().trim());
	}
}
