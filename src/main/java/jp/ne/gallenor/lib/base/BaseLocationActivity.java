/*
 * Starts a LocationService once fine location permission is granted, and binds to it while the
 * activity is in the foreground so subclasses can reach it through getLocationService. On a fresh
 * create it either starts the service at once or asks for the permission with request code 1, and
 * the permission callback starts the service when the request is granted. onResume binds and
 * onPause unbinds, so locationService is set only between connection and disconnection and callers
 * must null-check it.
 */
package jp.ne.gallenor.lib.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

import jp.ne.gallenor.lib.location.LocationService;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.utils.PermissionUtils;

@SuppressLint("Registered")
public class BaseLocationActivity extends BaseActivity {
    /**
     * BIND_AUTO_CREATE lets bindService create the service if it is not already running.
     */
    public final int bindFlags = Context.BIND_AUTO_CREATE;
    public LocationService locationService;

    /**
     * The cast needs the binder to be a LocationService.LocationServiceBinder, or it throws
     * ClassCastException.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationService.LocationServiceBinder binder = (LocationService.LocationServiceBinder) service;
            locationService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
        }
    };

    public LocationService getLocationService() {
        return locationService;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.dMethodName();
        // Runs only on a fresh create, so a restored activity skips both the service start and the
        // permission prompt.
        if (savedInstanceState == null) {
            if (PermissionUtils.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Intent intent = new Intent(this, LocationService.class);
                startService(intent);
            } else {
                // Request code 1 must match the check in onRequestPermissionsResult.
                PermissionUtils.requestPermission(this, 1, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.dMethodName();
        // Pairs with the bind in onResume, so each resume has one matching unbind.
        unbindService(serviceConnection);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        if (requestCode == 1) {
            if (PermissionUtils.isGranted(grantResult)) {
                Intent intent = new Intent(this, LocationService.class);
                startService(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.dMethodName();
        Intent intent = new Intent(this, LocationService.class);
        // Binding completes asynchronously, so locationService stays null until onServiceConnected
        // runs.
        bindService(intent, serviceConnection, bindFlags);
    }
}
