/*
 * Builds the push alert dialog that FcmAlertActivity hosts: a title-less, full-screen window
 * styled by lock-screen state, filled with the app name from preferences and the "contentText"
 * argument. The buttons do no work of their own. They cast the host activity to
 * DialogCallbackListener and call it, so the host must implement that interface. setText changes
 * the message later, but only once onCreateView has set messageView.
 */
package jp.ne.gallenor.lib.fcm;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import jp.ne.gallenor.lib.G;
import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.base.DialogCallbackListener;
import jp.ne.gallenor.lib.utils.LogUtils;

/**
 *
 * The DialogFragment for Push Alert.<br>
 *
 */
public class FcmAlertDialogFragment extends DialogFragment {
    /**
     * The Push Alert message view.
     */
    public TextView messageView;

    /**
     * The same lock-screen flags as FcmAlertActivity; onCreateView adds them to the host
     * activity's window.
     */
    public final int windowFlags =
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    /**
     * {@inheritDoc}.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        LogUtils.dMethodName();

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Only the buttons close the alert; a touch outside it does nothing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setWindowAnimations(0);
        // Requested on the new dialog before the fragment's view is set as its content, as
        // requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Starts as locked, so a missing KeyguardManager gives the locked styling.
        boolean keyguardFlg = true;

        KeyguardManager myKM = (KeyguardManager)getActivity().getSystemService(Context.KEYGUARD_SERVICE);

        if (myKM != null) {
            keyguardFlg = myKM.inKeyguardRestrictedInputMode();
        } else {
            LogUtils.d("Keyguard manager is NULL");
        }

        if (keyguardFlg) {
            LogUtils.d("Keyguard");
            // Locked: fully dimmed with a white background; unlocked: transparent.
            // FcmAlertActivity.onResume later sets the background again.
            dialog.getWindow().setDimAmount(1);
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.WHITE));
        } else {
            LogUtils.d("Not Keyguard");
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        LogUtils.dMethodName();

        // Applied to the host's window here, so the alert can show over the lock screen as soon as
        // the view is built.
        getActivity().getWindow().addFlags(windowFlags);

        View rootView = inflater.inflate(
                R.layout.jp_ne_gallenor_lib_fragment_push_dialog, container,
                false);

        TextView tv = rootView.findViewById(R.id.jp_ne_gallenor_lib_gcm_dialog_title);

        // The name LicenseFragment stored; an empty string when it was never set.
        String title = G.libPrefs.getString("lib_pref_application_name", "");
        tv.setText(title);

        messageView = rootView.findViewById(R.id.jp_ne_gallenor_lib_gcm_dialog_text);

        // Relies on arguments being set, as FcmAlertActivity always does; when the text is null,
        // the layout's own text stays.
        String content = getArguments().getString("contentText");

        if (content != null) {
            messageView.setText(content);
        }

        Button negativeButton = rootView.findViewById(R.id.jp_ne_gallenor_lib_gcm_dialog_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                LogUtils.d("onClick Cancel");

                DialogCallbackListener dcl =
                        ((DialogCallbackListener)FcmAlertDialogFragment.this.getActivity());

                // The host activity must implement DialogCallbackListener, otherwise the cast
                // throws.
                dcl.onDialogClosedWithNegative();
            }
        });

        Button positiveButton = rootView.findViewById(R.id.jp_ne_gallenor_lib_gcm_dialog_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                LogUtils.d("onClick OK");
                DialogCallbackListener activity =
                        ((DialogCallbackListener)FcmAlertDialogFragment.this.getActivity());
                // Passes opId 0 and null args; FcmAlertActivity's handler does not read either.
                activity.onDialogClosedWithPositive(0, null);
            }
        });

        return rootView;
    }
    /**
     * Set text for the message.
     *
     * @param text
     */
    public void setText(final String text) {
        LogUtils.dMethodName();
        // Does nothing before onCreateView has found the message view.
        if (messageView != null) {
            LogUtils.d("text update : " + text);
            messageView.setText(text);
        }
    }
}
