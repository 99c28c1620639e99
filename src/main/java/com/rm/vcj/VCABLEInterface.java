package com.rm.vcj;

/**
 * Callbacks from the BLE classes to the web app
 */
public interface VCABLEInterface {
    /**
     * Devices are identified by address; rssi is passed on as a plain integer.
     */
    void deviceAdded(final String deviceAddress, final String scannedString, final int rssi);

    void deviceRemoved(final String deviceAddress, final String scannedString);

    void deviceUpdated(final String deviceAddress, final String scannedString, final int rssi);

    void bleNotSupported();

    /**
     * Releases the web view and detaches it from the application.
     */
    void destoryWebview();
}
