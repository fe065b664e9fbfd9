/*
 * Keeps one shared map from each UsbDevice to its DeviceConnect and routes setup, sends and
 * shutdown through it. Init must run first, since it stores the Context and UsbManager and creates
 * the map that the other methods use. DeviceInit replaces any connection a device already has,
 * SendMessage looks the connection up, and Release closes them all. Each DeviceConnect removes
 * itself from the map through RemoveDevice when it closes.
 */
package com.privora.usbcommunication;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AndroidUsbManager {

    private String Tag = "AndroidUsbManager";
    private static AndroidUsbManager instance;

    private UsbManager usbManager;
    private Context context;
    private Map<UsbDevice, DeviceConnect> _map;




    private boolean hasPermission = false;
    private int vendorId;
    private int productId;
    private UsbDevice targetDevice;


    public AndroidUsbManager() {

    }

    /**
     * Lazily creates the shared instance. DeviceConnect.Close calls RemoveDevice on it, so
     * connections are tracked in the map of whichever instance this returns.
     */
    public static AndroidUsbManager Instance() {
        if (instance == null) {
            instance = new AndroidUsbManager();
        }

        return instance;
    }

    private String ACTION_USB_PERMISSION = "";

    public void Init(Context a_context) {
        this.context = a_context;
        // The package name plus a suffix, the same string DeviceConnect builds for its permission
        // broadcast.
        ACTION_USB_PERMISSION = context.getPackageName() + ".USB_PERMISSION";
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        _map = new HashMap<>();
    }

    //List Android Device
    public List<UsbDevice> GetUsbDevice() {
        List<UsbDevice> alldevice = new ArrayList<>();
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceMap.values().iterator();

        while (iterator.hasNext()) {
            UsbDevice nowDevice = iterator.next();
            alldevice.add(nowDevice);
        }


        return alldevice;

    }

    //Init target Usb Device
    public void DeviceInit(UsbDevice device, AndroidCallBackUnity callBack) {
        // A device that is already mapped is closed first, so at most one DeviceConnect per device
        // stays in the map. Constructing the new one starts the permission request right away.
        if (_map.containsKey(device) && _map.get(device) != null) {
            _map.get(device).Close();
            _map.remove(device);
        }
        DeviceConnect deviceConnect = new DeviceConnect(device, context, callBack);
        _map.put(device, deviceConnect);
    }

    //Send Message
    public boolean SendMessage(UsbDevice device, byte[] o_data) {
        // Returns true once the data is handed to the connection, which sends on its own thread.
        // Send failures arrive later through the callback, not through this result.
        if (_map.containsKey(device) && _map.get(device) != null) {
            _map.get(device).SendMessage(o_data);
            return true;
        } else {
            return false;
        }

    }

    public void RemoveDevice(UsbDevice device) {
        if (_map.containsKey(device)) {
            _map.remove(device);
        }
    }

    /**
     * Closes every connection; the loop walks a copy of the map's values, since each Close calls
     * RemoveDevice on the map.
     */
    public void Release()
    {
        Collection<DeviceConnect> allconnect=new ArrayList<>(_map.values());

        Iterator<DeviceConnect> iterator = allconnect.iterator();

        while (iterator.hasNext()) {
            DeviceConnect connect= iterator.next();
            if(connect!=null)
            {
                connect.Close();
            }

        }
    }


}
