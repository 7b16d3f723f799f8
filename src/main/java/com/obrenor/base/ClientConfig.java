/*
 * Holds the semicolon-separated client PKCS#11 library names, split once into dllList when the
 * class loads; main prints that list.
 */
package com.obrenor.base;

import java.util.Arrays;
import java.util.List;

public class ClientConfig {
	
	// semicolon-separated list of client PKCS#11 libraries
	public static String clientP11lib="twcxftp11d.dll;gm3000_pkcs11_tw.dll";
	public static List<String> dllList=Arrays.asList(clientP11lib.split(";"));
	
	public static void main(String[] args) {
		System.out.println(dllList);
	}
}
