/*
 * Shows a push notification's text as a full-screen dialog that can appear over the lock screen,
 * and acts on the user's answer. onCreate and onNewIntent read "contentText" and "startUrl" from
 * the launching intent, keep startUrl in a field, and show a FcmAlertDialogFragment under this
 * class's name as its tag. The dialog's buttons call back through DialogCallbackListener. The
 * positive path starts the activity named in the "lib_pref_gcm_dispatch_activity" preference with
 * startUrl, cancels the app's notifications and finishes, while the negative path only closes.
 * onResume adds the lock-screen window flags and restyles the dialog by keyguard state, and finish
 * clears those flags.
 */
package jp.ne.gallenor.lib.fcm;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.base.DialogCallbackListener;
import jp.ne.gallenor.lib.utils.LogUtils;

/**
 * The Alert Activity for Push Notifications.<br>
 *
 */
public class FcmAlertActivity extends FragmentActivity implements DialogCallbackListener {
    /**
     * Lets the window show above the lock screen, dismiss the keyguard and switch the screen on;
     * these flags are added in onResume and cleared again in finish.
     */
    public final int windowFlags =
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    /**
     * Holds the URL of the push being shown; each new intent overwrites it, and the positive
     * button forwards it, so it may become null when the extra is absent.
     */
    public String startUrl = "";

    /**
     * Registered for ACTION_SCREEN_OFF in onCreate and unregistered in onDestroy. It only logs.
     */
    public BroadcastReceiver mReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtils.dMethodName();
                }
            };

    /**
     * {@inheritDoc}.
     */
    @Override
    public void finish() {
        super.finish();
        // Removes the lock-screen flags added in onResume; the zero animations close the activity
        // without a transition.
        getWindow().clearFlags(windowFlags);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, also when the activity is destroyed
        // without finish (rotation or reclaim).
        unregisterReceiver(mReceiver);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.dMethodName();

        IntentFilter mFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, mFilter);

        // Requested before any content is attached, which requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String contentText = this.getIntent().getStringExtra("contentText");
        this.startUrl = this.getIntent().getStringExtra("startUrl");
        LogUtils.d("arg push_id = " + this.startUrl);

        FcmAlertDialogFragment dialogFragment = new FcmAlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("contentText", contentText);
        dialogFragment.setArguments(args);
        // The tag is the key that the callbacks, onNewIntent and onResume pass to
        // findFragmentByTag to find this dialog again.
        dialogFragment.show(this.getSupportFragmentManager(), FcmAlertActivity.class.getName());
    }

    @Override
    public void onDialogClosedWithNegative() {
        LogUtils.dMethodName();

        //Close the Dialog
        FragmentManager mng = this.getSupportFragmentManager();
        // The fragment may already be gone, so it is dismissed and removed only when found, and
        // the activity finishes in either case.
        DialogFragment dialogFragment = (FcmAlertDialogFragment)mng.findFragmentByTag(FcmAlertActivity.class.getName());

        if (dialogFragment != null) {
            dialogFragment.dismiss();
            mng.beginTransaction().remove(dialogFragment).commit();
        }

        finish();
    }

    @Override
    public void onDialogClosedWithPositive(final int opId, final String[] args) {
        LogUtils.dMethodName();
        Intent intent = new Intent();

        // The class name is the one LicenseFragment stores from its arguments, with an empty
        // string when it was never stored.
        String dispatchClassName = G.libPrefs.getString("lib_pref_gcm_dispatch_activity", "");
        intent.setClassName(this.getApplicationContext(), dispatchClassName);
        intent.putExtra("startUrl", startUrl);

        // The target activity is started first, and the dialog and this activity are closed after
        // it.
        startActivity(intent);

        // Close the Dialog
        FragmentManager mng = getSupportFragmentManager();
        DialogFragment dialogFragment = (FcmAlertDialogFragment)mng.findFragmentByTag(FcmAlertActivity.class.getName());

        if (dialogFragment != null) {
            dialogFragment.dismiss();
            mng.beginTransaction().remove(dialogFragment).commit();
        }

        NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // cancelAll clears every notification the app has posted, not only the one behind this
        // alert.
        mgr.cancelAll();

        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LogUtils.dMethodName();

        String contentText = intent.getExtras().getString("contentText");
        Bundle args = new Bundle();
        args.putString("contentText", contentText);
        // Replaced so that the positive button forwards the URL of the newest push.
        this.startUrl = intent.getStringExtra("startUrl");

        FragmentManager mng = getSupportFragmentManager();
        FcmAlertDialogFragment dialogFragment = (FcmAlertDialogFragment)mng.findFragmentByTag(FcmAlertActivity.class.getName());

        if (dialogFragment != null) {
            LogUtils.d("Replace Fragment");
            // The old dialog is removed so that the new fragment, with the new text, takes the
            // same tag and only the latest message is on screen.
            mng.beginTransaction().remove(dialogFragment).commit();
        }

        dialogFragment = new FcmAlertDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(mng, FcmAlertActivity.class.getName());

        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);

        if (powerManager != null) {
            // Turns the screen on for the replacement alert. 15000 ms is a 15-second timeout, but the
            // lock is released on the next line, and ON_AFTER_RELEASE keeps the screen on a while.
            PowerManager.WakeLock wl = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, FcmAlertActivity.class.getName());
            wl.acquire(15000);
            wl.release();
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onResume() {
        super.onResume();

        LogUtils.dMethodName();

        Window window = getWindow();
        // The flags are added on each resume, so they apply again when the activity returns to the
        // front.
        window.addFlags(windowFlags);

        FragmentManager mng = getSupportFragmentManager();
        FcmAlertDialogFragment dialogFragment = (FcmAlertDialogFragment)mng.findFragmentByTag(FcmAlertActivity.class.getName());

        if (dialogFragment != null) {
            boolean kmFlg;
            KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

            if (km != null) {
                // True while the lock screen restricts input; a missing KeyguardManager is treated
                // as locked.
                kmFlg = km.inKeyguardRestrictedInputMode();
            } else {
                kmFlg = true;
            }

            if (kmFlg) {
                LogUtils.d("Keyguard");
                // Locked: an opaque black background; unlocked: full dimming behind a transparent
                // background. This replaces the background set in the fragment's onCreateDialog.
                dialogFragment.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            } else {
                LogUtils.d("Not Keyguard");
                dialogFragment.getDialog().getWindow().setDimAmount(1);
                dialogFragment.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }
}
