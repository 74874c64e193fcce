import com.sollavo.paycent.api.merchant.Context;
import com.sollavo.paycent.api.merchant.OrderQuery;
import com.sollavo.paycent.api.merchant.Pay;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * How a merchant's application calls the library: a Context from example/merchant.properties,
 * then the payment form of an order, or the query of an order.
 *
 * Usage: PayExample pay ORDER_NO AMOUNT PRODUCT_NAME  (writes the form to standard output)
 *        PayExample query ORDER_NO                    (prints the gateway's reply)
 */
public class PayExample {

    /**
     * @param args pay or query, then the order
     * @throws Exception when the properties can't be read or the library fails
     */
    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream("example/merchant.properties"), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        Map<String, String> settings = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            settings.put(name, properties.getProperty(name));
        }
        Context context = new Context(settings, null);

        Map<String, String> order = new HashMap<String, String>();
        order.put("p2_OrderNo", args[1]);
        if ("pay".equals(args[0])) {
            order.put("p3_Amount", args[2]);
            order.put("p5_ProductName", args[3]);
            order.put("p6_Mp", "");
            order.put("pb_PayerLoginName", "");
            System.out.println(new Pay(context).buildPayUrlPost(order));
        } else {
            System.out.println(new OrderQuery(context).doQuery(order));
        }
    }
}
