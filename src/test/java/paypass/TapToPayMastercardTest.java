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

    /** A Mastercard card: PAN 5413330089010434, CVM list "online PIN if the terminal supports it", ARQC. */
    private static byte[] card(byte[] command) {
        String c = HexUtil.encode(command);
        if (c.startsWith("00A404000E")) {
            return HexUtil.decode("6F23840E325041592E5359532E4444463031A511BF0C0E610C4F07A00000000410108701019000");
        }
        if (c.startsWith("00A4040007A0000000041010")) {
            return HexUtil.decode("6F208407A0000000041010A515500A4D415354455243415244870101" + "9F38039F3704" + "9000");
        }
        if (c.startsWith("80A8")) {
            return HexUtil.decode("770A82021980940408010100" + "9000");
        }
        if (c.startsWith("00B2010C")) {
            return HexUtil.decode("70" + "2E" + "5A085413330089010434" + "5F24032812315F340100"
                    + "8C0C9F02069F1A025F2A029F3704" + "8E0A00000000000000004203" + "9000");
        }
        if (c.startsWith("80AE80")) {
            return HexUtil.decode("77199F2701809F360200019F2608A1B2C3D4E5F607189F10020102" + "9000");
        }
        return HexUtil.decode("6D00");
    }

    @After
    public void detachCard() {
        NfcConnectorProvider.detach();
    }

    @Test
    public void tapAboveTheCvmLimitAsksOnlineWithPinAndTheHostApproves() throws Exception {
        SSValbenoSDK.init(RuntimeEnvironment.getApplication(),
                ValbenoSDKConfiguration.Builder.create().setLibSecretKey("key").setClientID("test").build());
        NfcConnectorProvider.attach(TapToPayMastercardTest::card);
        KernelConfigurationParams kernel = new KernelConfigurationParams();
        LinkedHashMap<Integer, Long> limits = new LinkedHashMap<>();
        limits.put(0, 10000L);
        kernel.setTerminalCVMLimit(limits);
        kernel.setTransactionCurrencyCode("458");
        kernel.setTerminalCountryCode("458");

        Map<String, byte[]> request = new HashMap<>();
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
                        return Utils.record(0x008A, "00".getBytes());
                    }

                    @Override
                    public Map<String, byte[]> mapRawOnlineRequest(byte[] requestData) {
                        Map<String, byte[]> map = new HashMap<>();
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

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(0, result[0]);
        assertEquals("02", HexUtil.encode(request.get("DF25")));
        assertEquals("02", HexUtil.encode(request.get("D01E")));
        assertEquals("000000012000", HexUtil.encode(request.get("9F02")));
        String icc = HexUtil.encode(request.get("00E0"));
        assertTrue(icc, icc.contains("9F2608A1B2C3D4E5F60718") && icc.contains("9F1502") && icc.contains("9F2103"));
        Map<String, byte[]> result2 = new HashMap<>();
        Utils.parseTLVStringMap(response[0], result2);
        assertEquals("E800", HexUtil.encode(result2.get("009B")));
    }
}
