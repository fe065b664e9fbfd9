/*
 * Stand-in for a USB device (a device is not rebuilt), on Robolectric's own USB shadows. It plugs a
 * real UsbDevice with one interface into ShadowUsbManager; the two shadows below, named in
 * robolectric.properties, tell it which connection the plug-in reads on and what it writes.
 * Once ShadowUsbManager.removeUsbDevice unplugs it, every bulk transfer to it fails. Closed
 * connections and requests are recorded, since Robolectric keeps no such state.
 */
package usbdevice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;

public class StubUsbDevice {
    private static final Map<UsbEndpoint, StubUsbDevice> byEndpoint = new ConcurrentHashMap<>();
    private static final Set<Object> closed = ConcurrentHashMap.newKeySet();

    public final UsbDevice device;
    private final UsbManager usbManager;
    private final Semaphore readsQueued = new Semaphore(0);
    private volatile UsbDeviceConnection readConnection;
    private volatile UsbRequest readRequest;
    private volatile UsbEndpoint readEndpoint;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int strayed;

    /** Plugs in a device whose one interface holds the given endpoints. */
    public StubUsbDevice(Context context, String name, boolean permission, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(0, 0, name, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, name, 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        device = new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Stub", name, "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        for (UsbEndpoint endpoint : endpoints) {
            byEndpoint.put(endpoint, this);
        }
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
    }

    /** A bulk endpoint with 64-byte packets; IN carries data from the device to the plug-in. */
    public static UsbEndpoint bulk(int number, boolean in) {
        return new UsbEndpoint(number | (in ? UsbConstants.USB_DIR_IN : UsbConstants.USB_DIR_OUT),
                UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    }

    /** Sends a packet once the plug-in has a read queued, padded to the packet size it reads; gives that read. */
    public UsbRequest send(byte[] packet) throws InterruptedException {
        if (!readsQueued.tryAcquire(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the plug-in queued no read on " + device.getDeviceName());
        }
        UsbRequest request = readRequest;
        shadowOf(readConnection).writeIncomingData(Arrays.copyOf(packet, readEndpoint.getMaxPacketSize()));
        return request;
    }

    /** The connection the plug-in last queued a read on. */
    public UsbDeviceConnection readConnection() {
        return readConnection;
    }

    public static boolean isClosed(Object connectionOrRequest) {
        return closed.contains(connectionOrRequest);
    }

    /** What the plug-in wrote to an OUT endpoint on the connection it reads on; waits a second for count bytes. */
    public synchronized byte[] received(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received.toByteArray();
    }

    /** Bytes written to this device any other way: another connection or an IN endpoint. */
    public synchronized int strayed() {
        return strayed;
    }

    private synchronized void wrote(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] bytes, int length) {
        if (connection == readConnection && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.write(bytes, 0, length);
        } else {
            strayed += length;
        }
        notifyAll();
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        @RealObject private UsbRequest realRequest;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            boolean initialized = super.initialize(connection, endpoint);
            StubUsbDevice stub = byEndpoint.get(endpoint);
            if (stub != null) {
                stub.readConnection = connection;
                stub.readEndpoint = endpoint;
                stub.readRequest = realRequest;
                stub.readsQueued.release();
            }
            return initialized;
        }

        @Implementation
        protected void close() {
            closed.add(realRequest);
            super.close();
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject private UsbDeviceConnection realConnection;

        /**
         * The timeout is ignored and the stub never transfers part of a buffer: it returns length,
         * or -1 once the device is unplugged. Android's bulkTransfer may wait up to timeout and
         * returns the count actually transferred.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            StubUsbDevice stub = byEndpoint.get(endpoint);
            if (stub == null) {
                return length;
            }
            if (!stub.usbManager.getDeviceList().containsKey(stub.device.getDeviceName())) {
                return -1;
            }
            stub.wrote(realConnection, endpoint, buffer, length);
            return length;
        }

        /**
         * This only records the close and does not call the shadow's close. Android's close
         * releases the connection's resources.
         */
        @Implementation
        protected void close() {
            closed.add(realConnection);
        }
    }
}
