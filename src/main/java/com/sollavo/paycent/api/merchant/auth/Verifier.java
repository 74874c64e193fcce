package com.sollavo.paycent.api.merchant.auth;

import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;

public class Verifier {

	/** 
	 * publicKey: to be used to verify the message
	 */
	private PublicKey publicKey;
	
	/**
	 * algorithm to be used
	 */
	private String algorithm = "SHA1withRSA";
	
	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}
	
	private String charsetName = "UTF-8";

	public void setCharsetName(String charsetName){
			this.charsetName = charsetName;
	}
	
	/**
	 * this method verifies the signature of the message
	 * @param message: message to verify
	 * @param signature: signature to be verified
	 * @return true for valid signature
	 */
	public boolean verify(byte[] message, byte[] signature) throws BaseException {
		boolean success;
		try {
            Signature signatureInstance = Signature.getInstance(algorithm);
            signatureInstance.initVerify(publicKey);
            signatureInstance.update(message);

			success = signatureInstance.verify(signature);
		} catch (SignatureException e) {
			// signature verification failed.
			return false;
		} catch (Exception e) {
			throw new BaseException("error verifying signature", e);
		}
		return success;
	}
	
	public boolean verify(String message, String signature) throws BaseException {
		try {
			byte[] bytesMessage = message.getBytes(charsetName);
			byte[] bytesSignature = Base64.getDecoder().decode(signature);
 
			return verify(bytesMessage, bytesSignature);
		}  catch (UnsupportedEncodingException e) {
			throw new BaseException("unsupported encoding: charsetName=" + charsetName, e);
		}  catch (Exception e) {
			return false;
		}
	}


}
