/*
 * Presents a Bluetooth LE peripheral API that the application stores through VCAApplication, but
 * it holds no connection state beyond two public flags. The constructor and the lifecycle methods
 * have empty bodies, the descriptor getters return null and every command method returns false, so
 * callers see each operation as not performed.
 */
package com.rm.vcj;

import android.bluetooth.BluetoothGattDescriptor;

import androidx.appcompat.app.AppCompatActivity;

public class BLEIQPeripheral {
    enum WriteResult {
        success,
        timeout,
        failed
    }

    private static final String TAG = BLEIQPeripheral.class.getSimpleName();

    /**
     * Public flags that no method here reads or writes; callers set and check them directly.
     */
    public boolean isAdvertising = false;
    public boolean waitingForPermissionResponse = false;

    public static BluetoothGattDescriptor getBrainRXCharacteristicDescriptor()
    {
        return null;
    }

    public static BluetoothGattDescriptor getBrainTXCharacteristicDescriptor()
    {
        return null;
    }

    /** Request code for enabling Bluetooth */
    public static final int REQUEST_ENABLE_BT = 101;

    /** Request code for the location permission */
    public static final int REQUEST_LOCATION_PERMISSION = 102;

    public BLEIQPeripheral(AppCompatActivity activity) {
    }

    public void init() {
    }

    public void startAdvertising() {
    }

    public void stopAdvertising() {
    }

    public void close() {
    }

    public boolean sendQuery1_CDC() {
        return false;
    }

    public boolean getInitailData() {
        return false;
    }

    public boolean downloadBin(byte[] bin) { return false; }

    public boolean runProgram(byte programNum) { return false; }

    public boolean stopProgram() { return false; }

}
