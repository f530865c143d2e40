/*
 * Base activity that adds content dispatch and FCM token handling to the library's BaseActivity.
 * dispatchContentsActivity looks up a content row by id and opens it either in the library's web
 * screen or through an ACTION_VIEW intent. getRegistrationId, registerInBackground and
 * saveRegistrationId share three library preference entries: the current token, the previous token
 * and the app version at which the token was saved. onNewIntent forwards a push's startUrl extra
 * to PushDetailActivity.
 */
package jp.lg.tokushima.naka.town.bousaiapp.activities;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.db.BousaiDatabaseHelper;
import jp.lg.tokushima.naka.town.bousaiapp.db.entities.ContentsEntity;
import jp.lg.tokushima.naka.town.bousaiapp.db.models.ContentsModel;
import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.activities.WebContentsActivity;
import jp.ne.gallenor.lib.base.BaseActivity;
import jp.ne.gallenor.lib.db.Database;
import jp.ne.gallenor.lib.utils.LogUtils;

public class BousaiActivity extends BaseActivity {

    /**
     * Returns true only when an activity was started. The database is opened on each call and
     * closed in the finally block, also after the early returns.
     */
    public boolean dispatchContentsActivity(int contents_id){
        LogUtils.d("dispatchContentsActivity id = " + contents_id);

        Database db = Database.open((new BousaiDatabaseHelper(getApplicationContext())).getReadableDatabase());
        try {
            ContentsEntity contents = ContentsModel.selectContentsId(db, contents_id);
            if(contents != null) {
                if (!contents.path.isEmpty()) {
                    LogUtils.d("dispatchContentsActivity path = " + contents.path);
                    // For example, type "web_online_js_enable" opens WebContentsActivity with the
                    // path as URL and JavaScript turned on; the other two web types leave that
                    // flag unset.
                    if (contents.contents_type.equals(C.Ctype.WEB_ONLINE)
                            || contents.contents_type.equals(C.Ctype.WEB_ONLINE_JS_ENABLE)
                            || contents.contents_type.equals(C.Ctype.WEB_LOCAL)) {
                        Intent intent = new Intent(getApplicationContext(), WebContentsActivity.class);
                        intent.putExtra(WebContentsActivity.ARG_INT_TITLE_TEXT_COLOR, getResources().getColor(android.R.color.white));
                        intent.putExtra(WebContentsActivity.ARG_INT_BACKGROUND_COLOR, getResources().getColor(R.color.key_color_1));
                        intent.putExtra(WebContentsActivity.ARG_STR_TITLE, contents.title);
                        intent.putExtra(WebContentsActivity.ARG_STR_URL, contents.path);
                        if (contents.contents_type.equals(C.Ctype.WEB_ONLINE_JS_ENABLE)) {
                            intent.putExtra(WebContentsActivity.ARG_BOOL_JS_ENABLE, true);
                        }
                        startActivity(intent);
                        return true;
                    } else if (contents.contents_type.equals(C.Ctype.INTENT)) {
                        // The path is parsed as a URI, so an intent row opens whatever app handles
                        // that URI.
                        Uri uri = Uri.parse(contents.path);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    }
                }else {
                    LogUtils.e("Contents path is empty. contents_id = " + contents_id);
                }
            }
            // Every case that starts nothing reaches this log and then returns false, including an
            // empty path or an unhandled type.
            LogUtils.e("Contents not found. contents_id = " + contents_id);
        }finally {
            db.close();
        }
        return false;
    }

    /**
     * GCMへの登録を行ってregistration idを取得します。
     *
     * @see G#libPrefs
     */
    public String getRegistrationId() {
        LogUtils.dMethodName();
        // An empty stored id means none was saved; the method then asks Firebase for the token on
        // the calling thread.
        String registrationId = G.libPrefs.getString("lib_pref_gcm_registration_id", "");
        if (registrationId.isEmpty()) {
            String token = FirebaseInstanceId.getInstance().getToken();
            if(token != null && !token.isEmpty()){
                saveRegistrationId(token);
                return token;
            }else {
                LogUtils.i("Registration not found.");
            }
        }else {
            // Using Integer.MIN_VALUE as the default makes an id saved without a version count as
            // stale. For example, an id saved at version 5 and read at version 6 returns an empty
            // string, although the stored id stays in place.
            int registeredVersion = G.libPrefs.getInt("lib_pref_version_at_gcm_registration", Integer.MIN_VALUE);
            int currentVersion = G.versionCode;
            if (registeredVersion != currentVersion) {
                LogUtils.i("App version changed");
                writeEvent("FCM", "App version changed", "google");
                registrationId = "";
            }
        }

        LogUtils.d("Registration ID = " + registrationId);
        return registrationId;
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replaces the activity's intent so that the getIntent calls below read the new extras,
        // not the extras the activity was first started with.
        this.setIntent(intent);
        Intent intentPush;
        LogUtils.d("onNewIntent push_id = " + getIntent().getStringExtra("startUrl"));
        if (null != getIntent().getStringExtra("startUrl")) {
            intentPush = new Intent(this, PushDetailActivity.class);
            intentPush.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentPush.putExtra("startUrl", getIntent().getStringExtra("startUrl"));
            startActivity(intentPush);
        }
    }

    /**
     * FCMのトークンを取得し、取得できた場合は保存します。
     */
    public void registerInBackground() {

        // Runs on the calling thread; a null or empty token leaves the saved values unchanged.
        String token = FirebaseInstanceId.getInstance().getToken();
        if(token != null && !token.isEmpty()){
            saveRegistrationId(token);
        }
    }

    /**
     * GCMへ登録済みのregistration idを保存します。
     *
     * @param registrationId 保存するregistration id
     * @see G#libPrefs
     */
    public final void saveRegistrationId(String registrationId) {
        LogUtils.dMethodName();

        int appVersion = G.versionCode;
        LogUtils.i("Saving regId on app version " + appVersion);
        writeEvent("FCM", "Saving regId on app version " + appVersion, "google");
        writeEvent("FCM", "registration ID =  " + registrationId, "google");
        // The previous id must be copied to the old key before the new id overwrites it; swapping
        // the two writes would copy the new id onto itself.
        G.libPrefs.setString("lib_pref_old_gcm_registration_id", G.libPrefs.getString("lib_pref_gcm_registration_id", ""));
        G.libPrefs.setString("lib_pref_gcm_registration_id", registrationId);
        G.libPrefs.setInt("lib_pref_version_at_gcm_registration", appVersion);
    }
}
