/*
 * Holds the merchant number, service URLs and signing settings that Pay and OrderQuery read
 * through getters when they build requests and compute hashes. The hmacRsaMode flag chooses
 * between two signing schemes. In RSA mode, the keystore stream goes to the ApiRsaUtils instance
 * at construction, and the aliases and key password are kept for later signing. Otherwise,
 * merchantSharedKey is appended to the sign string before SHA-256. The three constructors fill
 * different subsets of fields, and every field stays mutable through its setter.
 */
package com.sollavo.paycent.api.merchant;

import com.sollavo.paycent.api.merchant.auth.ApiRsaUtils;
import com.sollavo.paycent.api.merchant.auth.BaseException;

import java.io.InputStream;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 上下文参数对象, 用户获取appkey/商户号/url等静态参数
 */
public class Context {

    // logger
    private static final Logger LOGGER = Logger.getLogger(Context.class);

    /** 私钥保护密码 */
    public static final String PROP_APP_KEY_PASSWORD = "appKeyPassword";

    /** 应用程序安全密钥别名 */
    public static final String PROP_APP_KEY_ALIAS = "appKeyAlias";

    /** 服务提供方证书别名 */
    public static final String PROP_SERVER_ALIAS = "serverAlias";

    /** 密钥文件密码 */
    public static final String PROP_KEYSTORE_FILE_PASSWORD = "keystoreFilePassword";

    /** 商户安全KEY */
    public static final String PROP_MERCHANT_SHAREDKEY = "merchantKey";

    /** 商户号 */
    public static final String PROP_MERCHANT_NO = "merchantNo";

    /** 通知地址 */
    public static final String PROP_NOTIFY_URL = "notifyUrl";

    /** 页面回调地址 */
    public static final String PROP_RETURN_URL = "returnUrl";

    /** 支付URL */
    public static final String PROP_B2C_PAY_URL = "B2CPayUrl";

    /** 订单查询URL */
    public static final String PROP_ORDER_QUERY_URL = "orderQueryUrl";

    /** 安全模式。RSA */
    public static final String PROP_RSA_MODE = "hmacRsaMode";

    /** 资源路径 */
    public static final String PROP_RESOURCE_PATH = "resourcePath";

    /** 初始化支付URL */
    public static final String PROP_INIT_PAY_URL = "initPayUrl";

    /** 执行支付URL */
    public static final String PROP_EXECUTE_URL = "executePayUrl";

    /**
     * URL that OrderQuery posts its JSON request to; Pay.buildPayWebPage also writes it into a
     * hidden field.
     */
    private String orderQueryURL;
    private String b2cPayURL;
    private String returnURL;
    private String notifyURL;
    private String merchantNo;
    /**
     * Appended to the sign data in shared-key mode. Only the first and the map constructors set
     * it, so a Context built with the RSA constructor leaves it null.
     */
    private String merchantSharedKey;
    /**
     * Used only when handing the keystore stream to ApiRsaUtils init; the alias and app key
     * password fields are read later, each time a hash is signed.
     */
    private String rsaKeyStoreFilePassword;
    private String rsaServerAlias;
    private String rsaAppKeyAlias;
    private String rsaAppKeyPassword;
    /**
     * Read by Pay.generateHmac and OrderQuery.createHmac. True signs with the app key alias and
     * password; false hashes the sign data with merchantSharedKey.
     */
    private boolean hmacRsaMode = false;
    /**
     * resourcePath, initPayUrl and executePayUrl are filled only by the map constructor. The other
     * constructors leave them null, which Pay.buildPayWebPage renders as empty field values.
     */
    private String resourcePath;
    private String initPayUrl;
    private String executePayUrl;

    /**
     * Static and public, so one assignment switches the extra console output on for every Context,
     * Pay and OrderQuery in the JVM.
     */
    public static boolean debugMode = false;

    /**
     * 初始化
     *
     * @param merchantNo
     * @param merchantSharedkey
     * @param b2cPayURL
     * @param returnURL
     * @param notifyURL
     * @param orderQueryURL
     * @throws BaseException
     */
    public Context(String merchantNo, String merchantSharedkey, String b2cPayURL, String returnURL, String notifyURL, String orderQueryURL) throws BaseException {
        this.orderQueryURL = orderQueryURL;
        this.b2cPayURL = b2cPayURL;
        this.merchantSharedKey = merchantSharedkey;
        this.returnURL = returnURL;
        this.notifyURL = notifyURL;
        this.merchantNo = merchantNo;
        // Shared-key mode: no keystore is loaded and all RSA fields stay null.
        this.hmacRsaMode = false;
    }

    public Context(String merchantNo, String b2cPayURL, String returnURL, String notifyURL, String orderQueryURL,
                   String rsaKeyStoreFilePassword, String rsaServerAlias, String rsaAppKeyAlias, String rsaAppKeyPassword, InputStream ksFileStream) throws BaseException {
        this.orderQueryURL = orderQueryURL;
        this.b2cPayURL = b2cPayURL;
        this.returnURL = returnURL;
        this.notifyURL = notifyURL;
        this.merchantNo = merchantNo;
        this.rsaKeyStoreFilePassword = rsaKeyStoreFilePassword;
        this.rsaServerAlias = rsaServerAlias;
        this.rsaAppKeyAlias = rsaAppKeyAlias;
        this.rsaAppKeyPassword = rsaAppKeyPassword;

        // The flag reads true whether or not initRsaMode manages to load the keystore, because
        // initRsaMode logs errors instead of throwing them.
        this.hmacRsaMode = true;
        initRsaMode(rsaKeyStoreFilePassword, ksFileStream);

    }

    public Context(Map<String, String> map, InputStream ksFileStream) throws BaseException {
        this.orderQueryURL = map.get(PROP_ORDER_QUERY_URL);
        this.b2cPayURL = map.get(PROP_B2C_PAY_URL);
        this.returnURL = map.get(PROP_RETURN_URL);
        this.notifyURL = map.get(PROP_NOTIFY_URL);
        this.merchantNo = map.get(PROP_MERCHANT_NO);
        this.merchantSharedKey = map.get(PROP_MERCHANT_SHAREDKEY);
        this.rsaKeyStoreFilePassword = map.get(PROP_KEYSTORE_FILE_PASSWORD);
        this.rsaServerAlias = map.get(PROP_SERVER_ALIAS);
        this.rsaAppKeyAlias = map.get(PROP_APP_KEY_ALIAS);
        this.rsaAppKeyPassword = map.get(PROP_APP_KEY_PASSWORD);
        // Case-insensitive match on the literal true. TRUE or True enable RSA mode, while a
        // missing key, false or yes leave it off.
        this.hmacRsaMode = "true".equalsIgnoreCase(map.get(PROP_RSA_MODE));

        // The keystore is loaded only in RSA mode; with the flag off, ksFileStream is ignored and
        // may be null.
        if (hmacRsaMode) {
            initRsaMode(rsaKeyStoreFilePassword, ksFileStream);
        }

        this.resourcePath = map.get(PROP_RESOURCE_PATH);
        this.initPayUrl=map.get(PROP_INIT_PAY_URL);
        this.executePayUrl=map.get(PROP_EXECUTE_URL);
    }

    /**
     * Loads the keystore into the ApiRsaUtils instance that the signing code also obtains through
     * getInstance. A null stream skips loading. Any exception is logged and not rethrown, so
     * callers see no failure and construction completes. The stream is not closed in this method.
     */
    public void initRsaMode( String rsaKeyStoreFilePassword, InputStream ksFileStream) {
        try {
            if (ksFileStream != null) {
                ApiRsaUtils.getInstance().init(ksFileStream, rsaKeyStoreFilePassword);
            }
        } catch (Exception e) {
            LOGGER.error("FileNotFoundException: ", e);
        }
    }

    public String getOrderQueryURL() {
        return orderQueryURL;
    }

    public void setOrderQueryURL(String orderQueryURL) {
        this.orderQueryURL = orderQueryURL;
    }

    public String getB2cPayURL() {
        return b2cPayURL;
    }

    public void setB2cPayURL(String b2cPayURL) {
        this.b2cPayURL = b2cPayURL;
    }

    public String getReturnURL() {
        return returnURL;
    }

    public void setReturnURL(String returnURL) {
        this.returnURL = returnURL;
    }

    public String getNotifyURL() {
        return notifyURL;
    }

    public void setNotifyURL(String notifyURL) {
        this.notifyURL = notifyURL;
    }

    public String getMerchantNo() {
        return merchantNo;
    }

    public void setMerchantNo(String merchantNo) {
        this.merchantNo = merchantNo;
    }

    public String getMerchantSharedKey() {
        return merchantSharedKey;
    }

    public void setMerchantSharedKey(String merchantSharedKey) {
        this.merchantSharedKey = merchantSharedKey;
    }

    public String getRsaKeyStoreFilePassword() {
        return rsaKeyStoreFilePassword;
    }

    public void setRsaKeyStoreFilePassword(String rsaKeyStoreFilePassword) {
        this.rsaKeyStoreFilePassword = rsaKeyStoreFilePassword;
    }

    public String getRsaServerAlias() {
        return rsaServerAlias;
    }

    public void setRsaServerAlias(String rsaServerAlias) {
        this.rsaServerAlias = rsaServerAlias;
    }

    public String getRsaAppKeyAlias() {
        return rsaAppKeyAlias;
    }

    public void setRsaAppKeyAlias(String rsaAppKeyAlias) {
        this.rsaAppKeyAlias = rsaAppKeyAlias;
    }

    public String getRsaAppKeyPassword() {
        return rsaAppKeyPassword;
    }

    public void setRsaAppKeyPassword(String rsaAppKeyPassword) {
        this.rsaAppKeyPassword = rsaAppKeyPassword;
    }

    public boolean isHmacRsaMode() {
        return hmacRsaMode;
    }

    /**
     * Changing the flag here does not load a keystore, so switching to true on a shared-key
     * Context needs a separate initRsaMode call.
     */
    public void setHmacRsaMode(boolean hmacRsaMode) {
        this.hmacRsaMode = hmacRsaMode;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getInitPayUrl() {
        return initPayUrl;
    }

    public void setInitPayUrl(String initPayUrl) {
        this.initPayUrl = initPayUrl;
    }

    public String getExecutePayUrl() {
        return executePayUrl;
    }

    public void setExecutePayUrl(String executePayUrl) {
        this.executePayUrl = executePayUrl;
    }
}
