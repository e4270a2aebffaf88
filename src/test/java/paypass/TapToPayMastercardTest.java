/*
 * Runs one contactless payment end to end through the SDK against a simulated card and checks what
 * the app receives. The kernel sets a limit of 10000 under key 0 and the amount is 12000, above
 * it. The SDK calls back for online authorisation with the card data and then reports the outcome.
 * The test collects the request data and the result from those callbacks, then checks the tags.
 */
package paypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.emv.util.HexUtil;
import my.com.elnefen.ssfasstapsdk.SSValbenoSDK;
import my.com.elnefen.ssfasstapsdk.ValbenoSDKConfiguration;
import my.com.elnefen.ssfasstapsdk.common.Utils;
import my.com.elnefen.ssfasstapsdk.transaction.KernelConfigurationParams;
import my.com.elnefen.ssfasstapsdk.transaction.Transaction;
import my.com.elnefen.ssfasstapsdk.transaction.TransactionalParams;
import nfc.NfcConnectorProvider;
import app.reader.nfc.TapToPayEngineTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A Mastercard tap: the SDK selects the Mastercard kernel, PaypassHandler runs it on the card
 * with the reader profile rebuilt from the terminal data, and its online request reaches the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TapToPayMastercardTest {

    /**
     * The card is detached after each test so the next test does not see it.
     */
    @After
    public void detachCard() {
        NfcConnectorProvider.detach();
    }

    @Test
    public void tapAboveTheCvmLimitAsksOnlineWithPinAndTheHostApproves() throws Exception {
        SSValbenoSDK.init(RuntimeEnvironment.getApplication(),
                ValbenoSDKConfiguration.Builder.create().setLibSecretKey("key").setClientID("test").build());
        // The simulated card is supplied as a method reference, so the connector builds it on
        // demand.
        NfcConnectorProvider.attach(TapToPayEngineTest::card);
        KernelConfigurationParams kernel = new KernelConfigurationParams();
        LinkedHashMap<Integer, Long> limits = new LinkedHashMap<>();
        limits.put(0, 10000L);
        kernel.setTerminalCVMLimit(limits);
        kernel.setTransactionCurrencyCode("458");
        kernel.setTerminalCountryCode("458");

        Map<String, byte[]> request = new HashMap<>();
        // The result arrives through a callback, so the test waits on this latch. The one-element
        // arrays carry values out of the anonymous class, whose captured locals must be
        // effectively final.
        CountDownLatch done = new CountDownLatch(1);
        int[] result = {-1};
        byte[][] response = {null};
        SSValbenoSDK.getInstance().getTransaction().startTransaction(null,
                TransactionalParams.Builder.create().setAmount("12000").setKernelConfig(kernel).build(),
                new Transaction.TransactionEvents() {
                    @Override
                    public void onCardEvent(int eventId) {
                    }

                    @Override
                    public byte[] onTransactionRequestOnlineAuthentication(byte[] ksn, Map<String, byte[]> cardDataList) {
                        request.putAll(cardDataList);
                        // The host reply is a TLV record with tag 008A holding the ASCII bytes of
                        // "00"; the test then expects result code 0.
                        return Utils.record(0x008A, "00".getBytes());
                    }

                    @Override
                    public Map<String, byte[]> mapRawOnlineRequest(byte[] requestData) {
                        Map<String, byte[]> map = new HashMap<>();
                        // The raw request bytes are parsed into a map keyed by tag, as the
                        // assertions read it.
                        Utils.parseTLVStringMap(requestData, map);
                        return map;
                    }

                    @Override
                    public void onTransactionUIEvent(int eventId) {
                    }

                    @Override
                    public void onTransactionResult(int resultCode, byte[] responseData) {
                        result[0] = resultCode;
                        response[0] = responseData;
                        done.countDown();
                    }
                });

        // The test fails after ten seconds instead of hanging when no result is reported.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(0, result[0]);
        assertEquals("02", HexUtil.encode(request.get("DF25")));
        assertEquals("02", HexUtil.encode(request.get("D01E")));
        // The amount "12000" appears as twelve digits, zero-padded on the left: 000000012000.
        assertEquals("000000012000", HexUtil.encode(request.get("9F02")));
        String icc = HexUtil.encode(request.get("00E0"));
        // Each expected fragment is a tag followed by its length byte: 9F26 with 08 and eight
        // value bytes, 9F15 with 02 and 9F21 with 03. The encoded block is the failure message.
        assertTrue(icc, icc.contains("9F2608A1B2C3D4E5F60718") && icc.contains("9F1502") && icc.contains("9F2103"));
        Map<String, byte[]> result2 = new HashMap<>();
        Utils.parseTLVStringMap(response[0], result2);
        assertEquals("E800", HexUtil.encode(result2.get("009B")));
    }
}
