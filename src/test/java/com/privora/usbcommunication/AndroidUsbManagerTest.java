/*
 * Checks AndroidUsbManager under Robolectric against StubUsbDevice. Each test plugs in stubs and
 * drives DeviceInit, SendMessage or Release, then inspects what the callback queued or what the
 * stub saw. Incoming data needs the order DeviceInit, then stub.send (which blocks until the
 * plug-in queues a read), then callback.message. Permission replies are faked by a broadcast
 * followed by idling the main looper. The error codes expected are 0 for denial, 2 for no IN
 * endpoint, 5 for no OUT endpoint and 7 for a failed transfer.
 */
package com.privora.usbcommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import usbdevice.StubUsbDevice;

@RunWith(RobolectricTestRunner.class)
public class AndroidUsbManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidUsbManager usb = AndroidUsbManager.Instance();
    private final Callback callback = new Callback();

    /**
     * Queues each callback so that a test can wait, at most five seconds, for the next message or
     * error.
     */
    static class Callback implements AndroidCallBackUnity {
        final BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
        final BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();

        public void GetMessage(DeviceConnect.MessageData o_message) {
            messages.add(o_message.GetData());
        }

        public void DeviceError(int errortype) {
            errors.add(errortype);
        }

        byte[] message() throws InterruptedException {
            // Packets arrive padded to 64 bytes, so only the first three are kept: {1, 2, 3}
            // arrives as 64 bytes and returns as {1, 2, 3}. If nothing arrives in time, poll gives
            // null and copyOf throws NullPointerException, failing the test.
            return Arrays.copyOf(messages.poll(5, TimeUnit.SECONDS), 3);
        }

        Integer error() throws InterruptedException {
            return errors.poll(5, TimeUnit.SECONDS);
        }
    }

    @Before
    public void init() {
        usb.Init(context);
    }

    private StubUsbDevice plugIn(String name, boolean permission) {
        return new StubUsbDevice(context, name, permission, StubUsbDevice.bulk(1, true), StubUsbDevice.bulk(2, false));
    }

    private void answerPermission(StubUsbDevice stub, boolean granted) {
        // Builds the permission reply the tests expect the plug-in to act on: the action is the
        // package name plus ".USB_PERMISSION", carrying the device and the grant flag.
        context.sendBroadcast(new Intent(context.getPackageName() + ".USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, stub.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Idling the main looper runs the receivers now, so the reply is handled before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsEveryAttachedDevice() {
        StubUsbDevice first = plugIn("/dev/bus/usb/001/002", true);
        StubUsbDevice second = plugIn("/dev/bus/usb/001/003", false);
        assertEquals(2, usb.GetUsbDevice().size());
        assertTrue(usb.GetUsbDevice().containsAll(Arrays.asList(first.device, second.device)));
    }

    @Test
    public void heldPermissionOpensDeviceAndPacketsArriveInOrder() throws Exception {
        StubUsbDevice stub = plugIn("/dev/bus/usb/001/002", true);
        usb.DeviceInit(stub.device, callback);
        // The returned request is the read that took this packet; the test expects it to be closed
        // once the packet is delivered.
        UsbRequest first = stub.send(new byte[] {1, 2, 3});
        stub.send(new byte[] {4, 5, 6});
        assertArrayEquals(new byte[] {1, 2, 3}, callback.message());
        assertTrue(StubUsbDevice.isClosed(first));
        assertArrayEquals(new byte[] {4, 5, 6}, callback.message());
    }

    @Test
    public void grantedPermissionOpensDevice() throws Exception {
        StubUsbDevice stub = plugIn("/dev/bus/usb/001/002", false);
        usb.DeviceInit(stub.device, callback);
        answerPermission(stub, true);
        stub.send(new byte[] {7, 8, 9});
        assertArrayEquals(new byte[] {7, 8, 9}, callback.message());
    }

    @Test
    public void reopeningDeviceClosesItsOldConnectionFirst() throws Exception {
        StubUsbDevice stub = plugIn("/dev/bus/usb/001/002", true);
        usb.DeviceInit(stub.device, callback);
        // Sending a packet first guarantees a read was queued, so readConnection names the
        // connection in use.
        stub.send(new byte[] {1});
        UsbDeviceConnection first = stub.readConnection();
        assertFalse(StubUsbDevice.isClosed(first));
        usb.DeviceInit(stub.device, new Callback());
        assertTrue(StubUsbDevice.isClosed(first));
    }

    @Test
    public void deniedPermissionGivesError0AndDropsDevice() throws Exception {
        StubUsbDevice stub = plugIn("/dev/bus/usb/001/002", false);
        usb.DeviceInit(stub.device, callback);
        answerPermission(stub, false);
        assertEquals(Integer.valueOf(0), callback.error());
        assertFalse(usb.SendMessage(stub.device, new byte[] {1}));
    }

    @Test
    public void permissionReplyReachesOnlyItsOwnDevice() throws Exception {
        StubUsbDevice first = plugIn("/dev/bus/usb/001/002", false);
        StubUsbDevice second = plugIn("/dev/bus/usb/001/003", false);
        usb.DeviceInit(first.device, callback);
        usb.DeviceInit(second.device, new Callback());
        // A denial for the first device must leave the second still open, so SendMessage on the
        // second returns true before its own reply.
        answerPermission(first, false);
        assertTrue(usb.SendMessage(second.device, new byte[] {1}));
        answerPermission(second, true);
        // send throws AssertionError unless a read is queued on the second device within five
        // seconds.
        second.send(new byte[] {7});
    }

    @Test
    public void deviceWithoutInEndpointGivesError2() throws Exception {
        // Only an OUT endpoint is given, so the device has nothing to read from.
        StubUsbDevice stub = new StubUsbDevice(context, "/dev/bus/usb/001/002", true, StubUsbDevice.bulk(2, false));
        usb.DeviceInit(stub.device, callback);
        assertEquals(Integer.valueOf(2), callback.error());
    }

    @Test
    public void sendToDeviceNeverOpenedReturnsFalse() {
        StubUsbDevice stub = plugIn("/dev/bus/usb/001/002", true);
        assertFalse(usb.SendMessage(stub.device, new byte[] {1}));
    }

    @Test
    public void sentBytesReachOutEndpointOnOpenedConnection() throws Exception {
        StubUsbDevice stub = plugIn("/dev/bus/usb/001/002", true);
        usb.DeviceInit(stub.device, callback);
        stub.send(new byte[] {1});
        // Waiting for this packet makes sure readConnection is set; received counts only bytes
        // written on that connection.
        callback.message();
        assertTrue(usb.SendMessage(stub.device, new byte[] {10, 20, 30}));
        assertArrayEquals(new byte[] {10, 20, 30}, stub.received(3));
        assertEquals(0, stub.strayed());
    }

    @Test
    public void deviceWithoutOutEndpointGivesError5AndTransfersNothing() throws Exception {
        StubUsbDevice stub = new StubUsbDevice(context, "/dev/bus/usb/001/002", true, StubUsbDevice.bulk(1, true));
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception escaping a background thread adds -1 to the error queue, which the isEmpty
        // check catches. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> callback.errors.add(-1));
        try {
            usb.DeviceInit(stub.device, callback);
            usb.SendMessage(stub.device, new byte[] {1, 2});
            assertEquals(Integer.valueOf(5), callback.error());
            // received waits up to a second and returns an empty array when nothing was written.
            assertEquals(0, stub.received(1).length);
            assertEquals(0, stub.strayed());
            assertTrue("the send thread went on after error 5", callback.errors.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void failedTransferGivesError7() throws Exception {
        StubUsbDevice stub = plugIn("/dev/bus/usb/001/002", true);
        usb.DeviceInit(stub.device, callback);
        // Unplugging the device from the shadow manager makes every later bulk transfer to it
        // return -1.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(stub.device);
        // SendMessage still returns true; the failure is expected only as error 7 through the
        // callback.
        assertTrue(usb.SendMessage(stub.device, new byte[] {1}));
        assertEquals(Integer.valueOf(7), callback.error());
    }

    @Test
    public void releaseClosesEveryOpenDevice() {
        StubUsbDevice first = plugIn("/dev/bus/usb/001/002", true);
        StubUsbDevice second = plugIn("/dev/bus/usb/001/003", true);
        usb.DeviceInit(first.device, callback);
        usb.DeviceInit(second.device, callback);
        usb.Release();
        assertFalse(usb.SendMessage(first.device, new byte[] {1}));
        assertFalse(usb.SendMessage(second.device, new byte[] {1}));
    }
}
