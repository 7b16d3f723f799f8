/*
 * Stand-in for the vendor's JNA wrapper of a PKCS#11 library: only the calls that PKCS11Service makes,
 * each handed on to the JDK's own wrapper, which loads the library at the given path.
 */
package cn.topca.security.pkcs11.jna;

import java.io.IOException;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;

public class PKCS11 {

	private interface Call<T> {
		T run() throws sun.security.pkcs11.wrapper.PKCS11Exception;
	}

	private interface Run {
		void run() throws sun.security.pkcs11.wrapper.PKCS11Exception;
	}

	private final sun.security.pkcs11.wrapper.PKCS11 p11;

	private PKCS11(sun.security.pkcs11.wrapper.PKCS11 p11) {
		this.p11 = p11;
	}

	private static <T> T call(Call<T> call) throws PKCS11Exception {
		try {
			return call.run();
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e.getMessage());
		}
	}

	private static void run(Run run) throws PKCS11Exception {
		call(() -> {
			run.run();
			return null;
		});
	}

	/**
	 * @param libraryName unused: the JDK's wrapper needs no native library of its own
	 * @throws IOException the library can't be loaded
	 */
	public static PKCS11 getInstance(String pkcs11ModulePath, String libraryName, String functionList,
			CK_C_INITIALIZE_ARGS initArgs, boolean omitInitialize) throws IOException, PKCS11Exception {
		try {
			return new PKCS11(sun.security.pkcs11.wrapper.PKCS11.getInstance(pkcs11ModulePath, functionList,
					initArgs, omitInitialize));
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e.getMessage());
		}
	}

	public Object C_GetInfo() throws PKCS11Exception {
		return call(() -> p11.C_GetInfo());
	}

	public long[] C_GetSlotList(boolean tokenPresent) throws PKCS11Exception {
		return call(() -> p11.C_GetSlotList(tokenPresent));
	}

	public CK_TOKEN_INFO C_GetTokenInfo(long slot) throws PKCS11Exception {
		return new CK_TOKEN_INFO(call(() -> p11.C_GetTokenInfo(slot)));
	}

	public long C_OpenSession(long slot, long flags, Object application, Object notify) throws PKCS11Exception {
		return call(() -> p11.C_OpenSession(slot, flags, application, null));
	}

	public void C_CloseSession(long session) throws PKCS11Exception {
		run(() -> p11.C_CloseSession(session));
	}

	public CK_SESSION_INFO C_GetSessionInfo(long session) throws PKCS11Exception {
		return new CK_SESSION_INFO(call(() -> p11.C_GetSessionInfo(session)).state);
	}

	public void C_Login(long session, long userType, char[] pin) throws PKCS11Exception {
		run(() -> p11.C_Login(session, userType, pin));
	}

	public void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		run(() -> p11.C_FindObjectsInit(session, template));
	}

	public long[] C_FindObjects(long session, long maxCount) throws PKCS11Exception {
		return call(() -> p11.C_FindObjects(session, maxCount));
	}

	public void C_FindObjectsFinal(long session) throws PKCS11Exception {
		run(() -> p11.C_FindObjectsFinal(session));
	}

	/** The JDK's call puts attributes of its own type into the array: their values are copied back. */
	public void C_GetAttributeValue(long session, long object, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] attributes = new sun.security.pkcs11.wrapper.CK_ATTRIBUTE[template.length];
		for (int i = 0; i < template.length; i++)
			attributes[i] = new sun.security.pkcs11.wrapper.CK_ATTRIBUTE(template[i].type);
		run(() -> p11.C_GetAttributeValue(session, object, attributes));
		for (int i = 0; i < template.length; i++)
			template[i].pValue = attributes[i].pValue;
	}

	public void C_SignInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception {
		run(() -> p11.C_SignInit(session, mechanism, key));
	}

	public byte[] C_Sign(long session, byte[] data) throws PKCS11Exception {
		return call(() -> p11.C_Sign(session, data));
	}

	public void C_EncryptInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception {
		run(() -> p11.C_EncryptInit(session, mechanism, key));
	}

	public int C_Encrypt(long session, byte[] in, int inOfs, int inLen, byte[] out, int outOfs, int outLen)
			throws PKCS11Exception {
		return call(() -> p11.C_Encrypt(session, 0, in, inOfs, inLen, 0, out, outOfs, outLen));
	}

	public void C_DecryptInit(long session, CK_MECHANISM mechanism, long key) throws PKCS11Exception {
		run(() -> p11.C_DecryptInit(session, mechanism, key));
	}

	public int C_Decrypt(long session, byte[] in, int inOfs, int inLen, byte[] out, int outOfs, int outLen)
			throws PKCS11Exception {
		return call(() -> p11.C_Decrypt(session, 0, in, inOfs, inLen, 0, out, outOfs, outLen));
	}
}
