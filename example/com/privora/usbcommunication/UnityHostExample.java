/*
 * Runs the plug-in end to end as a host would. It lists the attached devices, then opens a stubbed
 * device and prints two packets the stub sends. Finally it writes four bytes back, prints what the
 * stub received, and releases everything.
 */
package com.privora.usbcommunication;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import usbdevice.StubUsbDevice;

/** Does what a Unity scene does with the plug-in: Robolectric is Android, stubs/ the USB device. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Context activity = RuntimeEnvironment.getApplication();
        // Permission is already held, so DeviceInit needs no permission reply. Endpoint 1 is bulk
        // IN and endpoint 2 is bulk OUT, both with 64-byte packets.
        StubUsbDevice stub = new StubUsbDevice(activity, "/dev/bus/usb/001/002", true,
                StubUsbDevice.bulk(1, true), StubUsbDevice.bulk(2, false));

        AndroidUsbManager usb = AndroidUsbManager.Instance();
        usb.Init(activity);
        for (UsbDevice device : usb.GetUsbDevice()) {
            System.out.println("listed: " + device.getDeviceName() + " vendor " + device.getVendorId()
                    + " product " + device.getProductId());
        }

        CountDownLatch printed = new CountDownLatch(2);
        usb.DeviceInit(stub.device, new AndroidCallBackUnity() {
            public void GetMessage(DeviceConnect.MessageData o_message) {
                byte[] data = o_message.GetData();
                System.out.println("message (" + data.length + " bytes): "
                        + new String(data, StandardCharsets.US_ASCII).trim());
                printed.countDown();
            }

            public void DeviceError(int errortype) {
                System.out.println("device error " + errortype);
            }
        });
        // send blocks for up to five seconds until the plug-in has queued a read, and otherwise
        // throws AssertionError.
        stub.send("first packet".getBytes(StandardCharsets.US_ASCII));
        stub.send("second packet".getBytes(StandardCharsets.US_ASCII));
        printed.await(5, TimeUnit.SECONDS);

        byte[] bytes = {0x01, 0x02, 0x03, 0x04};
        System.out.println("SendMessage: " + usb.SendMessage(stub.device, bytes));
        // received waits up to a second for four bytes on the plug-in's read connection and
        // returns whatever arrived.
        System.out.println("device got: " + Arrays.toString(stub.received(bytes.length)));
        usb.Release();
    }
}
