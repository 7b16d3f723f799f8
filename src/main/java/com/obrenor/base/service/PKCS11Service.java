/*
 * Drives a PKCS#11 token through a native library: load the library, pick the first slot holding a
 * token, open a session, log in with the user PIN, then sign, encrypt or decrypt with object
 * handles on the token. Each successful login runs initKeyPair, which lists the certificate,
 * private-key and public-key objects and pairs each certificate and public key with the
 * private-key handle that has the same CKA_ID bytes. The instance keeps the library, slot and
 * session handles, while the PIN sits in a static field shared by all instances; sign reuses it to
 * re-check the login. Calls must come in this order: constructor or getPKCS11Instance, then
 * getKeySlot, then usbKeyLogin, and only then sign or getPrivateKeyHandle.
 */
package com.obrenor.base.service;

import cn.topca.security.pkcs11.jna.CK_ATTRIBUTE;
import cn.topca.security.pkcs11.jna.CK_MECHANISM;
import cn.topca.security.pkcs11.jna.CK_SESSION_INFO;
import cn.topca.security.pkcs11.jna.CK_TOKEN_INFO;
import cn.topca.security.pkcs11.jna.Functions;
import cn.topca.security.pkcs11.jna.PKCS11;
import cn.topca.security.pkcs11.jna.PKCS11Exception;

import com.obrenor.base.CAConstant;
import com.obrenor.base.util.DataUtil;
import com.obrenor.base.util.PKCS11ServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKCS11Service {

	private static final Logger log = LoggerFactory.getLogger(PKCS11Service.class);
	
	/**
	 * Sentinel for an unset slot or session handle and for a failed session-state query; reset and
	 * resetSession put the handles back to it.
	 */
	public static final long NULL = -1L;
	private static final long CKM_SM2 = -2097151999L;
	/**
	 * Limit passed to the single C_FindObjects call in each map-building search, so each search
	 * returns at most 100 objects of its class.
	 */
	private static final long FINDOBJECTS_MAX = 100L;
	/**
	 * CKA_CLASS search templates; the values 3, 1 and 2 are the PKCS#11 object classes for private
	 * key, certificate and public key.
	 */
	private final static CK_ATTRIBUTE ATTR_CLASS_PKEY = new CK_ATTRIBUTE(0x0L, 0x03L);
	private final static CK_ATTRIBUTE ATTR_CLASS_CERT = new CK_ATTRIBUTE(0x0L, 0x01L);
	private final static CK_ATTRIBUTE ATTR_CLASS_PUBKEY = new CK_ATTRIBUTE(0x0L, 0x02L);
	/**
	 * Static, so the last PIN accepted by any instance is shared; usbKeyLogin compares a new PIN
	 * against it, and sign replays it.
	 */
	private static String pinPassword=null;
	private PKCS11 pkcs11 = null;
	private long[] slots = null;
	private long slot = NULL;
	private long session = NULL;
	
	/**
	 * Keyed by CKA_ID arrays, and byte[] keys hash and compare by identity, so get() with an equal
	 * but separate array misses; this is why initKeyPair compares IDs with Arrays.equals.
	 */
	private HashMap<byte[],PublicKey> pubKeyMap=new HashMap<byte[],PublicKey>();
	private HashMap<byte[],Long> priKeyMap=new HashMap<byte[],Long>();
	private HashMap<byte[],X509Certificate> certMap=new HashMap<byte[],X509Certificate>();

	/**
	 * Built only by initKeyPair, so both pairing maps stay null until the first successful login.
	 */
	private HashMap<X509Certificate,Long> certPriKeyPair=null;
	private HashMap<PublicKey,Long> pubpriKeyPair=null;
	
	public PKCS11Service(){
		
	}
	
	/**
	 * Loads the library through its C_GetFunctionList entry point. A failure is only logged and
	 * leaves pkcs11 null, which getKeySlots then reports.
	 */
	public PKCS11Service(String providerLibPath){
		log.info(">>PKCS11Service("+providerLibPath+")");
		try {
			pkcs11 = PKCS11.getInstance(providerLibPath, null,
					"C_GetFunctionList", null, false);
			
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(),e);
		}
	}
	
	public void Opensession(){
		log.info(">>Opensession()");
		// The current session is kept while the token still answers C_GetSessionInfo for it.
		// Otherwise any stale handle is closed and a new session opens in the slot chosen by
		// getKeySlot; if that fails, session goes back to NULL.
		if(session != NULL&&getSessionState()!= NULL) {
			log.info("session["+session+"]");
			return;// 打开则返回
		}
		if(session !=NULL) closeSession();
		try {
			// flags 6 = CKF_RW_SESSION | CKF_SERIAL_SESSION
			session = pkcs11.C_OpenSession(slot, 6L, null, null);
			log.info("session["+session+"]");
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			resetSession();
		}
	}
	
	public void closeSession(){
		log.info(">>closeSession()");
		try {
			pkcs11.C_CloseSession(session);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(),e);
		}
		resetSession();
	}
	
	private void resetSession(){
		log.info(">>resetSession()");
		session = NULL;
	}
	/**
	 * Returns the PKCS#11 state of the current session, or NULL when the query throws, for example
	 * for a closed or never-opened session; Opensession treats NULL as "no live session".
	 */
	public long getSessionState(){
		log.info(">>getSessionState()");
		long sessionState=NULL;
		try {
			CK_SESSION_INFO sessionInfo = pkcs11.C_GetSessionInfo(session);
			sessionState = Functions.ckUlongTojLong(sessionInfo.state);
		} catch (Exception e) {
			log.error("sessionState["+sessionState+"]");
			log.error(e.getMessage());
		}
		log.info("return sessionState["+sessionState+"]");
		return sessionState;
	}
	
	/**
	 * Same loading as the constructor, but returns the instance, which is null when loading
	 * failed.
	 */
	public PKCS11 getPKCS11Instance(String providerLibPath){
		log.info(">>getPKCS11Instance["+providerLibPath+"]");
		try {
			pkcs11 = PKCS11.getInstance(providerLibPath, null,
					"C_GetFunctionList", null, false);
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(),e);
		}
		return pkcs11;
	}
	
	public long[] getKeySlots() {
		log.info(">>getKeySlots()");
		if(pkcs11==null){
			log.error("pkcs11 instance is null, please Initialize PKCS11<excute getInstance method> ");
			return null;
		}
		try {
			// The true argument asks only for slots with a token present; an empty list is stored
			// as null so that getKeySlot can tell it apart.
			slots =  pkcs11.C_GetSlotList(true);
			if (slots == null||slots.length < 1) {
				slots = null;
				log.error("slots.length<1");
				return null;
			}
		} catch (PKCS11Exception e) {
			log.error("获取slots错误 Error!");
			log.error(e.getMessage(), e);
			return null;
		}
		log.info("slots.length ["+slots.length+"]");
		return slots;
	}
	
	public long getKeySlot() {
		log.info(">>getKeySlot()");
		if (slots == null || slots.length < 1)
			getKeySlots();
		// The slot list is queried again here, so the chosen slot reflects the tokens present now.
		// When there are none, slot keeps its previous value, which is NULL on a fresh instance.
		if (slots != null && slots.length > 0)
			slot = getKeySlots()[0];
		log.info("return slot["+slot+"]");
		return slot;
	}
	
	public String getTokenInfo() throws PKCS11Exception{
		log.info(">>getTokenInfo()");
		// Reads the slot set by getKeySlot, so call that first.
		CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slot);
		String tInfo = tokenInfo.toString();
		log.info("return tokenInfo ["+tInfo+"]");
		return tInfo;
	}
	
	/**
	 * 
	 * @param password pinCode
	 */
	public boolean usbKeyLogin(char[] password) throws CertificateException,PKCS11Exception {
		log.info(">>usbKeyLogin()");
		if (password==null){
			log.error("password is null");
			return false;
		}
		
		if (session == NULL)
			Opensession();
		
		// state 3 = CKS_RW_USER_FUNCTIONS (already logged in)
		if(getSessionState()==3L){
			// A session that is already logged in is accepted only for the same PIN this class
			// last logged in with; any other PIN returns false without calling C_Login. On a
			// match, the key pairs are rebuilt.
			if(pinPassword!=null&&pinPassword.equals(String.valueOf(password))){
				initKeyPair();
				log.info("UKey has login  check again return true");
				return true;
			}
			log.info("UKey has login  check again return false");
			return false;
		}
		
		try {
			// user type 1 = CKU_USER
			pkcs11.C_Login(session, 1L, password);
			// The PIN is cached only after C_Login succeeds, so a rejected PIN never replaces the
			// stored one.
			pinPassword=String.valueOf(password);
			initKeyPair();
			log.info("usbKeyLogin return true");
			return true;
		} catch (PKCS11Exception e) {
			String p11msg=e.getLocalizedMessage();
			log.info("p11msg["+p11msg+"]");
			// The branch depends on the token's message text. "Already logged in" with the cached
			// PIN counts as success, a locked PIN shows a warning dialog, and every other error
			// returns false.
			if("CKR_USER_ALREADY_LOGGED_IN".equals(p11msg)&&pinPassword!=null&&pinPassword.equals(String.valueOf(password))){ //当前KEY用户PIN码已经登录
				initKeyPair();
                log.info("usbKeyLogin return true");
                return true;
			}else if("CKR_PIN_LOCKED".equals(p11msg)) {
				String msg = "密码多次输错，KEY已被锁。(CKR_PIN_LOCKED CODE:164)";
				JOptionPane.showMessageDialog(null,"密码多次输错，KEY已被锁","警告",JOptionPane.WARNING_MESSAGE);
				log.error(msg);
				log.info("usbKey has locked return false");
			}			
			log.info("usbKeyLogin return false");
			return false;
		}												
	}
	
	public long getPrivateKeyHandle(Certificate cert) {
		log.info(">>getPrivateKeyHandle()");
		// Unboxes the handle that initKeyPair paired with cert, so a certificate missing from the
		// map, or a map not yet built, throws NullPointerException. Certificate equality compares
		// the encoded bytes, so an equal certificate parsed elsewhere also matches.
		long privateKeyHandle=getCertPriKeyPair().get(cert);
		log.info("return privateKeyHandle["+privateKeyHandle+"]");
		return privateKeyHandle;
	}
	
	 
	
	public byte[] sign(long privateKeyHandle, byte[] plaintext,String algorithm) throws PKCS11Exception, NoSuchAlgorithmException, SignatureException, CertificateException {
		log.info(">>sign()");
		// Re-checks the login with the cached PIN and rebuilds the pairs before signing;
		// pinPassword must already have been set by a successful usbKeyLogin.
		usbKeyLogin(pinPassword.toCharArray());
		byte[] signature = null;
		if (algorithm.equalsIgnoreCase(CAConstant.SM2_SIGNATURE_ALGORITHM)) {
			// For SM2, the plaintext goes to the token unchanged under the CKM_SM2 mechanism.
			pkcs11.C_SignInit(session, new CK_MECHANISM(CKM_SM2),privateKeyHandle);
			signature=pkcs11.C_Sign(session, plaintext);
		}else if(algorithm.equalsIgnoreCase(CAConstant.RSA_SIGNATURE_ALGORITHM)){
			// mechanism 1 = CKM_RSA_PKCS
			pkcs11.C_SignInit(session, new CK_MECHANISM(1L),privateKeyHandle);
			// The data is first transformed by PKCS11ServiceUtil, first getFormateData and then
			// encodeSignature, and only that result is passed to C_Sign.
			byte[] md=PKCS11ServiceUtil.getFormateData(plaintext, algorithm); 
			byte[] b=PKCS11ServiceUtil.encodeSignature(md, algorithm);
			signature=pkcs11.C_Sign(session, b);
		}else {
			throw new RuntimeException("does not support such algorithm["+algorithm+"]");
		}
		return signature;
	}
	
	public boolean verify(byte[] plaintext, byte[] signature, Certificate cert,
			String signAlgorithm) throws Exception {
		log.info(">>verify()");
		if (plaintext == null || signature == null || cert == null || signAlgorithm == null) {
			log.error("verify parameters must not be null");
			return false;
		}
		// Verification runs in software through JCA with the certificate's public key; neither the
		// token nor the session is used.
		Signature verifier = Signature.getInstance(signAlgorithm);
		verifier.initVerify(cert);
		verifier.update(plaintext);
		boolean result = verifier.verify(signature);
		log.info("verify return ["+result+"]");
		return result;
	}
	
	/**
	 * The signature-algorithm names serve here only to choose a mechanism: the SM2 name selects
	 * CKM_SM2 and the RSA name selects mechanism 1. The output is written into a 1024-byte buffer
	 * and cut to the length C_Encrypt returns; a 2048-bit RSA key, for example, gives 256 bytes.
	 */
	public byte[] encode(String algorithm,byte[] in,long pubkey) throws PKCS11Exception{
		log.info(">>encode()");
		byte[] outtmp = new byte[1024];
		int dret=-1;
		if (algorithm.equalsIgnoreCase(CAConstant.SM2_SIGNATURE_ALGORITHM)) { 
			pkcs11.C_EncryptInit(session, new CK_MECHANISM(CKM_SM2),pubkey);
			dret=pkcs11.C_Encrypt(session, in, 0, in.length, outtmp, 0, outtmp.length);
		}else if(algorithm.equalsIgnoreCase(CAConstant.RSA_SIGNATURE_ALGORITHM)){
			pkcs11.C_EncryptInit(session, new CK_MECHANISM(1L),pubkey);
			dret=pkcs11.C_Encrypt(session, in, 0, in.length, outtmp, 0, outtmp.length);
		}else {
			throw new RuntimeException("does not support such algorithm["+algorithm+"]");
		}
		byte[] out=new byte[dret];
		System.arraycopy(outtmp, 0, out, 0, dret);
		log.info("encode return ret["+dret+"]");
		return out;
	}
	
	/**
	 * Mirrors encode, but with a private-key handle such as one from getPrivateKeyHandle or
	 * getPubpriKeyPair; the same mechanism choice, 1024-byte buffer and trimming apply.
	 */
	public byte[] decode(String algorithm,byte[] in,long privateKeyHandle) throws PKCS11Exception{
		log.info(">>decode()");
		byte[] outtmp = new byte[1024];
		int dret=-1;
		if (algorithm.equalsIgnoreCase(CAConstant.SM2_SIGNATURE_ALGORITHM)) {
			pkcs11.C_DecryptInit(session, new CK_MECHANISM(CKM_SM2),privateKeyHandle);
			dret=pkcs11.C_Decrypt(session, in, 0, in.length, outtmp, 0, outtmp.length);
		}else if(algorithm.equalsIgnoreCase(CAConstant.RSA_SIGNATURE_ALGORITHM)){
			pkcs11.C_DecryptInit(session, new CK_MECHANISM(1L),privateKeyHandle);
			dret=pkcs11.C_Decrypt(session, in, 0, in.length, outtmp, 0, outtmp.length);
		}else {
			throw new RuntimeException("does not support such algorithm["+algorithm+"]");
		}
		byte[] out=new byte[dret];
		System.arraycopy(outtmp, 0, out, 0, dret);
		log.info("decode return ret["+dret+"]");
		return out;
	}
	
	
	public HashMap<byte[],PublicKey> getPubKeyMap() throws PKCS11Exception{
		log.info(">>getPubKeyMap()");
		// Uses the session that is already open and rebuilds the map from scratch on each call.
		// Each public-key object's modulus and exponent become a software RSA key, and an object
		// without an ID gets an empty-array key.
		pubKeyMap=new HashMap<byte[],PublicKey>();
		CK_ATTRIBUTE[] attrs = {ATTR_CLASS_PUBKEY};
		pkcs11.C_FindObjectsInit(session, attrs);
	    long[] publicKeyHandles = pkcs11.C_FindObjects(session,FINDOBJECTS_MAX);
	    pkcs11.C_FindObjectsFinal(session);
	    
	    log.debug("Find PublicKey Handles:"+publicKeyHandles.length);
	    for (long handle:publicKeyHandles) {
	    	// attributes 258 = CKA_ID, 0x120 = CKA_MODULUS, 0x122 = CKA_PUBLIC_EXPONENT
	    	attrs=new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(258L),new CK_ATTRIBUTE(0x120L),new CK_ATTRIBUTE(0x122L)};
	    	pkcs11.C_GetAttributeValue(session, handle, attrs);
		    log.debug("C_GetAttributeValue with PublicKey handle:" + handle);
		    byte[] kid=new byte[0];
		    if (attrs[0].pValue != null) {
	        	kid=attrs[0].getByteArray();
	        }
		    log.debug("CKA_ID:[" + DataUtil.transformByteArrayToHexString(kid, true) + "]");
		    try {
		    	RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, attrs[1].getByteArray()),
		    			new BigInteger(1, attrs[2].getByteArray()));
		    	pubKeyMap.put(kid, KeyFactory.getInstance("RSA").generatePublic(spec));
		    } catch (GeneralSecurityException e) {
		    	log.error(e.getMessage(), e);
		    }
	    }
		return pubKeyMap;
	}
	
	public HashMap<byte[],Long> getPriKeyMap() throws PKCS11Exception{
		log.info(">>getPriKeyMap()");
		// Like getPubKeyMap, but stores the raw handles, because private keys are used on the
		// token only by handle.
		priKeyMap=new HashMap<byte[],Long>();
		CK_ATTRIBUTE[] attrs = {ATTR_CLASS_PKEY};
		pkcs11.C_FindObjectsInit(session, attrs);
	    long[] privateKeyHandles = pkcs11.C_FindObjects(session,FINDOBJECTS_MAX);
	    pkcs11.C_FindObjectsFinal(session);
	    
	    log.debug("Find PrivateKey Handles:"+privateKeyHandles.length);	
	    for (long handle:privateKeyHandles) {
	    	// attribute 258 = CKA_ID
	    	attrs=new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(258L)};
        	pkcs11.C_GetAttributeValue(session, handle, attrs);
		    log.debug("C_GetAttributeValue with PrivateKey handle:" + handle);
		    byte[] kid=new byte[0];
		    if (attrs[0].pValue != null) {
	        	kid=attrs[0].getByteArray();
	        }
		    log.debug("CKA_ID:[" + DataUtil.transformByteArrayToHexString(kid, true) + "]");
	        priKeyMap.put(kid, handle);
	        log.debug("Find a match.");
	    }
		return priKeyMap;
	}
	
	public HashMap<byte[],X509Certificate> getCertMap() throws PKCS11Exception, CertificateException{
		log.info(">>getCertMap()");
		// Makes sure a session is live; when initKeyPair calls this method first, the same session
		// also serves getPriKeyMap and getPubKeyMap.
		Opensession();
		certMap=new HashMap<byte[],X509Certificate>();
		CK_ATTRIBUTE[] attrs = {ATTR_CLASS_CERT};
		pkcs11.C_FindObjectsInit(session, attrs);
	    long[] certHandles = pkcs11.C_FindObjects(session,FINDOBJECTS_MAX);
	    pkcs11.C_FindObjectsFinal(session);

	    log.debug("Find Certificate Handles:"+certHandles.length);	

	    for (long handle:certHandles) {
	    	// attributes 258 = CKA_ID, 17 = CKA_VALUE
	    	attrs=new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(258L),new CK_ATTRIBUTE(17L)};
	    	pkcs11.C_GetAttributeValue(session, handle, attrs);
		    log.debug("C_GetAttributeValue with Certificate handle:" + handle);
		    byte[] kid=attrs[0].getByteArray();
		    log.debug("CKA_ID:[" + DataUtil.transformByteArrayToHexString(kid, true) + "]");
		    byte[] bytes = attrs[1].getByteArray();
	        log.debug("CKA_VALUE:[" + DataUtil.transformByteArrayToHexString(bytes, true) + "]");
	        if (bytes == null) 
	        	throw new CertificateException("unexpectedly retrieved null byte array");
	        CertificateFactory cf=CertificateFactory.getInstance("X.509");
	        X509Certificate cert=(X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
	        log.debug("Conert Certificate:\n"+ cert.toString());
	        // A certificate without CKA_ID is parsed but not stored, since it cannot be paired
	        // with a key.
	        if (attrs[0].pValue != null) {
	        	certMap.put(kid, cert);
	        }
	    }
		return certMap;
	}

	public void reset(){
		log.info(">>reset()");
		// Clears the cached PIN for every instance, because the field is static. The token session
		// is not closed here, and getPKCS11Instance and then getKeySlot are needed before the
		// object is used again.
		pinPassword=null;
		pkcs11 = null;
		slot = NULL;
		session = NULL;
		pubKeyMap=new HashMap<byte[],PublicKey>();
		priKeyMap=new HashMap<byte[],Long>();
		certMap=new HashMap<byte[],X509Certificate>();
	}
	
	public void initKeyPair() throws CertificateException, PKCS11Exception{
		log.info(">>initKeyPair()");
		// Order matters: getCertMap opens the session that the other two searches use. Every
		// certificate ID is compared by content with every private-key ID; for example, a
		// certificate with ID 0A 0B and a private key with ID 0A 0B, held in separate arrays,
		// produce one entry that maps the certificate to that key handle.
		HashMap<byte[],X509Certificate> certs=getCertMap();
		HashMap<byte[],Long> priKeys=getPriKeyMap();
		HashMap<byte[],PublicKey> pubKeys=getPubKeyMap();
		certPriKeyPair=new HashMap<X509Certificate,Long>();
		pubpriKeyPair=new HashMap<PublicKey,Long>();
		Set<byte[]> certKeyIDs=certs.keySet();
		Set<byte[]> priKeyIDs=priKeys.keySet();
		Set<byte[]> pubKeyIDs=pubKeys.keySet();
		for (byte[] certKid : certKeyIDs) {
			for(byte[] priKid: priKeyIDs){
				if(Arrays.equals(certKid, priKid)){
					certPriKeyPair.put(certs.get(certKid), priKeys.get(priKid));
					log.info("get a match ,cert subject["+certs.get(certKid).getSubjectX500Principal().getName()+"]");
				}
			}
		}
		
	
		// The same content match pairs each software RSA public key with the handle of the private
		// key that has the same ID.
		for (byte[] pubKid : pubKeyIDs) {
			for(byte[] priKid: priKeyIDs){
				if(Arrays.equals(pubKid, priKid)){
					pubpriKeyPair.put(pubKeys.get(pubKid), priKeys.get(priKid));
					log.info("get a match ,pubKid["+pubKid+"]");
				}
			}
		}
	}
	
	public HashMap<X509Certificate,Long> getCertPriKeyPair(){   
		log.info(">>getCertPriKeyPair()");
		// Returns null until initKeyPair has run.
		return certPriKeyPair;
	}
	
	public HashMap<PublicKey,Long> getPubpriKeyPair(){   
		log.info(">>getPubpriKeyPair()");
		return pubpriKeyPair;
	}
	
	public String getInfo() throws PKCS11Exception{
		log.info(">>getInfo()");
		// Returns information about the library as a whole, independent of slot and session.
		String cryptokiInfo = pkcs11.C_GetInfo().toString();
		log.info("return cryptokiInfo["+cryptokiInfo+"]");
		return cryptokiInfo;
	}
}
