package com.sollavo.paycent.api.merchant.auth;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

public class Signer {

	/** 
	 * privateKey: to be used to sign the message
	 */
	private PrivateKey privateKey;
	
	/**
	 * algorithm: algorithm to be used. Default: SHA1withRSA
	 */
	private String algorithm = "SHA1withRSA";
	
	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}
	
	/**
	 * charsetName: charsetName  to be used. Default: UTF-8
	 */
	private String charsetName = "UTF-8";

	public void setCharsetName(String charsetName){
			this.charsetName = charsetName;
	}

	/**
	 * @param message: message to sign
	 */
	public byte[] sign(byte[] message) throws BaseException {
		try {
            Signature signatureInstance = Signature.getInstance(algorithm);
            signatureInstance.initSign(privateKey);
            signatureInstance.update(message);

            return signatureInstance.sign();
		} catch (Exception e) {
			throw new BaseException("error generating the signature: algorithm=" + algorithm, e);
		}
	}
	
	public String sign(String message) throws BaseException {
		try {
			byte[] signature = sign(message.getBytes(charsetName));
			return Base64.getEncoder().encodeToString(signature);
		}  catch (UnsupportedEncodingException e) {
			throw new BaseException("unsupported encoding: charsetName=" + charsetName, e);
		}
	}
}
