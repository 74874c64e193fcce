/*
 * Queries the status of one order. It posts a JSON body to the Context's order query URL, holding
 * the merchant number, the order number and a hash of those two values. createQueryMap picks the
 * fields from the caller's p-prefixed keys, and createHmac signs them with the scheme the Context
 * selects. doQuery sends the request and returns either the server's body or a locally built JSON
 * error.
 */
package com.sollavo.paycent.api.merchant;

import com.sollavo.paycent.api.merchant.auth.ApiRsaUtils;
import com.sollavo.paycent.api.merchant.auth.BaseException;
import com.sollavo.paycent.api.merchant.http.SimpleHttpParam;
import com.sollavo.paycent.api.merchant.http.SimpleHttpResult;
import com.sollavo.paycent.api.merchant.http.SimpleHttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 订单查询
 */
public class OrderQuery {

    /**
     * Used only to serialize the fallback error map; the key order in that JSON follows HashMap
     * iteration, not insertion order.
     */
    ObjectMapper objectMapper = new ObjectMapper();
    /**
     * 上下文参数
     */
    private Context context;

    /**
     * Constructor
     *
     * @param context the Context
     */
    public OrderQuery(Context context) {
        this.context = context;
    }

    /**
     * create the order query request and return the query result
     *
     * @param inMap the query infomation map
     * @return the query result
     * @throws IOException   exception
     * @throws BaseException exception
     */
    public String doQuery(Map<String, String> inMap) throws IOException, BaseException {

        // The hash covers only merchantNo and orderNo, matching the two data fields sent in the
        // body.
        Map<String, String> map = createQueryMap(inMap);
        String merchantNo = map.get(Pay.PARAM_MERCHANT_NO);
        String orderNo = map.get(Pay.PARAM_ORDER_NO);

        String hmac = createHmac(map);
        SimpleHttpParam param = new SimpleHttpParam(context.getOrderQueryURL());
        // Only the connect timeout is set in this method; no read timeout is configured here.
        param.setConnectTimeout(5000);// 5sec connect timeout

        param.setMethod("POST");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("content-type", "application/json;charset=UTF-8");

        param.setHeaders(headers);

        // The JSON is assembled by concatenation, so the three values are inserted exactly as
        // given. A null orderNo becomes the text null inside quotes.
        StringBuilder postData = new StringBuilder("{\"merchantNo\":\"")
                .append(merchantNo)
                .append("\",\"orderNo\":\"")
                .append(orderNo)
                .append("\",\"hmac\":\"")
                .append(hmac)
                .append("\"}");
        System.out.println("postData: " + postData.toString());
        param.setPostData(postData.toString());

        SimpleHttpResult result = SimpleHttpUtils.httpRequest(param);
        if (Context.debugMode && result != null) {
            System.out.println("Get response: " + result.getContent() + " status code is: " + result.getStatusCode());
        }
        // A null result or any status other than 200, such as 500 or 302, yields the synthesized
        // reply with status and errorCode 101 instead of an exception. Callers must inspect the
        // returned JSON to tell failure from success.
        if (result != null && result.getStatusCode() == 200) {
            return result.getContent();
        } else {
            if (Context.debugMode) {
                System.out.println("Error happend!");
            }
            Map<String, String> returnMap = new HashMap<String, String>();
            returnMap.put("status", "101");
            returnMap.put("merchantNo", merchantNo);
            returnMap.put("orderNo", orderNo);
            returnMap.put("amount", "");
            returnMap.put("productName", "");
            returnMap.put("trxNo", "");
            returnMap.put("orderStatus", "");
            returnMap.put("errorCode", "101");
            returnMap.put("errorText", "请求服务器失败");
            return objectMapper.writeValueAsString(returnMap);

        }
    }

    /**
     * Same scheme as Pay.generateHmac. RSA mode signs with the app key; otherwise the result is
     * the SHA-256 hex of the sign data followed by merchantSharedKey, 64 lowercase hex characters.
     */
    private String createHmac(Map<String, String> map) {
        String hmac;
        if (context.isHmacRsaMode()) {// rsa mode
            hmac = ApiRsaUtils.getInstance()
                    .createHmac(context.getRsaAppKeyAlias(), context.getRsaAppKeyPassword(), map);
        } else {
            String hmacData = ApiRsaUtils.getInstance().createHmacData(map);
            hmac = DigestUtils.sha256Hex(hmacData + context.getMerchantSharedKey());
        }
        return hmac;
    }

    /**
     * create the query map
     *
     * @param inmap the query infomation map
     * @return the query parmerters map
     * @throws BaseException
     */
    private Map<String, String> createQueryMap(Map<String, String> inmap) throws BaseException {
        Map<String, String> map = new HashMap<String, String>();

        // Blank means null, empty or whitespace only, so a value of two spaces falls back to the
        // Context merchant number. orderNo has no fallback and may be null.
        String merchantNo = inmap.get("p1_MerchantNo");
        if (StringUtils.isBlank(merchantNo)) {
            merchantNo = context.getMerchantNo();
        }
        String orderNo = inmap.get("p2_OrderNo");

        map.put(Pay.PARAM_MERCHANT_NO, merchantNo);
        map.put(Pay.PARAM_ORDER_NO, orderNo);
        return map;
    }
}
