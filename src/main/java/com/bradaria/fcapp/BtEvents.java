/*
 * Declares seven no-argument void callbacks that an implementing class must supply; the interface
 * holds no behaviour.
 */
package com.bradaria.fcapp;

public interface BtEvents {
    public void getVersion();
    public void turnOnBT();
    public void deviceConnectedScreenUpdate();
    public void dataReceived();
    public void disconnectFromDevice();
    public void getBattVoltage();
    public void getBuzzerState();
}
