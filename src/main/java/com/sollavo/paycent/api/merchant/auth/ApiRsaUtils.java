/*
 * Signs and verifies merchant API parameter maps with RSA keys from a JKS keystore. Callers share
 * one instance from getInstance and must call init with the keystore stream and password before
 * signing or verifying; otherwise those calls throw BaseException. createHmacData turns a map into
 * a canonical string. createHmac signs that string with the private key under an alias.
 * verifyHmacMap rebuilds the same string and checks the map's "hmac" value against the public key
 * in the alias's certificate.
 */
package com.sollavo.paycent.api.merchant.auth;

import com.sollavo.paycent.api.merchant.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ApiRsaUtils {
    KeyStore keyStore;
    Signer signer;
    Verifier verifier;
    /**
     * Lazily created single instance; getInstance does not call init, so the keystore, signer and
     * verifier stay null until init runs.
     */
    private static ApiRsaUtils instance = null;


    public static synchronized ApiRsaUtils getInstance(){
        if (instance == null){
            instance = new ApiRsaUtils();
        }
        return instance;
    }

    /**
     * Calling init again replaces the keystore and the shared Signer and Verifier.
     */
    public void init(InputStream ksFileStream, String ksFilePwd) throws BaseException {
        keyStore = initKeyStore(ksFileStream,ksFilePwd);
        signer = new Signer();
        verifier = new Verifier();
    }

    /**
     * Synchronized because the shared signer is given a key and then used; interleaved calls could
     * otherwise sign with another alias's key.
     */
    public synchronized String sign(String alias, String pwd, String text) throws BaseException {
        if (signer == null ){
            throw new BaseException("Signer is null!");
        }
        PrivateKey key = getPrivateKey(alias,pwd);
        signer.setPrivateKey(key);
        return signer.sign(text);
    }

    /**
     * Synchronized for the same reason as sign, since the shared verifier holds the public key
     * between the two steps.
     */
    private synchronized boolean verify(String alias, String text, String signature) throws BaseException {
        if (verifier == null) {
            throw new BaseException("Verifier is null!");
        }
        PublicKey key = getPublicKey(alias);
        verifier.setPublicKey(key);
        return verifier.verify(text, signature);
    }

    private PrivateKey getPrivateKey(String alias, String pwd) throws BaseException {
        KeyStore.PrivateKeyEntry privateKeyEntry;
        if (keyStore == null) {
            throw new BaseException("Keystore is null!");
        }
        try {
            // The password unlocks the entry itself, which can differ from the keystore password
            // given to init. getEntry yields null when the alias is absent, which the check below
            // reports.
            privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
                    new KeyStore.PasswordProtection(pwd.toCharArray()));
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
            throw new BaseException("Failed to get PrivateKey from Keystore!");
        }

        if (privateKeyEntry == null) {
            throw new BaseException("no such private key with alias: " + alias);
        }
        return privateKeyEntry.getPrivateKey();
    }

    private PublicKey getPublicKey(String alias) throws BaseException {
        Certificate certificate;
        if (keyStore == null) {
            throw new BaseException("Keystore is null!");
        }
        try {
            // The public key comes from the certificate stored under the alias, so a
            // private-key-only alias still needs its certificate.
            certificate = keyStore.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new BaseException("Keystore is not initialized!");
        }
        if (certificate == null) {
            throw new BaseException("no such public key with alias: " + alias);
        }
        return certificate.getPublicKey();
    }


    KeyStore initKeyStore(InputStream ksFileStream, String ksFilePwd) throws BaseException {
        KeyStore keystore;
        try {
            keystore = KeyStore.getInstance("JKS");
        } catch (KeyStoreException e) {
            throw new BaseException("Can't get Keystore instance!");
        }

        try {
            // The stream is closed only after a successful load.
            keystore.load(ksFileStream,ksFilePwd.toCharArray());
			ksFileStream.close();
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new BaseException("Can't load Keystore instance!");
        }
        return keystore;
    }

    /**
     * BaseException is caught and printed, so failure shows up only as a null return.
     */
    public String createHmac(String alias, String key, Map<String, String> map) {
        String hmac = null;
        try {
            String hmacData = createHmacData(map);
            hmac = sign(alias,key, hmacData);

            if (Context.debugMode) {
                System.out.println("hmacData is: " + hmacData + "\r\n");
                System.out.println("hmac is: " + hmac + "\r\n");
            }
        } catch (BaseException e) {
            e.printStackTrace();
        }
        return hmac;
    }

    /**
     * Example: {b=" 2 ", a="1", c="", HMAC="x"} gives "a=1&b=2". The hmac key is dropped in any
     * case, the blank c is skipped, and values are trimmed.
     */
    public String createHmacData(Map<String, String> map) {
        List<String> keys = new ArrayList<String>();
        String name;
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            name = iter.next();
            if (StringUtils.equalsIgnoreCase("hmac", name))
                continue;
            keys.add(name);
        }

        StringBuffer content = new StringBuffer();
        // The natural String order is case-sensitive, so uppercase keys sort before lowercase
        // ones.
        Collections.sort(keys);
        // n counts the pairs actually appended, so "&" goes only between written pairs even when
        // blank values are skipped.
        int n = 0;
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = map.get(key);
            if (!StringUtils.isBlank(value)) {

                value = StringUtils.trim(value);
                n++;
                content.append((n == 1 ? "" : "&") + key + "=" + value);
            }

        }
        return content.toString();
    }

    public ApiRsaVerifyData createVerifyData(Map<String, String> map) {
        ApiRsaVerifyData result = new ApiRsaVerifyData();
        String name;
        Iterator<String> iter = map.keySet().iterator();

        while (iter.hasNext()) {
            name = iter.next();
            if (StringUtils.equalsIgnoreCase("hmac", name)) {
                // A null hmac value becomes an empty signature. If several keys match "hmac" in
                // any case, the one iterated last wins.
                String value = map.get(name) == null ? "" : StringUtils.trim(map.get(name));
                result.setSign(value);
            }
        }
		result.setSignData(createHmacData(map));
        return result;
    }

    /**
     * Returns false when the signature does not match or is not valid Base64. It throws when init
     * was not called or the alias has no certificate.
     */
    public boolean verifyHmacMap(String alias ,Map<String, String> map) throws BaseException {
        ApiRsaVerifyData hmacData = createVerifyData(map);

        if (Context.debugMode) {
            System.out.println("alias is: " + alias);
            System.out.println("hmacData is: " + hmacData.getSignData());
            System.out.println("hmac is: " + hmacData.getSign());
        }
        return verify(alias, hmacData.getSignData(), hmacData.getSign());
    }
}
