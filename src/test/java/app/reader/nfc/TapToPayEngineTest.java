package app.reader.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reader.MobileReaderEngine;
import app.reader.callback.DeviceCallback;
import app.session.RequestConfig;
import cardreader.BaseDeviceManager;
import common.emv.util.HexUtil;
import engine.EngineHolder;
import model.ListItem;
import my.com.elnefen.ssfasstapsdk.common.Utils;
import nfc.NfcConnectorProvider;
import payment.CardType;
import payment.ConfigurationMode;
import valbeno.wrapper.SdkManager;
import valbeno.wrapper.WrapperSdkConfig;

/**
 * Tap to pay through the reader engine: the phone's NFC reader (NfcCardReader, registered by the
 * SDK manager) starts the SDK's transaction with the amount, a Mastercard card tapped through
 * nfc.NfcConnectorProvider is read by the kernel chosen by its AID, the card data reaches the app
 * as the factory's kernel data, and the host's answer written back to the engine finishes the tap.
 */
@RunWith(RobolectricTestRunner.class)
public class TapToPayEngineTest {

    /** A Mastercard card: PAN 5413330089010434, CVM list "online PIN if the terminal supports it", ARQC. */
    public static byte[] card(byte[] command) {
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
    public void tearDown() {
        NfcConnectorProvider.detach();
    }

    @Test
    public void tapReadsTheCardWithTheKernelOfItsAidAndFinishesWithTheHostAnswer() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        EngineHolder.initialized = true;
        RequestConfig config = new RequestConfig();
        config.context = context;
        config.configurationMode = ConfigurationMode.ConfigurationDefault;
        BaseDeviceManager.config = config;
        BaseDeviceManager.instance = null;
        MobileReaderEngine.readersByKey.clear();
        BaseDeviceManager.getInstance(config);
        SdkManager.initialize(context, WrapperSdkConfig.SdkConfigBuilder.create().setLibSecretKey("key").build());
        MobileReaderEngine.getInstance3().registerReaderTypes(SdkManager.getInstance().getPairSupplier());

        AtomicReference<Object> kernelData = new AtomicReference<>();
        AtomicReference<Object> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // the app's side: the card data goes to the host, whose answer is written to the reader
        BaseDeviceManager.getInstance().setHandler((DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRetry")) {
                        kernelData.set(BaseDeviceManager.getFactory().getKernelData());
                        BaseDeviceManager.getInstance().writeBytes(Utils.record(0x008A, "00".getBytes()));
                    }
                    return null;
                }));
        BaseDeviceManager.getInstance().setCallback((BaseDeviceManager.DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BaseDeviceManager.DeviceCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPaymentResult")) {
                        result.set(args[0]);
                        done.countDown();
                    }
                    return null;
                }));
        NfcConnectorProvider.attach(TapToPayEngineTest::card);

        Activity paymentScreen = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(BaseDeviceManager.getInstance().checkService(paymentScreen, "12000"));

        assertTrue(done.await(10, TimeUnit.SECONDS));
        ListItem card = (ListItem) kernelData.get();
        // the card's cryptogram, from the Mastercard kernel that its AID A0000000041010 chose (scheme DF25 02)
        assertTrue(card.getUrl(), card.getUrl().toUpperCase().contains("9F2608A1B2C3D4E5F60718"));
        assertEquals(CardType.CardTypeMaster, BaseDeviceManager.getFactory().getCardType());
        ListItem answer = (ListItem) result.get();
        assertTrue(answer.isVisible()); // approved
        assertEquals("E800", answer.getLink().toUpperCase());
    }
}
