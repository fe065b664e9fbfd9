/*
 * Drives one USB device: it gets permission, opens the device, claims an interface and finds its
 * IN and OUT endpoints. It then reads on a background thread and passes each packet to the
 * callback. GetPermission either starts init at once when permission is held or registers a
 * receiver and waits for the broadcast reply. Each send runs on its own new thread, and errors
 * reach DeviceError as numbers. Close stops the read loop, closes the connection, unregisters the
 * receiver and drops the device from the AndroidUsbManager map.
 */
package com.privora.usbcommunication;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class DeviceConnect {
    private String Tag = "AndroidUsbManager";
    public UsbDevice targetDevice;
    private UsbEndpoint outendpoint;
    private UsbEndpoint inendpoint;
    private UsbManager usbManager;
    private Context context;
    private AndroidCallBackUnity callback;
    private String ACTION_USB_PERMISSION = "";
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;

    /**
     * Construction runs the permission step immediately. When permission is already held, reads
     * can start before the constructor returns, so the callback must be usable by then.
     */
    public DeviceConnect(UsbDevice device, Context a_context, AndroidCallBackUnity callBack) {
        this.context = a_context;
        this.callback = callBack;
        targetDevice = device;
        ACTION_USB_PERMISSION = context.getPackageName() + ".USB_PERMISSION";
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Init();
    }


    private void Init() {
        GetPermission();
    }

    private void GetPermission() {
        // A null device gets no request and no init, so the endpoints and connection stay null.
        if (targetDevice == null) {

            return;
        }
        if (!usbManager.hasPermission(targetDevice)) {

            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(mUsbPermissionReceiver, filter);
            // The reply broadcast carries the device and the granted flag that the receiver
            // checks. Request code 0 is the same for every device.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),
                    0);
            usbManager.requestPermission(targetDevice, pi);

        } else {
            usbDeviceInit();
        }
    }

    private BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every DeviceConnect sees each reply, so a reply for another device is skipped; this
            // instance unregisters on the reply for its own device.
            if (!targetDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                return;
            }
            context.unregisterReceiver(this);
            // A denial reports error 0 and closes, which also drops this device from the manager's
            // map.
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    usbDeviceInit();
                } else {
                    callback.DeviceError(0);
                    Close();
                }
            }
        }
    };

    private void usbDeviceInit() {
        // the last interface of the device is used
        int interfaceCount = targetDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            usbInterface = targetDevice.getInterface(i);

        }
        // With zero interfaces usbInterface stays null, nothing is opened, and StartRecive reports
        // error 2.
        if (usbInterface != null) {
            connection = usbManager.openDevice(targetDevice);
            // Claiming with force set to true detaches any kernel driver. If the claim fails, the
            // endpoints stay unset, so StartRecive reports error 2.
            if (connection != null && connection.claimInterface(usbInterface, true)) {
                //设备(一个接口)的所有端点
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outendpoint = endpoint;//获取输出端点

                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        inendpoint = endpoint;//获取输入端点
                    }
                }
            } else if (connection != null) {
                connection.close();
            }
        }
        StartRecive();
    }

    /**
     * Loops until Close clears received. Each pass blocks inside GetMessage, so a stop is only
     * seen after the current read returns.
     */
    Thread thread=new Thread(new Runnable() {
        @Override
        public void run() {
            while (received)
            {
                // A null from GetMessage is still wrapped and passed on, so the callback can get a
                // MessageData whose data is null.
                MessageData data = new MessageData(GetMessage());
                callback.GetMessage(data);
            }
        }
    });

    public byte[] GetMessage() {

        // One request reads at most one max-size packet. With a 64-byte max packet, a 10-byte
        // transfer still returns the whole 64-byte array, with the rest zero.
        int inMax = inendpoint.getMaxPacketSize();
        ByteBuffer byteBuffer = ByteBuffer.allocate(inMax);

        UsbRequest usbRequest = new UsbRequest();
        usbRequest.initialize(connection, inendpoint);
        usbRequest.queue(byteBuffer, inMax);
        // requestWait returns whichever queued request on the connection completes. Only a match
        // returns the buffer, and a null result closes the device.
        UsbRequest waitRequest = connection.requestWait();
        usbRequest.close();
        if (waitRequest == usbRequest) {
           return byteBuffer.array();
        }
        else if(waitRequest==null)
        {
            Close();
        }

        return null;
    }

    private boolean received;

    public void StartRecive()
    {

        // Error 2 means there is no IN endpoint or no open connection, so the read thread is not
        // started.
        if(inendpoint==null||connection==null)
        {
            callback.DeviceError(2);
        }
        else
        {
            received=true;
            thread.start();
        }


    }


    public class MessageData{
        public byte[] data;
        public MessageData(byte[] _data)
        {
            data=_data;
        }

        public byte[] GetData()
        {
            return data;
        }
    }

    public void Close()
    {
        received=false;

        if(connection!=null)
        {
            connection.close();
        }
        try {
            // A permission reply that comes after Close must not reach this instance.
            context.unregisterReceiver(mUsbPermissionReceiver);
        } catch (IllegalArgumentException e) {
            // not registered: permission was held, or its reply has come
        }

        // Permission denial, a null wait result and Release all come through here, so each of them
        // drops the device from the manager's map.
        AndroidUsbManager.Instance().RemoveDevice(targetDevice);

    }

    private static  int TIMEOUT=0;

    public void SendMessage(byte[] o_data)
    {
        // Each send gets its own thread, so this returns at once, and concurrent sends run in no
        // set order.
        Thread nowthread=new Thread(new Runnable() {
            @Override
            public void run() {
                // Error 5: no OUT endpoint or connection, so nothing is sent.
                if(outendpoint==null||connection==null)
                {
                    callback.DeviceError(5);
                    return;
                }

                // Sends to the OUT endpoint over the connection opened during init.
                // TIMEOUT 0 lets the bulk transfer wait without a limit; a negative result is
                // reported as error 7.
                int ret = connection.bulkTransfer(outendpoint, o_data, o_data.length, TIMEOUT);
                if (ret < 0) {
                    callback.DeviceError(7);

                }
            }
        });
        nowthread.start();
    }


}
