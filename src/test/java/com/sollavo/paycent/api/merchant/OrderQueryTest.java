/*
 * Tests OrderQuery.doQuery twice: once against a gateway that cannot be reached, and once against
 * the local server from GatewayStub. Each reply is parsed as JSON through json(). The second test
 * first posts an order using the form that Pay.buildPayUrlPost writes, so the query has a recorded
 * order to find.
 */
package com.sollavo.paycent.api.merchant;

import static org.junit.Assert.assertEquals;

import com.sollavo.paycent.api.merchant.http.SimpleHttpParam;
import com.sollavo.paycent.api.merchant.http.SimpleHttpUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import stubs.GatewayStub;

public class OrderQueryTest {

    private static Map<?, ?> json(String text) throws Exception {
        return new ObjectMapper().readValue(text, Map.class);
    }

    private static Map<String, String> order(String orderNo) {
        Map<String, String> order = new HashMap<String, String>();
        order.put("p2_OrderNo", orderNo);
        return order;
    }

    @Test
    public void doQueryAnswers101WhenTheGatewayCannotBeReached() throws Exception {
        int port;
        // Binding port 0 takes a free port from the system, and closing the socket right away
        // leaves nothing listening there, so both URLs lead to a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Context context = new Context("M1", "key", "http://127.0.0.1:" + port + "/pay", "https://shop.test/return",
                "https://shop.test/notify", "http://127.0.0.1:" + port + "/query");
        // debugMode is static, so the finally block resets it to keep it from leaking into other
        // tests in the same JVM.
        Context.debugMode = true;
        try {
            Map<?, ?> reply = json(new OrderQuery(context).doQuery(order("O1")));
            // With no reply at all, the test expects status and errorCode 101, while the merchant
            // and order numbers are still echoed.
            assertEquals("101", reply.get("status"));
            assertEquals("101", reply.get("errorCode"));
            assertEquals("M1", reply.get("merchantNo"));
            assertEquals("O1", reply.get("orderNo"));
        } finally {
            Context.debugMode = false;
        }
    }

    @Test
    public void doQueryReturnsTheGatewaysReplyForAPostedForm() throws Exception {
        HttpServer gateway = GatewayStub.start(0);
        try {
            String base = "http://127.0.0.1:" + gateway.getAddress().getPort();
            Context context = new Context("M1", "key", base + "/pay", "https://shop.test/return",
                    "https://shop.test/notify", base + "/query");
            Map<String, String> order = order("O1");
            order.put("p3_Amount", "9.90");
            order.put("p5_ProductName", "Café latte");
            order.put("p6_Mp", "");
            order.put("pb_PayerLoginName", "");
            String form = new Pay(context).buildPayUrlPost(order);

            StringBuilder fields = new StringBuilder();
            // Pulls each name and single-quoted value from the form's inputs and URL-encodes the
            // values again. The product name is already encoded in the form as Caf%C3%A9+latte, so
            // it reaches the server encoded twice and comes out as Café latte after the server's
            // two decodings.
            Matcher field = Pattern.compile("name='(\\w+)'[^>]* value='([^']*)'").matcher(form);
            while (field.find()) {
                fields.append(fields.length() == 0 ? "" : "&").append(field.group(1))
                        .append('=').append(URLEncoder.encode(field.group(2), "UTF-8"));
            }
            SimpleHttpParam post = new SimpleHttpParam(base + "/pay");
            post.setMethod("POST");
            post.setHeaders(Collections.singletonMap("content-type", "application/x-www-form-urlencoded"));
            post.setPostData(fields.toString());
            // GatewayStub answers 200 once it finds orderNo in the form, and it records the order
            // as unpaid.
            assertEquals(200, SimpleHttpUtils.httpRequest(post).getStatusCode());

            Map<?, ?> known = json(new OrderQuery(context).doQuery(order));
            assertEquals("O1", known.get("orderNo"));
            assertEquals("9.90", known.get("amount"));
            assertEquals("Café latte", known.get("productName"));
            // O2 was never posted, so the server answers 404, which doQuery is expected to report
            // as status 101.
            assertEquals("101", json(new OrderQuery(context).doQuery(order("O2"))).get("status"));
        } finally {
            gateway.stop(0);
        }
    }
}
