/*
 * Checks the HTML that Pay writes for an order. buildPayUrlPost gives a self-submitting POST form
 * whose signatures are SHA-256 hex over a signing string with the shared key appended.
 * buildPayWebPage gives a div of values that also carries the gateway endpoints from the settings.
 */
package com.sollavo.paycent.api.merchant;

import static org.apache.commons.codec.digest.DigestUtils.sha256Hex;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PayTest {

    private static final String KEY = "shared-key";

    @Test
    public void buildPayUrlPostSignsTheOrderWithTheSharedKey() throws Exception {
        Context context = new Context("M1", KEY, "https://gw.test/pay", "https://shop.test/return",
                "https://shop.test/notify", "https://gw.test/query");
        Map<String, String> order = new HashMap<String, String>();
        // The blank merchant number in the order is expected to give way to M1 from the context,
        // as the merchantNo check below shows.
        order.put("p1_MerchantNo", " ");
        order.put("p2_OrderNo", "O1");
        order.put("p3_Amount", "9.90");
        order.put("p5_ProductName", "Café latte");
        order.put("p6_Mp", "");
        order.put("p9_FrpCode", "CARD");
        order.put("pb_PayerLoginName", "ann");
        // Holds an apostrophe and a less-than sign, to see both HTML-escaped inside the
        // single-quoted value attribute.
        order.put("pd_Country", "O'Neil<");

        String html = new Pay(context).buildPayUrlPost(order);

        // The signing string lists the non-empty fields sorted by name, without their p3_-style
        // prefixes: amount, frpCode, merchantNo, notifyUrl, orderNo, payerLoginName, productName,
        // returnUrl. The empty mp and the country are left out, the product name is not encoded,
        // and the key follows with no separator.
        String hmac = sha256Hex("amount=9.90&frpCode=CARD&merchantNo=M1&notifyUrl=https://shop.test/notify"
                + "&orderNo=O1&payerLoginName=ann&productName=Café latte&returnUrl=https://shop.test/return" + KEY);
        assertTrue(html.startsWith("<form name='toPay' action='https://gw.test/pay' method='POST'>"));
        assertTrue(html.contains("name='merchantNo' value='M1'"));
        assertTrue(html.contains("name='country' value='O&#39;Neil&lt;'"));
        // In the form itself the values are URL-encoded, unlike in the signing string.
        assertTrue(html.contains("name='productName' value='Caf%C3%A9+latte'"));
        assertTrue(html.contains("name='returnUrl' value='https%3A%2F%2Fshop.test%2Freturn'"));
        assertTrue(html.contains("name='hmac' value='" + hmac + "'"));
        assertTrue(html.contains("id='executePaymentHmac' value='" + hmac + "'"));
        // initPaymentHmac covers only frpCode and merchantNo, and inqueryPaymentHmac covers only
        // merchantNo and orderNo, each with the key appended.
        assertTrue(html.contains("id='initPaymentHmac' value='" + sha256Hex("frpCode=CARD&merchantNo=M1" + KEY) + "'"));
        assertTrue(html.contains("id='inqueryPaymentHmac' value='" + sha256Hex("merchantNo=M1&orderNo=O1" + KEY) + "'"));
        assertTrue(html.endsWith("</form><script>document.forms['toPay'].submit();</script>"));
    }

    @Test
    public void buildPayWebPageEscapesValuesAndAddsTheEndpoints() throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put(Context.PROP_MERCHANT_NO, "M1");
        settings.put(Context.PROP_MERCHANT_SHAREDKEY, KEY);
        settings.put(Context.PROP_RSA_MODE, "yes");
        settings.put(Context.PROP_ORDER_QUERY_URL, "https://gw.test/query");
        settings.put(Context.PROP_RESOURCE_PATH, "https://gw.test/res");
        settings.put(Context.PROP_INIT_PAY_URL, "https://gw.test/init");
        settings.put(Context.PROP_EXECUTE_URL, "https://gw.test/execute");
        Map<String, String> order = new HashMap<String, String>();
        order.put("p2_OrderNo", "O1");
        order.put("p5_ProductName", "Tom's <b>tea</b>");

        String html = new Pay(new Context(settings, null)).buildPayWebPage(order);

        assertTrue(html.startsWith("<div>") && html.endsWith("</div>"));
        // The quote and the angle brackets in the product name become entities, so they cannot
        // close the value attribute or open a tag.
        assertTrue(html.contains("id='productName' value='Tom&#39;s &lt;b&gt;tea&lt;/b&gt;'"));
        // "yes" is no RSA mode: the signatures are made with the shared key.
        assertTrue(html.contains("id='inqueryPaymentHmac' value='" + sha256Hex("merchantNo=M1&orderNo=O1" + KEY) + "'"));
        assertTrue(html.contains("id='resourcePath' value='https://gw.test/res'"));
        assertTrue(html.contains("id='initPayUrl' value='https://gw.test/init'"));
        assertTrue(html.contains("id='executePayUrl' value='https://gw.test/execute'"));
        assertTrue(html.contains("id='orderQueryUrl' value='https://gw.test/query'"));
    }
}
