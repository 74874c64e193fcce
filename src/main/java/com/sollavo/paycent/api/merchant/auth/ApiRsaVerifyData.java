package com.sollavo.paycent.api.merchant.auth;

/**
 * The signing string of a signed map and the signature that came with it.
 */
public class ApiRsaVerifyData {

    private String signData;
    private String sign;

    /**
     * @return the signing string
     */
    public String getSignData() {
        return signData;
    }

    /**
     * @param signData the signing string
     */
    public void setSignData(String signData) {
        this.signData = signData;
    }

    /**
     * @return the Base64 signature
     */
    public String getSign() {
        return sign;
    }

    /**
     * @param sign the Base64 signature
     */
    public void setSign(String sign) {
        this.sign = sign;
    }
}
