/*
 * Handles Firebase data messages for the town's disaster-prevention app. It records each new push
 * in the local information table, keyed by its startUrl, so a repeated startUrl is stored and
 * shown only once. For a new push it replaces any visible notification with one that opens the
 * activity named in preferences, optionally launches FcmAlertActivity as a pop-up alert, and
 * writes an event-log row. The row carries the device location, network state and the raw payload
 * as JSON. New FCM tokens are saved to preferences and the token-update flag is reset so the token
 * can be re-sent.
 */
package jp.lg.tokushima.naka.town.bousaiapp.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Date;
import java.util.Map;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.InformationEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.InformationModel;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.db.entities.EventEntity;
import jp.ne.gallenor.lib.db.models.EventModel;
import jp.ne.gallenor.lib.fcm.FcmAlertActivity;
import jp.ne.gallenor.lib.utils.DbUtils;
import jp.ne.gallenor.lib.utils.LogUtils;

public class NakachoFcmService extends FirebaseMessagingService {

    /**
     * NotificationManager
     */
    public NotificationManager notificationManager;

    /**
     * NotificationのID
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * NotificationチャンネルID
     */
    public static final String channelId = NakachoFcmService.class.getSimpleName() + "channel_id";


    /**
     * @return 現在のネットワーク状態
     */
    public String getNetworkStatus() {
        // Classifies the active network into one of three labels: Wi-Fi and WiMAX both report
        // "WIFI", any other connected type reports "MOBILE", and no active network or a
        // disconnected one reports "OFF".
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        String result;
        if (netInfo != null && netInfo.isConnected()) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                result = "WIFI";
            } else {
                result = "MOBILE";
            }
        } else {
            result = "OFF";
        }
        return result;
    }

    /**
     * @see {@link com.google.firebase.messaging.FirebaseMessagingService#onMessageReceived(RemoteMessage)}
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only the data payload is read; the notification part of a message is ignored.
        Map<String, String> data = remoteMessage.getData();

        // A message without data returns before anything is logged or stored.
        if (data == null) {
            return;
        }
        // The event is filled in up front, but it reaches the event log only when a new
        // information row is inserted further down.
        EventEntity insertEvent = new EventEntity();

        //参照用タイトル
        String title = "FCM受信";
        insertEvent.title = title;
        //緯度
        insertEvent.latitude = G.libPrefs.getDouble("lib_pref_sys_latitude", 0);
        //経度
        insertEvent.longitude = G.libPrefs.getDouble("lib_pref_sys_longitude", 0);
        //ネットワーク状態
        insertEvent.network = getNetworkStatus();
        //詳細説明
        String detailMessage = new Gson().toJson(remoteMessage.getData());
        // The whole data map is serialized, so the log keeps every key sent, not only startUrl and
        // contentText.
        insertEvent.detail = detailMessage;

        // Debug
        LogUtils.d("Received: " + detailMessage);
        //プッシュ表示データベース登録
        //informationテーブルに登録

        String push_id = "";
        String message = "";
        boolean parameterStatus = false;

        // Missing keys come back as "" rather than null, so the isEmpty checks below are enough.
        String startUrl = getParamOrDefault(data, "startUrl", "");
        String contentText = getParamOrDefault(data, "contentText", "");

        // Debug
        LogUtils.d("push_id: " + startUrl);
        LogUtils.d("message: " + contentText);

        // Both values must be non-empty; startUrl then doubles as the push_id used to detect
        // duplicates.
        if (!startUrl.isEmpty() && !contentText.isEmpty()) {
            push_id = startUrl;
            message = contentText;
            parameterStatus = true;
        } else {
            parameterStatus = false;
            LogUtils.d("onConnectionFailed");
            // With either value missing, the event is marked as an error, and no database or
            // notification work follows.
            insertEvent.event_type = "error";
            title = "PUSH受信：startUrlかcontentTextが取得できない";
            insertEvent.title = title;
        }

        boolean insert = false;

        if (parameterStatus) {
            //PUSH
            Database db = Database.open(new BousaiDatabaseHelper(getApplicationContext()).getWritableDatabase());
            try {
                //プッシュテーブルに登録
                InformationEntity information = InformationModel.selectPushId(db, push_id);

                if (information == null) {
                    //INSERT
                    InformationEntity insertInfo = new InformationEntity();
                    insertInfo.push_id = "" + push_id;
                    insertInfo.message = "" + message;
                    insertInfo.push_type = "notification";
                    // A new push starts as not yet acquired, and last_update holds the current
                    // time in epoch milliseconds.
                    insertInfo.is_acquired = DbUtils.setBoolean(false);
                    insertInfo.last_update = new Date().getTime();
                    InformationModel.insert(db, insertInfo);
                    //登録成功
                    insert = true;
                }
            } finally {
                // Closing in finally keeps the connection from leaking if the lookup or insert
                // throws.
                db.close();
            }
        }

        // Everything below runs only for the first receipt of a startUrl, and the event-log write
        // happens only on this path.
        if (insert) {
            // 通知
            showNotification(message, push_id);
            //アラート
            if (G.libPrefs.getBoolean("lib_pref_push_dialog_enabled", true)) {
                Intent intent = new Intent(getBaseContext(), FcmAlertActivity.class);
                intent.putExtra("startUrl", push_id);
                intent.putExtra("contentText", message);
                // NEW_TASK is needed to start an activity from a service context; the other flags
                // keep the alert out of recents and start it without animation.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    // send() starts the alert at once; a cancelled intent is only logged.
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    LogUtils.d(e.getMessage());
                }
            }
            //イベントログに登録 ----------
            EventModel.insert(G.libDb, insertEvent);
        }
    }

    /**
     * @see {@link FirebaseMessagingService#onNewToken(String)}
     */
    @Override
    public void onNewToken(@NonNull String token) {
        LogUtils.d("onNewToken");
        // Storing a new token resets the update flag to NOT_UPDATED, so the app knows the server
        // does not yet have this token.
        G.appPrefs.setBoolean("app_token_update_flg", C.TokenUpdated.NOT_UPDATED);
        G.libPrefs.setString("lib_pref_gcm_registration_id", token);
    }

    /**
     * 通知処理
     */
    public final void showNotification(String message, String startUrl) {
        //NotificationManagerのインスタンス取得
        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // 残っている通知をすべて消す
        notificationManager.cancelAll();

        // The target activity's class name comes from preferences, so the tapped notification
        // opens whichever screen the library is set to dispatch to.
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(), G.libPrefs.getString("lib_pref_gcm_dispatch_activity", ""));
        // 起動用画面に情報を渡す
        intent.putExtra("startUrl", startUrl);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so only the
        // latest startUrl is delivered on tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setChannelId(channelId) // API26〜対応
                .setSmallIcon(G.libPrefs.getInt("lib_pref_application_notification_icon", 0))
                .setContentTitle(G.libPrefs.getString("lib_pref_application_name", ""))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .build();

        // API26〜対応
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is registered on every call before notify; Android keeps the user's
            // settings for an existing channel ID and updates only its name and description.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "お知らせ", NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.YELLOW);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed ID 1, together with cancelAll above, means at most one notification from this
        // service is visible at a time.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * The map is raw, so values are cast to String; the default is returned only when the key is
     * missing or maps to null.
     */
    public static String getParamOrDefault(Map map, String key, String defaultVal) {
        String v = (String) map.get(key);
        return (v != null) ? v : defaultVal;
    }

}
