/*
 * Creates a BLEIQPeripheral and a Go123Interface when the activity starts and ties their Bluetooth
 * work to the activity lifecycle and to permission and Bluetooth-enable results. All delayed
 * starts go through one main-looper Handler: re-initialising the peripheral, and restarting 123/GO
 * scanning as a stop followed by a start. When the activity stops or is destroyed, the peripheral
 * is closed and whether it was advertising is remembered, so the next init starts advertising
 * again. Three boolean flags carry state from one lifecycle or result callback to the next.
 */
package com.rm.vcj.demo;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.rm.vcj.BLEIQPeripheral;
import com.rm.vcj.Go123Interface;
import com.rm.vcj.PermissionUtils;
import com.rm.vcj.VCAApplication;
import com.rm.vcj.VCABLEInterface;
import com.vex.teacherapp.R;

public class MainActivity extends AppCompatActivity{


    /**
     * Public static so other code can reach the current instances; both are replaced each time
     * onCreate runs.
     */
    public static BLEIQPeripheral iqBle;
    public static Go123Interface go123Manager;
    /**
     * Bound to the main looper in onCreate, so every delayed BLE start runs on the UI thread; it
     * must exist before anything is posted.
     */
    private Handler mBleStartHandler;

    /**
     * Starts true and is set false only just before the user is sent to app settings; onResume
     * then restarts scanning once and sets it back.
     */
    private boolean stopChecking = true;
    /**
     * Set true only by the suspend callback in onStop; if onResume runs before that callback
     * fires, onAppBecomeActive is not sent.
     */
    private boolean isStopped = false;
    /**
     * ORed in onStop and onDestroy so a second close does not lose an earlier true; cleared only
     * after advertising is restarted.
     */
    private boolean resumeAdvertising = false;

    /**
     * Default 200 ms delay, used on every resume.
     */
    private void initIqBLEAfterDelay() {
        initIqBLEAfterDelay(200);
    }

    private void initIqBLEAfterDelay(int delay) {

        mBleStartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("activity", "initIqBLEAfterDelay");
                initIQBLE();
            }
        }, delay);
    }

    private void initIQBLE() {
        if (null != iqBle) {
            iqBle.init();
            // Example: the peripheral was advertising at onStop, so the flag is true; the next
            // init calls startAdvertising once and clears the flag.
            if (resumeAdvertising) {
                iqBle.startAdvertising();
                resumeAdvertising = false;
            }
        }
    }

    /**
     * Two-step restart: with delay 1000, stopScanning runs about 1000 ms later and startScanning
     * about 500 ms after that. Neither step is cancelled separately; onDestroy clears the whole
     * handler queue.
     */
    private void restartGO123BLEAfterDelay(int delay) {

        mBleStartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Activity", "restartGO123BLEAfterDelay - stop");
                go123Manager.stopScanning();
                // Start scanning again shortly after stopping
                mBleStartHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Activity", "restartGO123BLEAfterDelay - start");
                        go123Manager.startScanning();
                    }
                }, 500);

            }
        }, delay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything can post to it, since onResume always follows onCreate.
        mBleStartHandler = new Handler(getMainLooper());

        setContentView(R.layout.activity_main);

        // Setup IQ Peripheral
        iqBle = new BLEIQPeripheral(this);

        // Setup 123/GO Central
        go123Manager = new Go123Interface(this);
        // 123/GO is initialised at once, while the peripheral is only initialised through the
        // delayed call in onResume.
        go123Manager.init();

        // Store some references for later
        ((VCAApplication)getApplication()).setIQBleCentral(iqBle);
        ((VCAApplication)getApplication()).setGo123Interface(go123Manager);
        if (iqBle == null ) {
            Log.wtf("Activity", "iqBle is null????");
        }
        if (((VCAApplication)getApplication()).getIQBleCentral() == null) {
            Log.wtf("Activity", "BLEIQPeripheral is null????");
        }
    }

    @Override
    protected void onResume() {
        Log.i("Activity","onResume");
        super.onResume();

        // Start IQ ble after a delay
        initIqBLEAfterDelay();

        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // if access was granted and we have forgotten to stop checking for it, start up the scanner
            if (!stopChecking) {
                restartGO123BLEAfterDelay(1000);
                stopChecking = true;
            }
        }

        // Tells JSi the app is in the foreground only after a completed suspend, not on the first
        // resume.
        if (isStopped) {
            isStopped = false;
            // Tell JSi that we are now in the foreground
            ((VCAApplication)getApplication()).getJsI().onAppBecomeActive();
        }
    }


    @Override
    public void onPause() {
        Log.i("Activity","onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i("Activity", "onStop");
        super.onStop();

        // Reads isAdvertising before close, so the flag reflects the state the peripheral was in
        // while still open.
        resumeAdvertising = resumeAdvertising || iqBle.isAdvertising;
        iqBle.close();

        VCAApplication app = (VCAApplication)getApplication();
        final VCABLEInterface webappInterface = app.getWebappInterface();
        // The webview is destroyed and isStopped set only when JSi runs this callback, not when
        // onStop returns.
        app.getJsI().onAppSuspended(new Runnable() {
            @Override
            public void run() {
                webappInterface.destoryWebview();
                isStopped = true;
            }
        });

    }

    @Override
    public void onDestroy() {
        Log.i("Activity", "onDestroy");
        super.onDestroy();
        // Same bookkeeping as onStop, because the peripheral can be closed here again.
        resumeAdvertising = resumeAdvertising || iqBle.isAdvertising;
        iqBle.close();
        // a delayed BLE start still queued must not run for a destroyed activity
        mBleStartHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // waitingForPermissionResponse is cleared before the init is scheduled 1000 ms later.
            case BLEIQPeripheral.REQUEST_ENABLE_BT: {
                // if permissions regained, attempt connect again
                if (resultCode == RESULT_OK) {
                    Log.d("Activity", "attempting to init IQ BLE again");
                    iqBle.waitingForPermissionResponse = false;
                    initIqBLEAfterDelay(1000);
                }
                break;
            }
            // Request code 1 is handled for 123/GO: cancelling shows a dialog that cannot be
            // dismissed without pressing OK, and OK asks go123Manager to request enabling again;
            // accepting restarts scanning after 1000 ms.
            case 1: {
                if (resultCode == RESULT_CANCELED) {
                    Log.d("Activity", "BLE request denied");

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Bluetooth Needs to be Enabled")
                            .setMessage("Bluetooth needs to be turned on for VEX Classroom to detect VEX devices.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    go123Manager.requestBLEEnable();
                                }
                            });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();

                } else if (resultCode == RESULT_OK) {
                    Log.d("Activity", "BLE request accepted");
                    restartGO123BLEAfterDelay(1000);
                }
                break;
            }
            default:
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {

        Log.d("Activity", "onRequestPermissionsResult " + requestCode);
        switch (requestCode) {
            // Granted if either of the first two results is granted. For example, {DENIED,
            // GRANTED} counts as granted, while an empty array goes to the deny branch.
            case 69:
            {
                // we may have multiple requests, we only need one to be granted
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                                (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {

                    // Instead of starting the scanner directly, the grant is passed on to JSi as
                    // onAppBecomeActive.
                    Log.i("Activity","123/GO location access granted");

                    // if permissions regained, attempt to start ble scanner
                    Log.d("Activity", "attempting to init 123/GO BLE again");
                    ((VCAApplication)getApplication()).getJsI().onAppBecomeActive();

                } else {
                    // if the user chose not to be asked again, offer the Settings option
                    // so permissions can be enabled manually
                    Log.w("Activity","123/GO location access denied");

                    // new Handler() binds to the looper of the calling thread, so the dialog is
                    // built on that thread 500 ms after the result arrives.
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                    alert.setTitle("Location Permissions Required")
                                            .setCancelable(false);

                                    // Picks the dialog: the Settings route when re-asking is no
                                    // longer possible, or else a plain re-request.
                                    if (PermissionUtils.neverAskAgainSelected(MainActivity.this, "ACCESS_FINE_LOCATION")) {
                                        Log.d("Activity", "deny and never ask again");
                                        alert.setMessage("VEX Classroom needs location permissions to scan for VEX devices. Go to Settings to grant permissions.")
                                                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        Log.d("Activity", "Go to Settings");

                                                        Intent i = new Intent();
                                                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                        i.setData(Uri.parse("package:" + getPackageName()));
                                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        // Cleared before leaving, so onResume checks the
                                                        // permission when the user comes back from settings.
                                                        stopChecking = false;
                                                        startActivity(i);

                                                    }
                                                });
                                    } else {
                                        Log.d("Activity", "first deny");
                                        // Recorded on a first denial, before the re-request dialog
                                        // is shown.
                                        PermissionUtils.setShouldShowStatus(MainActivity.this, "ACCESS_FINE_LOCATION");
                                        alert.setMessage("VEX Classroom needs location permissions to scan for VEX devices.")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    // The re-request uses code 69 again, so its result
                                                    // returns to this same case.
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // ask for the location permission again
                                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                                69);
                                                    }
                                                });
                                    }

                                    AlertDialog alertDialog = alert.create();
                                    alertDialog.show();

                                }
                            }, 500);
                }
                return;
            }
            // Only the first result is checked. On a grant, waitingForPermissionResponse is
            // cleared and init is scheduled 1000 ms later.
            case 102: {
                // if permissions regained, attempt to init IQ BLE again
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i("Activity","location access granted");
                    Log.d("Activity", "attempting to init IQ BLE again");
                    iqBle.waitingForPermissionResponse = false;
                    initIqBLEAfterDelay(1000);
                } else {
                    Log.w("Activity","location access denied");
                }
                return;
            }
            // Schedules init after 500 ms without clearing waitingForPermissionResponse, unlike
            // case 102.
            case 201: {
                // if storage access granted, attempt to init IQ BLE again
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i("Activity","storage access granted");
                    Log.d("Activity", "attempting to init IQ BLE again");
                    initIqBLEAfterDelay(500);
                } else {
                    Log.w("Activity","storage access denied");
                }
                return;
            }
        }
    }

}
