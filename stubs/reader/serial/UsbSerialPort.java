/*
 * Stand-in for the USB serial driver library that the reader code links against
 * (serial.UsbSerialPort); no registry serves that driver. A small CDC-ACM driver with the members
 * the reader code calls: it claims the device's data interface, sets the line coding with the
 * CDC SET_LINE_CODING request, writes with bulk OUT transfers and hands what the bulk IN endpoint
 * reads (through a UsbRequest) to a DataListener on its own thread.
 */
package serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialPort {

    public static final int WRITE_TIMEOUT = 2000;

    public final UsbDeviceConnection connection;
    public final UsbInterface dataInterface;
    public final UsbEndpoint inEndpoint;
    public final UsbEndpoint outEndpoint;

    public int baudRate = 9600;
    public int dataBits = 8;
    public int stopBits = 1;
    public int parity = 0;
    public int flowControl = 0;

    public volatile boolean open;
    public volatile DataListener dataListener;
    public Thread readThread;

    public UsbSerialPort(UsbDeviceConnection connection, UsbInterface dataInterface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.dataInterface = dataInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    /**
     * Opens the first interface of the device that has a bulk IN and a bulk OUT endpoint. Returns
     * null when there is no connection or no such interface, and throws when it cannot be claimed.
     */
    public static UsbSerialPort create(UsbDevice device, UsbDeviceConnection connection) throws IOException {
        if (device == null || connection == null) {
            return null;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                if (!connection.claimInterface(usbInterface, true)) {
                    throw new IOException("Could not claim the data interface of " + device.getDeviceName());
                }
                UsbSerialPort port = new UsbSerialPort(connection, usbInterface, in, out);
                port.open = true;
                return port;
            }
        }
        return null;
    }

    public boolean isOpen() {
        return open;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    /**
     * CDC-ACM has no flow control request: the value is kept only.
     */
    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
    }

    /**
     * Starts the read thread on the first listener.
     */
    public synchronized void setDataListener(DataListener listener) {
        this.dataListener = listener;
        if (readThread == null && open) {
            readThread = new Thread(this::readLoop, "UsbSerialPort-read");
            readThread.setDaemon(true);
            readThread.start();
        }
    }

    public void write(byte[] data) throws IOException {
        if (!open) {
            throw new IOException("Port is closed");
        }
        int offset = 0;
        while (offset < data.length) {
            int written = connection.bulkTransfer(outEndpoint, data, offset, data.length - offset, WRITE_TIMEOUT);
            if (written <= 0) {
                throw new IOException("Bulk write failed after " + offset + " of " + data.length + " bytes");
            }
            offset += written;
        }
    }

    public synchronized void close() {
        if (!open) {
            return;
        }
        open = false;
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        connection.releaseInterface(dataInterface);
        connection.close();
    }

    /**
     * SET_LINE_CODING: baud rate (4 bytes, little-endian), stop bits (0 = 1, 1 = 1.5, 2 = 2),
     * parity and data bits.
     */
    public final void setLineCoding() {
        if (!open) {
            return;
        }
        byte stopBitsCode = (byte) (stopBits == 2 ? 2 : 0);
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                stopBitsCode, (byte) parity, (byte) dataBits
        };
        connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, 0x20, 0, dataInterface.getId(), lineCoding, lineCoding.length, WRITE_TIMEOUT);
    }

    /**
     * Reads the bulk IN endpoint through a queued UsbRequest, one packet at a time.
     */
    public final void readLoop() {
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, inEndpoint)) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize() > 0 ? inEndpoint.getMaxPacketSize() : 64);
        try {
            while (open && !Thread.currentThread().isInterrupted()) {
                buffer.clear();
                if (!request.queue(buffer) || connection.requestWait() != request) {
                    break;
                }
                DataListener listener = dataListener;
                if (buffer.position() > 0 && listener != null) {
                    listener.onData(Arrays.copyOf(buffer.array(), buffer.position()));
                }
            }
        } finally {
            request.close();
        }
    }
}
