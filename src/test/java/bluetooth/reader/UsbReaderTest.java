/*
 * Opens a USB serial reader under Robolectric and reads its device info over the shadowed line.
 * Two devices are attached, and the engine's only registered reader carries the vendor id to look
 * for, so open must pick the second. connect reports readiness through onDeviceReady. A
 * CardReaderStandIn then reads what the app writes to the connection and feeds its replies back as
 * incoming data, and sendAndReceive returns one reply frame cut by the frame parser.
 */
package bluetooth.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import standin.CardReaderStandIn;

/**
 * The USB reader: pick it by vendor id among the attached devices, open its serial port and read
 * its device info, with the reader stand-in on the other end of the USB line.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbReaderTest {

    /**
     * Vendor id of the reader device, also given to ReaderSetup.usbVendorId so the engine's reader
     * asks for it.
     */
    static final int READER_VENDOR = 0x1D5F;

    CardReaderStandIn reader;

    /**
     * A device with one configuration and one CDC data interface, holding a bulk IN endpoint
     * (0x81) and a bulk OUT endpoint (0x02, 64-byte packets), built with a serial reader that
     * answers SN1.
     */
    static UsbDevice serialDevice(String name, int vendorId) {
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                // IN packets of one byte: Robolectric's UsbRequest completes only when its buffer is full
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        return new UsbDevice.Builder(name, vendorId, 0x0001, 0, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    @After
    public void tearDown() {
        if (reader != null) {
            reader.stop();
        }
        // Closing the manager and dropping the singleton lets the next test build a fresh manager
        // with its own callbacks.
        UsbHandlerManager.getInstance().close();
        UsbHandlerManager.instance = null;
    }

    @Test
    public void opensTheReaderByVendorIdAndReadsDeviceInfo() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ReaderSetup.configure(context, null);
        ReaderSetup.usbVendorId(READER_VENDOR);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Attached first with another vendor id, so a pick of the first device would fail the
        // vendor check below.
        shadowOf(usbManager).addOrUpdateUsbDevice(serialDevice("/dev/bus/usb/001/002", 0x0BDA), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(serialDevice("/dev/bus/usb/001/003", READER_VENDOR), true);

        CountDownLatch ready = new CountDownLatch(1);
        UsbHandlerManager usb = UsbHandlerManager.getInstance();
        usb.setCallback(new UsbHandlerManager.UsbHandlerListener() {
            public void onDeviceReady(UsbHandlerManager instance, UsbDevice device) {
                ready.countDown();
            }

            public boolean onDataCheck(UsbHandlerManager instance, byte[] data, boolean neverRemove) {
                // Only frames whose second byte, the command byte in this frame layout, is zero
                // count as data.
                return data[1] == 0; // replies, not events
            }

            public void onError(UsbHandlerManager instance, String message) { }

            public void onDisconnected(UsbHandlerManager instance) { }
        });
        // Same frame layout as the command frames: 5-byte header starting with 0x3e, length at
        // offset 3, 1 tail byte.
        usb.setDataCallback(FrameParserBuilder.create().setHeader(5, (byte) 0x3e).setTailerLength(1).setLengthOffset(3).build());

        usb.open();
        assertEquals(READER_VENDOR, usb.getUsbDevice().getVendorId());
        usb.connect(usb.getUsbDevice());
        assertTrue(ready.await(5, TimeUnit.SECONDS));

        final ShadowUsbDeviceConnection line = shadowOf(UsbHandlerManager.getConnection());
        OutputStream toApp = new OutputStream() {
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                line.writeIncomingData(Arrays.copyOfRange(b, off, off + len));
            }
        };
        reader = new CardReaderStandIn(line.getOutgoingDataStream(), toApp, false)
                .deviceInfo("00112233445566778899AABBCCDDEEFF", "LOADER", "PINPAD", "SS_PINPAD_APP", "2.1.0.7", "1.2.0.0", 77L);
        reader.start();

        // Command 0x36 with the single data byte 0x09, waiting up to 3000 ms for the reply.
        byte[] reply = usb.sendAndReceive(ReaderCommand.create((byte) 0x36).setSingleData((byte) 0x09).toBytes(), 3000);

        assertNotNull(reply);
        // Strips the 5-byte header and the 1 tail byte so parseFull gets only the reply's data.
        DeviceInfo info = DeviceInfo.parseFull(Arrays.copyOfRange(reply, 5, reply.length - 1));
        assertEquals("1.2.0.0", info.getAppVersion());
        assertEquals("77", info.getSerialNumber());
    }
}
