/*
 * Callback that receives each incoming USB message and numbered device errors.
 */
package com.privora.usbcommunication;

public interface AndroidCallBackUnity {
    public void GetMessage(DeviceConnect.MessageData o_message);
    public void DeviceError(int errortype);
}
