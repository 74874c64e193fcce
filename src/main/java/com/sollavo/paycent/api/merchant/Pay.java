/*
 * Builds HTML that carries payment parameters and their hashes to the payment service.
 * buildPayUrlPost returns a form that submits itself to the B2C pay URL. buildPayWebPage returns a
 * div of hidden inputs plus the service URLs, for page script to use. Both read caller values
 * under p-prefixed keys and turn them into sign maps through three helper methods, which fill
 * blank values from the Context. generateHmac then hashes each map. Currency, country and language
 * are copied into the HTML but belong to no sign map, so no hash covers them.
 */
package com.sollavo.paycent.api.merchant;

import com.sollavo.paycent.api.merchant.auth.ApiRsaUtils;
import com.sollavo.paycent.api.merchant.auth.BaseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 支付。
 * 支付结果不在这里处理。
 */
public class Pay {

    /**
     * 支付者登录名。
     */
    public static final String PARAM_PAYER_LOGIN_NAME = "payerLoginName";
    /**
     * 支付订单时限。
     */
    public static final String PARAM_ORDER_PERIOD = "orderPeriod";
    /**
     * 支付通道。
     */
    public static final String PARAM_FRPCODE = "frpCode";
    /**
     * 结果异步通知地址。未填写时取上下文中的通知地址。
     */
    public static final String PARAM_NOTIFY_URL = "notifyUrl";
    /**
     * 页面回跳地址。未填写时取上下文中的页面回跳地址。
     */
    public static final String PARAM_RETURN_URL = "returnUrl";
    /**
     * 商户自定义参数。
     */
    public static final String PARAM_MP = "mp";
    /**
     * 商品描述。
     */
    public static final String PARAM_PRODUCT_NAME = "productName";
    /**
     * 支付金额。
     */
    public static final String PARAM_AMOUNT = "amount";
    /**
     * 商户订单号。
     */
    public static final String PARAM_ORDER_NO = "orderNo";
    /**
     * 商户编号。未填写时取上下文中的商户编号。
     */
    public static final String PARAM_MERCHANT_NO = "merchantNo";

    private static final Log log = LogFactory.getLog(Pay.class);
    /** 上下文参数 */
    private Context context;

    public Pay(Context context) {
        this.context = context;
    }

    /**
     * 创建支付POST表单
     *
     * @param inMap 输入参数
     * @return 输出参数，字符串
     */
    public String buildPayUrlPost(Map<String, String> inMap) throws BaseException, UnsupportedEncodingException {

        // The form action comes only from the Context; no inMap key overrides it.
        String pay_url = context.getB2cPayURL();
        String pc_Lang = inMap.get("pc_Lang");
        String pd_country = inMap.get("pd_Country");
        String cur = inMap.get("p4_Cur");

        // The hash is computed over these raw values, before any HTML escaping or URL encoding is
        // applied to the form fields.
        Map<String, String> signmap = createPaymentParamSignMap(inMap);

        String merchantNo = signmap.get(PARAM_MERCHANT_NO);
        String orderNo = signmap.get(PARAM_ORDER_NO);
        String amount = signmap.get(PARAM_AMOUNT);
        String productName = signmap.get(PARAM_PRODUCT_NAME);
        String mp = signmap.get(PARAM_MP);
        String returnUrl = signmap.get(PARAM_RETURN_URL);
        String notifyUrl = signmap.get(PARAM_NOTIFY_URL);
        String frpCode = signmap.get(PARAM_FRPCODE);
        String orderPeriod = signmap.get(PARAM_ORDER_PERIOD);
        String payerLoginName = signmap.get(PARAM_PAYER_LOGIN_NAME);

        String html = "";
        html += "<form name='toPay' action='" + escapeAttr(pay_url) + "' method='POST'>\r";
        html += "<input type='hidden' name='" + PARAM_MERCHANT_NO + "' value='" + escapeAttr(merchantNo) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_ORDER_NO + "' value='" + escapeAttr(orderNo) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_AMOUNT + "' value='" + escapeAttr(amount) + "'>\r";
        // The cur field is emitted only when p4_Cur is non-empty. country is always emitted, as an
        // empty value when pd_Country is missing.
        if (StringUtils.isNotEmpty(cur)) {
            html += "<input type='hidden' name='cur' value='" + escapeAttr(cur) + "'>\r";
        }
        html += "<input type='hidden' name='country' value='" + escapeAttr(pd_country) + "'>\r";
        // URLEncoder.encode rejects null, so productName, mp, returnUrl, notifyUrl and
        // payerLoginName must all be present; the two URLs may come from the Context. It encodes a
        // space as a plus sign, so Blue Mug is submitted as Blue+Mug. Its output contains no quote
        // or angle bracket, so it needs no HTML escaping.
        html += "<input type='hidden' name='" + PARAM_PRODUCT_NAME + "' value='" + URLEncoder.encode(productName, "utf-8") + "'>\r";
        html += "<input type='hidden' name='" + PARAM_MP + "' value='" + URLEncoder.encode(mp, "utf-8") + "'>\r";
        html += "<input type='hidden' name='" + PARAM_RETURN_URL + "' value='" + URLEncoder.encode(returnUrl, "utf-8") + "'>\r";
        html += "<input type='hidden' name='" + PARAM_NOTIFY_URL + "' value='" + URLEncoder.encode(notifyUrl, "utf-8") + "'>\r";
        html += "<input type='hidden' name='" + PARAM_FRPCODE + "' value='" + escapeAttr(frpCode) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_ORDER_PERIOD + "' value='" + escapeAttr(orderPeriod) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_PAYER_LOGIN_NAME + "' value='" + URLEncoder.encode(payerLoginName, "utf-8") + "'>\r";
        if (StringUtils.isNotEmpty(pc_Lang)) {
            html += "<input type='hidden' name='lang' value='" + escapeAttr(pc_Lang) + "'>\r";
        }

        // In shared-key mode the hash is 64 hex characters, which URL encoding leaves unchanged.
        String hmac = generateHmac(signmap);
        log.info("encoder hmac is:" + URLEncoder.encode(hmac, "utf-8"));
        html += "<input type='hidden' name='hmac' value='" + URLEncoder.encode(hmac, "utf-8") + "'>\r";


        // create param for initpayment
        Map<String, String> initPaymentSignmap = createInitPaymentParamSignMap(inMap);
        // inquery payment
        Map<String, String> inqueryPaymentSignMap = createInqueryPaymentParamSignMap(inMap);
        // execute payment
        Map<String, String> executePaymentSignMap = createPaymentParamSignMap(inMap);

        // generate param hmac of  initpayment
        String initPaymentHmac = this.generateHmac(initPaymentSignmap);
        html = html + "<input type='hidden' name='initPaymentHmac' id='initPaymentHmac' value='" + URLEncoder.encode(initPaymentHmac, "utf-8") + "'>\r";

        // generate param hmac of  executepayment
        String executePaymentHmac = this.generateHmac(executePaymentSignMap);
        html = html + "<input type='hidden' name='executePaymentHmac' id='executePaymentHmac' value='" + URLEncoder.encode(executePaymentHmac, "utf-8") + "'>\r";

        // generate param hmac of  inquerypayment
        String inqueryPaymentHmac = this.generateHmac(inqueryPaymentSignMap);
        html = html + "<input type='hidden' name='inqueryPaymentHmac' id='inqueryPaymentHmac' value='" + URLEncoder.encode(inqueryPaymentHmac, "utf-8") + "'>\r";


        // The inline script submits the form named toPay as soon as a browser parses it.
        html += "</form><script>document.forms['toPay'].submit();</script>";
        return html;
    }

    /**
     * 创建支付页面隐藏字段
     *
     * @param inMap 输入参数
     * @return 输出参数，字符串
     */
    public String buildPayWebPage(Map<String, String> inMap) throws BaseException, UnsupportedEncodingException {

        // Unlike buildPayUrlPost, this method emits every field even when empty and passes values
        // through escapeAttr only, with no URL encoding. Null inputs therefore yield empty
        // attributes rather than an exception.
        String pc_Lang = inMap.get("pc_Lang");
        String pd_country = inMap.get("pd_Country");
        String cur = inMap.get("p4_Cur");

        // create param for initpayment
        Map<String, String> initPaymentSignmap = createInitPaymentParamSignMap(inMap);
        // inquery payment
        Map<String, String> inqueryPaymentSignMap = createInqueryPaymentParamSignMap(inMap);
        // execute payment
        Map<String, String> executePaymentSignMap = createPaymentParamSignMap(inMap);

        // The execute map also supplies the visible field values, so they include the Context
        // fallbacks for merchant number, return URL and notify URL.
        Map<String, String> signmap = executePaymentSignMap;

        String merchantNo = signmap.get(PARAM_MERCHANT_NO);
        String orderNo = signmap.get(PARAM_ORDER_NO);
        String amount = signmap.get(PARAM_AMOUNT);
        String productName = signmap.get(PARAM_PRODUCT_NAME);
        String mp = signmap.get(PARAM_MP);
        String returnUrl = signmap.get(PARAM_RETURN_URL);
        String notifyUrl = signmap.get(PARAM_NOTIFY_URL);
        String frpCode = signmap.get(PARAM_FRPCODE);
        String orderPeriod = signmap.get(PARAM_ORDER_PERIOD);
        String payerLoginName = signmap.get(PARAM_PAYER_LOGIN_NAME);

        String html = "<div>";
        html += "<input type='hidden' name='" + PARAM_MERCHANT_NO + "' id='merchantNo' value='" + escapeAttr(merchantNo) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_ORDER_NO + "' id='orderNo' value='" + escapeAttr(orderNo) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_AMOUNT + "' id='amount' value='" + escapeAttr(amount) + "'>\r";
        html += "<input type='hidden' name='cur' id='cur' value='" + escapeAttr(cur) + "'>\r";
        html += "<input type='hidden' name='country' id='country' value='" + escapeAttr(pd_country) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_PRODUCT_NAME + "' id='productName' value='" + escapeAttr(productName) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_MP + "' id='mp' value='" + escapeAttr(mp) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_RETURN_URL + "' id='returnUrl' value='" + escapeAttr(returnUrl) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_NOTIFY_URL + "' id='notifyUrl' value='" + escapeAttr(notifyUrl) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_FRPCODE + "' id='frpCode' value='" + escapeAttr(frpCode) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_ORDER_PERIOD + "' id='orderPeriod'  value='" + escapeAttr(orderPeriod) + "'>\r";
        html += "<input type='hidden' name='" + PARAM_PAYER_LOGIN_NAME + "' id='payerLoginName' value='" + escapeAttr(payerLoginName) + "'>\r";
        html += "<input type='hidden' name='lang' id='lang' value='" + escapeAttr(pc_Lang) + "'>\r";

        // generate param hmac of  initpayment
        String initPaymentHmac = this.generateHmac(initPaymentSignmap);
        // Hash values are written here without escaping; in shared-key mode they are hex and need
        // none.
        html = html + "<input type='hidden' name='initPaymentHmac' id='initPaymentHmac' value='" + initPaymentHmac + "'>\r";

        // generate param hmac of  executepayment
        String executePaymentHmac = this.generateHmac(executePaymentSignMap);
        html = html + "<input type='hidden' name='executePaymentHmac' id='executePaymentHmac' value='" + executePaymentHmac + "'>\r";

        // generate param hmac of  inquerypayment
        String inqueryPaymentHmac = this.generateHmac(inqueryPaymentSignMap);
        html = html + "<input type='hidden' name='inqueryPaymentHmac' id='inqueryPaymentHmac' value='" + inqueryPaymentHmac + "'>\r";

        // These four values come from the Context. On a Context not built from a map,
        // resourcePath, initPayUrl and executePayUrl are null and appear as empty strings.
        String resourcePath = context.getResourcePath();
        html = html + "<input type='hidden' name='resourcePath' id='resourcePath' value='" + escapeAttr(resourcePath) + "'>\r";

        String initPayUrl = context.getInitPayUrl();
        html = html + "<input type='hidden' name='initPayUrl' id='initPayUrl' value='" + escapeAttr(initPayUrl) + "'>\r";

        String executePayUrl = context.getExecutePayUrl();
        html = html + "<input type='hidden' name='executePayUrl' id='executePayUrl' value='" + escapeAttr(executePayUrl) + "'>\r";

        String orderQueryUrl = context.getOrderQueryURL();
        html = html + "<input type='hidden' name='orderQueryUrl' id='orderQueryUrl' value='" + escapeAttr(orderQueryUrl) + "'>\r";

        html += "</div>";
        return html;
    }

    /**
     * escapeHtml4 leaves the single quote as is. It is replaced with &#39; because every attribute
     * here is single-quoted, so O'Neil becomes O&#39;Neil. Null is returned as the empty string.
     */
    private static String escapeAttr(String value) {
        if (value == null) {
            return "";
        }
        return StringEscapeUtils.escapeHtml4(value).replace("'", "&#39;");
    }

    /**
     * Public and used for all four hashes in this class. It mirrors OrderQuery.createHmac, and
     * when Context.debugMode is on it first prints the sign string in shared-key mode.
     */
    public String generateHmac(Map<String, String> signParamMap) {
        String hmac;
        if (context.isHmacRsaMode()) {
            hmac = ApiRsaUtils.getInstance().createHmac(context.getRsaAppKeyAlias(), context.getRsaAppKeyPassword(), signParamMap);
        } else {
            String signData = ApiRsaUtils.getInstance().createHmacData(signParamMap);
            if (Context.debugMode) {
                System.out.println(">>>> API签名字符串=" + signData);
            }
            hmac = DigestUtils.sha256Hex(signData + context.getMerchantSharedKey());
        }
        return hmac;
    }

    /**
     * create the payment parameters map
     *
     * @param inmap the payment infomation map
     * @return the payment parameters map
     * @throws BaseException
     */
    private Map<String, String> createPaymentParamSignMap(Map<String, String> inmap) throws BaseException {

        // Blank input (null, empty or whitespace) for merchant number, return URL or notify URL
        // falls back to the Context. For example, a p7_ReturnUrl of a single space becomes the
        // Context return URL. The other keys have no fallback.
        String merchantNo = inmap.get("p1_MerchantNo");
        if (StringUtils.isBlank(merchantNo)) {
            merchantNo = context.getMerchantNo();
        }
        String orderNo = inmap.get("p2_OrderNo");
        String amount = inmap.get("p3_Amount");
        String productName = inmap.get("p5_ProductName");
        String mp = inmap.get("p6_Mp");
        String returnUrl = inmap.get("p7_ReturnUrl");
        if (StringUtils.isBlank(returnUrl)) {
            returnUrl = context.getReturnURL();
        }
        String notifyUrl = inmap.get("p8_NotifyUrl");
        if (StringUtils.isBlank(notifyUrl)) {
            notifyUrl = context.getNotifyURL();
        }
        String frpCode = inmap.get("p9_FrpCode");

        String orderPeriod = inmap.get("pa_OrderPeriod");
        String payerLoginName = inmap.get("pb_PayerLoginName");

        // All ten keys are always present in the returned map, some possibly with null values.
        Map<String, String> map = new HashMap<String, String>();
        map.put(PARAM_MERCHANT_NO, merchantNo);
        map.put(PARAM_ORDER_NO, orderNo);
        map.put(PARAM_AMOUNT, amount);
        map.put(PARAM_PRODUCT_NAME, productName);
        map.put(PARAM_MP, mp);
        map.put(PARAM_RETURN_URL, returnUrl);
        map.put(PARAM_NOTIFY_URL, notifyUrl);
        map.put(PARAM_FRPCODE, frpCode);
        map.put(PARAM_ORDER_PERIOD, orderPeriod);
        map.put(PARAM_PAYER_LOGIN_NAME, payerLoginName);
        return map;
    }


    /**
     * create the init payment parameters map
     *
     * @param inmap the payment infomation map
     * @return the init payment parameters map
     * @throws BaseException
     */
    private Map<String, String> createInitPaymentParamSignMap(Map<String, String> inmap) throws BaseException {
        // The init hash covers only the merchant number and frpCode.
        Map<String, String> map = new HashMap<String, String>();

        String merchantNo = inmap.get("p1_MerchantNo");
        if (StringUtils.isBlank(merchantNo)) {
            merchantNo = context.getMerchantNo();
        }
        String frpCode = inmap.get("p9_FrpCode");

        map.put(PARAM_MERCHANT_NO, merchantNo);
        map.put(PARAM_FRPCODE, frpCode);

        return map;
    }


    /**
     * create the inquery payment parameters map
     *
     * @param inmap the payment infomation map
     * @return the inquery payment parameters map
     * @throws BaseException
     */
    private Map<String, String> createInqueryPaymentParamSignMap(Map<String, String> inmap) throws BaseException {

        String merchantNo = inmap.get("p1_MerchantNo");
        if (StringUtils.isBlank(merchantNo)) {
            merchantNo = context.getMerchantNo();
        }
        String orderNo = inmap.get("p2_OrderNo");

        // The inquiry hash covers the merchant number and order number, the same pair that
        // OrderQuery signs.
        Map<String, String> map = new HashMap<String, String>();
        map.put(PARAM_MERCHANT_NO, merchantNo);
        map.put(PARAM_ORDER_NO, orderNo);

        return map;
    }

}
