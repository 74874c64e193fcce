/*
 * Exercises RSA signing. A Context is built either from settings with RSA mode on or from the
 * constructor taking keystore passwords and aliases, and Pay or ApiRsaUtils then signs with a
 * private key from a JKS keystore. The tests expect Base64 SHA1withRSA signatures over the sorted
 * name=value string, which they check against the matching certificate.
 */
package com.sollavo.paycent.api.merchant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sollavo.paycent.api.merchant.auth.ApiRsaUtils;
import com.sollavo.paycent.api.merchant.auth.BaseException;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class RsaModeTest {

    @Test
    public void generateHmacSignsWithTheAppKeyOfAContextFromAMap() throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        // "TRUE" is expected to switch RSA mode on, unlike the "yes" used in PayTest.
        settings.put(Context.PROP_RSA_MODE, "TRUE");
        settings.put(Context.PROP_KEYSTORE_FILE_PASSWORD, "storepass");
        settings.put(Context.PROP_APP_KEY_ALIAS, "merchant");
        settings.put(Context.PROP_APP_KEY_PASSWORD, "keypass");
        Map<String, String> map = new HashMap<String, String>();
        map.put("orderNo", "O1");
        map.put("merchantNo", "M1");

        String hmac = new Pay(new Context(settings, getClass().getResourceAsStream("/merchant.jks"))).generateHmac(map);

        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(getClass().getResourceAsStream("/merchant.jks"), "storepass".toCharArray());
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(keyStore.getCertificate("merchant"));
        signature.update("merchantNo=M1&orderNo=O1".getBytes(StandardCharsets.UTF_8));
        // The keys sort merchantNo before orderNo, so the signed text is merchantNo=M1&orderNo=O1.
        assertTrue(signature.verify(Base64.getDecoder().decode(hmac)));
    }

    @Test
    public void verifyHmacMapChecksTheServerCertificate() throws Exception {
        Context context = new Context("M1", "https://gw.test/pay", "https://shop.test/return", "https://shop.test/notify",
                "https://gw.test/query", "storepass", "gateway", "merchant", "keypass", getClass().getResourceAsStream("/gateway.jks"));
        ApiRsaUtils rsa = ApiRsaUtils.getInstance();
        Map<String, String> notification = new HashMap<String, String>();
        notification.put("orderNo", "O1");
        notification.put("amount", "9.90");
        notification.put("trxNo", "");
        // The hmac is computed before it is put in the map, so it covers only orderNo, amount and
        // trxNo.
        notification.put("hmac", rsa.createHmac("gateway", "keypass", notification));

        assertTrue(rsa.verifyHmacMap(context.getRsaServerAlias(), notification));
        notification.put("amount", "99.00");
        assertFalse(rsa.verifyHmacMap(context.getRsaServerAlias(), notification));
        notification.put("hmac", rsa.createHmac("gateway", "keypass", notification));
        notification.put("amount", "9.90");
        // Re-signing over 99.00 and then restoring 9.90 must fail as well, since verification
        // depends on the values present now.
        assertFalse(rsa.verifyHmacMap(context.getRsaServerAlias(), notification));
        // An alias missing from the keystore is expected to raise BaseException rather than return
        // false.
        assertThrows(BaseException.class, () -> rsa.verifyHmacMap("nobody", notification));
    }

    @Test
    public void signFromTwoThreadsUsesEachThreadsOwnKey() throws Exception {
        // The Context is built only for what its construction does, and the instance is not kept;
        // the threads then call the ApiRsaUtils instance directly.
        new Context("M1", "https://gw.test/pay", "https://shop.test/return", "https://shop.test/notify",
                "https://gw.test/query", "storepass", "gateway", "merchant", "keypass", getClass().getResourceAsStream("/merchant.jks"));
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // merchant.jks is expected to hold certificates for both aliases, merchant and gateway.
        keyStore.load(getClass().getResourceAsStream("/merchant.jks"), "storepass".toCharArray());
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
        for (String alias : new String[] {"merchant", "gateway"}) {
            results.add(pool.submit(() -> {
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initVerify(keyStore.getCertificate(alias));
                boolean allOwn = true;
                for (int i = 0; i < 200; i++) {
                    String hmac = ApiRsaUtils.getInstance().sign(alias, "keypass", "orderNo=O" + i);
                    // A Signature resets after verify, so each round can feed its string into the
                    // same verifier.
                    signature.update(("orderNo=O" + i).getBytes(StandardCharsets.UTF_8));
                    // &= keeps all 200 rounds running, and a single signature made with the other
                    // thread's key turns the result false.
                    allOwn &= signature.verify(Base64.getDecoder().decode(hmac));
                }
                return allOwn;
            }));
        }
        pool.shutdown();
        for (Future<Boolean> result : results) {
            // get waits for the thread and rethrows any exception it threw, wrapped in
            // ExecutionException.
            assertTrue(result.get());
        }
    }
}
