/*
 * Loads a PKCS#12 or JKS key store from a file once per instance and serves certificates and
 * private keys from it by alias, falling back to the first key entry when no alias is given. The
 * store lives in one field, and the load methods fill it only while it is null, so the first
 * successful load fixes the store for the life of the instance. Lookups need a loaded store, so
 * use the five-argument constructor or call initPFX or initJKS first. Separately,
 * getEncryCertificateList reads loose X.509 certificate files from a directory without touching
 * the store.
 */
package com.obrenor.base.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreService {
	
	private static final Logger log=LoggerFactory.getLogger(KeyStoreService.class);
	
	/**
	 * Null until initPFX or initJKS succeeds; getCertificate, getPrivateKey and containsId all
	 * dereference it.
	 */
	private KeyStore ks;
	
	public KeyStoreService(){
		
	}
	
	/**
	 * 
	 * @param filePath 证书文件路径
	 * @param certType     证书类型,PKCS12/JKS
	 * @param alias    
	 * @param storePass 证书保护密码 
	 * @param keyPass 证书私钥密码
	 */
	public KeyStoreService(String filePath,String certType,String alias,String storePass,String keyPass){
		log.info(">>KeyStoreService()");
		log.info("certType["+certType+"]");
		// The type comparison ignores case, so "pkcs12" loads a PKCS#12 store and "jks" a JKS
		// store; any other type throws before anything is read. Only the file path and store
		// password are used to load.
		if(certType.equalsIgnoreCase("PKCS12")){
			initPFX(filePath, storePass);
		}else if(certType.equalsIgnoreCase("JKS")){
			initJKS(filePath, storePass);
		}else{
			throw new RuntimeException("initialize Keystore error");
		}
		
	}
	
	/**
	 * @param filePath 证书文件路径
	 * @param storePass 证书保护密码 
	 */
	public void initPFX(String filePath,String storePass){
		log.info(">>initPFX()");
		try {
			// Once a store is loaded, a later call does nothing, even when it names another file
			// or password.
			if(ks==null){
				// try-with-resources closes the file after loading, also on error; a wrong store
				// password or a corrupt file comes back from load as IOException and is rethrown
				// as RuntimeException.
				try (InputStream in = new FileInputStream(filePath)) {
					ks=KeyStore.getInstance("PKCS12");
					ks.load(in, storePass.toCharArray());
				}
			}
			
		} catch (KeyStoreException e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException("initialize Keystore error", e);
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException("initialize Keystore error", e);
		} catch (CertificateException e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException("initialize Keystore error", e);
		} catch (IOException e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException("initialize Keystore error", e);
		}
	}
	
	
	
	/**
	 * Same flow as initPFX, but for the JKS store type, with the same load-once rule.
	 */
	public void initJKS(String filePath,String storePass){
		log.info(">>initJKS()");
		try {
			if(ks==null){
				try (InputStream in = new FileInputStream(filePath)) {
					ks=KeyStore.getInstance("JKS");
					ks.load(in, storePass.toCharArray());
				}
			}
		} catch (KeyStoreException e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException("initialize Keystore error", e);
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException("initialize Keystore error", e);
		} catch (CertificateException e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException("initialize Keystore error", e);
		} catch (IOException e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException("initialize Keystore error", e);
		}
	}
	
	/**
	 * 
	 * @param id 密钥库中证书别名
	 * @throws KeyStoreException
	 */	
	public X509Certificate getCertificate(String id) throws KeyStoreException{
		log.info(">>getCertificate("+id+")");
		// A null or empty id picks the first alias that holds a key entry, in the store's
		// enumeration order. If no alias holds a key, control falls through to the plain lookup
		// below with that null or empty id.
		if(id==null||id.equalsIgnoreCase("")){
			Enumeration<String> enums = ks.aliases();
			while (enums.hasMoreElements()) {
		        String alias = enums.nextElement();
		        if(ks.isKeyEntry(alias)) 
		        	return (X509Certificate) ks.getCertificate(alias);
		    }
		}
		return (X509Certificate) ks.getCertificate(id);
	}
	
	/**
	 * 
	 * @param id 密钥库中证书别名
	 */
	public PrivateKey getPrivateKey(String id,String keypass) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException{
		log.info(">>getPrivateKey("+id+")");
		// Same first-key-entry fallback as getCertificate; the key password applies only to the
		// chosen entry, and a wrong one raises UnrecoverableKeyException.
		if(id==null||id.equalsIgnoreCase("")){
			Enumeration<String> enums = ks.aliases();
			while (enums.hasMoreElements()) {
		        String alias = enums.nextElement();
		        if(ks.isKeyEntry(alias))
		        	return (PrivateKey) ks.getKey(alias, keypass.toCharArray());
		    }
		}
		return (PrivateKey) ks.getKey(id, keypass.toCharArray());
	}
	
	public boolean containsId(String id) throws KeyStoreException{
		log.info("keystore containsAlias("+id+")=["+ks.containsAlias(id)+"]");
		// On a miss, every alias is logged together with its exact-match result, so a spelling or
		// case difference shows up in the log; the return value still comes from containsAlias
		// alone.
		if(!ks.containsAlias(id)){
			Enumeration<String> e = ks.aliases();
			while( e.hasMoreElements() ){
				String s = e.nextElement();
				log.info("alias:["+s+"]");
				log.info("s.equals(id):"+s.equals(id));
			}
			log.info("containsAlias:"+ks.containsAlias(id));
		}
		return ks.containsAlias(id);
	}
	
	/**
	 * 
	 * @param dir  the dir stored all sm2EncryCerts
	 * @throws FileNotFoundException 
	 * @throws CertificateException 
	 */
	public List<X509Certificate> getEncryCertificateList(String dir) throws FileNotFoundException, CertificateException{
		log.info(">>getEncryCertificateList("+dir+")");		
		List<X509Certificate> certList = new ArrayList<X509Certificate>();
		File cerFilePath = new File(dir);
		// A missing directory yields an empty list rather than an error.
		if(!cerFilePath.exists()){
			return certList;
		}
		File[] files = cerFilePath.listFiles();
		for (File file : files) {
			// Only regular files whose names end in lower-case .cer or .crt are read; for example,
			// CERT.CER is skipped.
			if(file.isFile()
					&&(file.getName().endsWith(".cer")
					|| file.getName().endsWith(".crt"))){
				InputStream in = null;
				try{
					in = new FileInputStream(file);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
					log.info("EncryCert's Subjetc DN:"+cert.getSubjectDN().getName());
					log.info(">>>add the EncryCert into the certList");
					certList.add(cert);
				}catch(FileNotFoundException e){
					log.error(e.getMessage(),e);
				}catch(CertificateException e){
					log.error(e.getMessage(),e);
				}finally{
					if(in!=null) try{in.close();}catch(IOException e){}
				}
			}
		}
		return certList;
	}
}
