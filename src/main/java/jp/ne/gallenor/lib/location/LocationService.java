/*
 * Tracks the device's position with the fused location provider from Google Play services.
 * onCreate connects the API client and prepares a low-power request, and onConnected starts
 * updates once fine location permission is granted. Each fix reaches onLocationChanged, which
 * stores the coordinates in preferences, may post the position to the push server through Volley,
 * and records the fix in the database while a drill runs. Binding switches to high accuracy and
 * unbinding switches back through changeAccuracy, whose updating flag keeps one switch from
 * overlapping another; writeEvent logs service events to the database.
 */
package jp.ne.gallenor.lib.location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import jp.ne.gallenor.lib.BuildConfig;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.LC;
import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.db.entities.DrillEntity;
import jp.ne.gallenor.lib.db.entities.EventEntity;
import jp.ne.gallenor.lib.db.entities.LocationEntity;
import jp.ne.gallenor.lib.db.models.DrillModel;
import jp.ne.gallenor.lib.db.models.EventModel;
import jp.ne.gallenor.lib.db.models.LocationModel;
import jp.ne.gallenor.lib.models.bousai.AreaInfo;
import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.network.webapi.bousai.PutCurrentPosition;
import jp.ne.gallenor.lib.utils.GeometryUtils;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements
        LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Response.Listener<String>, Response.ErrorListener {

    /**
     * Shared by startDrill and stopDrill, so the drill notification is posted and cancelled under
     * the same id.
     */
    public static final int NOTIFICATION_ID = 2;

    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    /**
     * Latest fix, first taken from the last known location on connect. putCurrentPosition and
     * onResponse read it, so it must be set before they run.
     */
    public Location currentLocation;
    public boolean highAccuracy = false;
    /**
     * True from the moment changeAccuracy removes updates until the re-request reports its result;
     * while it is true, further accuracy changes are ignored.
     */
    public boolean updating = false;
    protected String mLastUpdateTime;

    public RequestQueue requestQueue;
    /**
     * Body parameters for the latest position request. The request's getParams reads this field
     * when Volley builds the body, not a value captured when the request was created.
     */
    public Map params;

    public final IBinder binder = new LocationServiceBinder();
    public NotificationManager notificationManager;

    public boolean started = false;

    public boolean drill = false;
    /**
     * Id of the running drill's row, stored as drill_id on each saved fix; 0 when no drill runs.
     */
    public Long drillId = 0L;

    /**
     * Lets a bound client in the same process call this service's methods directly.
     */
    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    public final boolean isDrill() {
        return drill;
    }

    public final void startDrill(String drillName, String dataType) {
        LogUtils.dMethodName();

        drill = true;
        DrillEntity drillEntity = new DrillEntity();
        drillEntity.name = drillName;
        drillEntity.datatype = dataType;
        DrillModel.insert(G.libDb, drillEntity);

        // The new row's id is found by reading back the last drill row, which assumes no other
        // insert lands between the two calls.
        DrillEntity item = DrillModel.selectLast(G.libDb);
        drillId = item.id;

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A tap opens the activity whose class name is stored in preferences; the stack builder
        // also adds that activity's declared parent, so Back leads there.
        intent.setClassName(getApplicationContext(), G.libPrefs.getString("lib_pref_map_dispatch_activity", ""));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntentWithParentStack(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.jp_ne_gallenor_lib_ic_drill)
                .setContentTitle(G.libPrefs.getString("lib_pref_application_name", ""))
                .setAutoCancel(false);
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        builder.setStyle(textStyle.bigText(getString(R.string.jp_ne_gallenor_lib_drill)))
                .setContentText(getString(R.string.jp_ne_gallenor_lib_drill));
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // Together with setAutoCancel(false), this keeps the notification from being cleared by
        // the user or by a tap, so it stays until stopDrill cancels it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(LocationService.NOTIFICATION_ID, notification);

        LogUtils.d("new drill id = " + drillId + ", dataType = " + item.datatype);
    }

    /**
     * After this, saveLocation stops writing rows; fixes already saved for the drill stay in the
     * database.
     */
    public final void stopDrill() {
        LogUtils.dMethodName();

        notificationManager.cancel(LocationService.NOTIFICATION_ID);
        drill = false;
        drillId = 0L;
    }


    @Override
    public void onCreate() {
        LogUtils.dMethodName();

        // Locationの取得設定
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(LC.LocationUpdatesForPush.UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(LC.LocationUpdatesForPush.FASTEST_INTERVAL);
        mLocationRequest.setSmallestDisplacement(LC.LocationUpdatesForPush.SMALLEST_DISPLACEMENT);
        // Starts with the low-power push profile; onBind raises it through changeAccuracy when a
        // client binds.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        requestQueue = Volley.newRequestQueue(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        writeEvent("LocationService:onCreate", "ロケーションサービスの開始", "google");
    }

    @Override
    public void onDestroy() {
        LogUtils.dMethodName();

        // removeLocationUpdates may only be called on a connected client, hence the check.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        // Also while still connecting or suspended, so the client lets go of this service.
        mGoogleApiClient.disconnect();

        if (requestQueue != null)
            requestQueue.stop();
    }

    @Override
    public void onLocationChanged(Location location) {
        LogUtils.dMethodName();

        if (location != null) {
            // Stored before putCurrentPosition runs, since that method measures distance from
            // currentLocation.
            currentLocation = location;

            LogUtils.d(currentLocation + " Is high accuracy = " + highAccuracy);

            // These preference values give writeEvent its coordinates, including for events logged
            // when no fix object is at hand.
            G.libPrefs.setDouble("lib_pref_sys_latitude", location.getLatitude());
            G.libPrefs.setDouble("lib_pref_sys_longitude", location.getLongitude());

            putCurrentPosition();

            // Runs after the push request is queued; a row is written only while a drill is
            // running.
            saveLocation(location);

            mLastUpdateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        LogUtils.dMethodName();

        // Without fine location permission nothing is requested and started stays false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            // May be null until the provider has a fix.
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            started = true;
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            mLastUpdateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only debug builds record connection failures and suspensions as events.
        if (BuildConfig.DEBUG) {
            LogUtils.dMethodName();
            writeEvent("LocationService:onConnectionSuspended", GooglePlayServicesUtil.getErrorString(connectionResult.getErrorCode()), "error");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (BuildConfig.DEBUG) {
            LogUtils.dMethodName();

            String error = "";
            // Maps the cause constants from ConnectionCallbacks to short text for the event row.
            switch (i) {
                case CAUSE_SERVICE_DISCONNECTED:
                    error = "service disconnected";
                    LogUtils.e("service disconnected");
                    break;
                case CAUSE_NETWORK_LOST:
                    error = "network lost";
                    LogUtils.e("network lost");
                    break;
                default:
                    error = "cause unknown";
                    LogUtils.e("cause unknown");
                    break;
            }
            writeEvent("LocationService:onConnectionSuspended", error, "error");
        }
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public String getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * Writes one row per fix, tagged with drillId, only while a drill is running; speed and
     * accuracy are widened from float to double for the entity.
     */
    public final void saveLocation(Location location) {
        if (isDrill()) {
            LocationEntity locationEntity = new LocationEntity();
            locationEntity.drill_id = drillId;
            locationEntity.latitude = location.getLatitude();
            locationEntity.longitude = location.getLongitude();
            locationEntity.altitude = location.getAltitude();
            locationEntity.speed = (double) location.getSpeed();
            locationEntity.accuracy = (double) location.getAccuracy();
            locationEntity.utctime = location.getTime();
            LocationModel.insert(G.libDb, locationEntity);
        }

        LogUtils.d("Loggig... lat=" + location.getLatitude() + ", lng=" + location.getLongitude() + ", alt=" + location.getAltitude() + ", acr=" + Float.toString(location.getAccuracy()) + ", spd=" + Float.toString(location.getSpeed()));
    }

    /**
     * Does nothing when the mode already matches, when a switch is still in flight, or when the
     * client is not connected. A drop to low power is also refused during a drill, so a drill
     * keeps high accuracy after clients unbind. Example: onBind passes true while highAccuracy is
     * false and the client is connected, so the request gets the fast profile, updates are
     * removed, and the callback requests them again.
     */
    public final void changeAccuracy(boolean isHigh) {
        LogUtils.d("changeAccuracy req=" + Boolean.toString(isHigh) +
                        ",current=" + Boolean.toString(highAccuracy) +
                        ",updating=" + Boolean.toString(updating) +
                        ",googleAPI Connected=" + Boolean.toString(mGoogleApiClient.isConnected())
        );

        if (isHigh != highAccuracy && !updating && mGoogleApiClient.isConnected()) {
            // if drill Started, not service slow.
            if (!isHigh && drill)
                return;

            if (isHigh) {
                // fast
                highAccuracy = true;
                mLocationRequest.setInterval(LC.LocationUpdates.UPDATE_INTERVAL);
                mLocationRequest.setFastestInterval(LC.LocationUpdates.FASTEST_INTERVAL);
                mLocationRequest.setSmallestDisplacement(LC.LocationUpdates.SMALLEST_DISPLACEMENT);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            } else {
                // slow
                highAccuracy = false;
                mLocationRequest.setInterval(LC.LocationUpdatesForPush.UPDATE_INTERVAL);
                mLocationRequest.setFastestInterval(LC.LocationUpdatesForPush.FASTEST_INTERVAL);
                mLocationRequest.setSmallestDisplacement(LC.LocationUpdatesForPush.SMALLEST_DISPLACEMENT);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            }

            // Set before removal starts and cleared only in requestLocationUpdates' callback, so a
            // bind or unbind arriving mid-swap cannot start a second one.
            updating = true;
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    LogUtils.d("Location updates removed...");
                    // Registers again with the changed mLocationRequest only after the old
                    // registration is gone, so the two registrations do not overlap.
                    requestLocationUpdates();
                }
            });
        } else {
            LogUtils.d("changeAccuracy Not change");
        }
    }

    /**
     * Registers mLocationRequest with its current settings; changeAccuracy calls it from the
     * removal callback.
     */
    public void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    LogUtils.d("Location updates requested...");
                    updating = false;
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.dMethodName();

        // A bound client gets the high-accuracy profile for as long as it stays bound.
        changeAccuracy(true);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtils.dMethodName();

        changeAccuracy(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.dMethodName();

        changeAccuracy(false);
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again, which is why onRebind also raises accuracy.
        return true;
    }


    /**
     * Latitude and longitude come from the preference values that onLocationChanged stores, and
     * are 0.0 before any fix. Appending detail to an empty string turns a null detail into the
     * text "null".
     */
    public void writeEvent(String title, String detail, String eventType) {
        EventEntity entity = new EventEntity();

        entity.event_type = eventType;
        entity.title = title;
        entity.detail = "";
        entity.detail += detail;
        entity.latitude = G.libPrefs.getDouble("lib_pref_sys_latitude", 0.0);
        entity.longitude = G.libPrefs.getDouble("lib_pref_sys_longitude", 0.0);
        entity.network = getNetworkStatus();

        EventModel.insert(G.libDb, entity);
    }

    /**
     * Returns "WIFI" for a connected Wi-Fi or WiMAX network, "MOBILE" for any other connected
     * type, and "OFF" when there is no active network or it is not connected.
     */
    public String getNetworkStatus() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        String networkStatus = "OFF";
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_WIMAX)
                networkStatus = "WIFI";
            else
                networkStatus = "MOBILE";
        }
        return networkStatus;
    }

    /**
     * Posts the position only when area interlock is on, the device has moved past the distance
     * limit from the last acknowledged position, and the time limit has passed since the last
     * send.
     */
    public void putCurrentPosition() {
        LogUtils.dMethodName();

        if (!G.libPrefs.getBoolean("lib_pref_push_area_interlock", false))
            return;

        double distance = GeometryUtils.calcDistance(
                G.libPrefs.getDouble("lib_pref_push_area_interlock_last_latitude", 0.0),
                G.libPrefs.getDouble("lib_pref_push_area_interlock_last_longitude", 0.0),
                currentLocation.getLatitude(),
                currentLocation.getLongitude()
        );
        // Before the first send the stored time is 0, so the interval equals the current epoch
        // milliseconds and the time test passes; the stored position likewise defaults to 0.0,
        // 0.0.
        long interval = new Date().getTime() - G.libPrefs.getLong("lib_pref_push_area_interlock_last_time", 0L);

        LogUtils.d("last registered to current distance = " + distance + "km, interval = " + interval);

        // Both limits must be exceeded. A large move shortly after the last send sends nothing,
        // and neither does a long wait without moving.
        if (!(distance > LC.PushServer.RE_REGISTERED_DISTANCE_KM && interval > LC.PushServer.RE_REGISTERED_TIME_MSEC))
            return;

        params = PutCurrentPosition.getParams();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                PutCurrentPosition.getRequest(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LocationService.this.onResponse(response);
                    }
                }, this) {
            @Override
            public Map<String, String> getParams() {
                return LocationService.this.params;
            }
        };

        // 送信時間の保存
        G.libPrefs.setLong("lib_pref_push_area_interlock_last_time", new Date().getTime());

        // The send time was stored before queueing, so a failed or rejected request still delays
        // the next attempt by the time limit. Distance, however, is still measured from the last
        // acknowledged position.
        requestQueue.add(strReq);
        writeEvent("PutCurrentPosition:送信 距離差分" + distance + "km, 時間差分" + interval + "ミリ秒", strReq.toString(), "web_api");
    }

    /**
     * Network or HTTP failures are only recorded as an event; nothing is retried here.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.d("error = " + error.getLocalizedMessage());
        writeEvent("PutCurrentPosition:error", error.getLocalizedMessage(), "web_api");
    }

    /**
     * The stored last position changes only for an ACK that carries area info. It takes
     * currentLocation as it is when the reply arrives, which may be a newer fix than the one that
     * was sent.
     */
    @Override
    public void onResponse(String response) {
        LogUtils.d(response);
        AreaInfo area;
        try {
            JSONObject json = new JSONObject(response);
            boolean ack = BaseAPI.checkResponse(json);
            if (ack) {
                writeEvent("PutCurrentPosition:応答 ACK", response, "web_api");

                area = PutCurrentPosition.getAreaInfo(json);
                if (area != null) {
                    LogUtils.d(area.prefecture + ":" + area.localName);
                    Gson gson = new Gson();

                    // 最後に送付した緯度経度とエリア情報を保存
                    G.libPrefs.setDouble("lib_pref_push_area_interlock_last_latitude", currentLocation.getLatitude());
                    G.libPrefs.setDouble("lib_pref_push_area_interlock_last_longitude", currentLocation.getLongitude());
                    G.libPrefs.setString("lib_pref_push_area_interlock_current_area_info", gson.toJson(area));
                }
            } else
                writeEvent("PutCurrentPosition:応答 NAK", BaseAPI.getMessage(json), "web_api");
        } catch (JSONException e) {
            LogUtils.d(e.getMessage());
            writeEvent("PutCurrentPosition:応答 パースエラー", response, "web_api");
        }
    }

}
