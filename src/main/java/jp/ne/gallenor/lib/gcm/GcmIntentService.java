/*
 * Handles GCM message intents on the IntentService worker thread, classifying each by message type
 * and logging it as an EventEntity row in G.libDb. Ordinary messages with both a startUrl and
 * contentText are also stored as a PushEntity, posted as a notification and, if enabled, shown in
 * FcmAlertActivity. The intent is expected to come from a WakefulBroadcastReceiver, and each path
 * that returns normally ends with completeWakefulIntent to release its wake lock. The target
 * activity class, icon, app name and dialog switch come from G.libPrefs.
 */
package jp.ne.gallenor.lib.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.entities.EventEntity;
import jp.ne.gallenor.lib.db.entities.PushEntity;
import jp.ne.gallenor.lib.db.models.EventModel;
import jp.ne.gallenor.lib.db.models.PushModel;
import jp.ne.gallenor.lib.fcm.FcmAlertActivity;
import jp.ne.gallenor.lib.utils.DbUtils;
import jp.ne.gallenor.lib.utils.LogUtils;

public class GcmIntentService extends IntentService {

    /**
     * One fixed ID, so each new notification replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Looked up again on every showNotification call.
     */
    public NotificationManager notificationManager;

    // コンストラクタで名前をつけるっぽい
    public GcmIntentService() {
        // The name given here becomes the name of the worker thread.
        super("FcmIntentService");
    }

    public final void showNotification(String message, String messageId) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // すでに出ているものを一旦消す
        notificationManager.cancelAll();

        Intent intent = new Intent();
        // ActivityClass
        String pushActivity = G.libPrefs.getString("lib_pref_gcm_dispatch_activity", "");

        // The activity is named by a preference string, empty by default, rather than by a class
        // reference.
        intent.setClassName(getApplicationContext(), pushActivity);
        // The message ID passed in is the push's startUrl, handed on under the same extra name.
        intent.putExtra("startUrl", messageId);

        // CANCEL_CURRENT replaces any earlier pending intent with request code 0, so stale extras
        // are not reused; IMMUTABLE satisfies newer Android versions, which require a mutability
        // flag.
        int intentFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, intentFlags);
        // Big-text style lets a long message expand, and auto-cancel removes the notification once
        // tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(G.libPrefs.getInt("lib_pref_application_notification_icon", 0))
                        .setContentTitle(G.libPrefs.getString("lib_pref_application_name", ""))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                ;
        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Returns "OFF" with no connected network, "WIFI" for Wi-Fi or WiMAX, and "MOBILE" for any
     * other connected type.
     */
    public String getNetworkStatus() {
        String rtn = "OFF";
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();
        if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
            if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI || mNetworkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                rtn = "WIFI";
            } else {
                rtn = "MOBILE";
            }
        }
        return rtn;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Intents with no extras skip all handling and only release the wake lock.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // The event row is prefilled with the last stored location, network status and a dump
            // of the extras; each branch then sets its own type and title, and a message type
            // matching no branch inserts nothing.
            EventEntity eventEntity = new EventEntity();
            eventEntity.title = "GCM受信";
            eventEntity.latitude = G.libPrefs.getDouble("lib_pref_sys_latitude", 0);
            eventEntity.longitude = G.libPrefs.getDouble("lib_pref_sys_longitude", 0);
            eventEntity.network = getNetworkStatus();
            eventEntity.detail = extras.toString();

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                eventEntity.event_type = "error";
                eventEntity.title = "GCM：MESSAGE_TYPE_SEND_ERROR";
                EventModel.insert(G.libDb, eventEntity);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                eventEntity.event_type = "error";
                eventEntity.title = "GCM：MESSAGE_TYPE_DELETED";
                EventModel.insert(G.libDb, eventEntity);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                LogUtils.i("Received: " + extras.toString());

                // Both extras are required; missing either one records an error event and ends
                // early.
                String startUrl = intent.getExtras().getString("startUrl");
                String contentText = intent.getExtras().getString("contentText");

                LogUtils.d("push_id: " + startUrl);
                LogUtils.d("message: " + contentText);

                if (startUrl == null || contentText == null) {
                    // startUrlかcontentTextが取得できない場合
                    LogUtils.d("onConnectionFailed");
                    eventEntity.event_type = "error";
                    eventEntity.title = "PUSH受信：startUrlかcontentTextが取得できない";
                    EventModel.insert(G.libDb, eventEntity);
                    // Released here because the return skips the release at the end of the method.
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }
                PushEntity pushEntity = new PushEntity();
                pushEntity.push_id = "" + startUrl;
                pushEntity.message = "" + contentText;
                pushEntity.push_type = "notification";
                // Stored as not yet acquired, stamped with the current time in epoch milliseconds.
                pushEntity.is_acquired = DbUtils.setBoolean(false);
                pushEntity.last_update = new Date().getTime();
                PushModel.insert(G.libDb, pushEntity);

                // 通知バーに表示
                showNotification((String) extras.get("contentText"), startUrl);
                // ログ
                EventModel.insert(G.libDb, eventEntity);

                //FCM用ダイアログ表示
                if (G.libPrefs.getBoolean("lib_pref_push_dialog_enabled", true)) {
                    // The dialog is on unless the preference turns it off; NEW_TASK is needed
                    // because a service has no task to start an activity in.
                    Intent alertIntent = new Intent(getBaseContext(), FcmAlertActivity.class);
                    alertIntent.putExtra("startUrl", startUrl);
                    alertIntent.putExtra("contentText", contentText);
                    alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    int intentFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, alertIntent, intentFlags);

                    try {
                        // send throws CanceledException if the pending intent was cancelled; that
                        // case is only logged.
                        contentIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        LogUtils.d(e.getMessage());
                    }
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
