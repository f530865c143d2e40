package jp.lg.tokushima.naka.town.bousaiapp.fragments;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.ne.gallenor.lib.base.BaseFragment;

/**
 * Nakacho application dependency class of {@link BaseFragment}.
 *
 */
public abstract class NakachoFragment extends BaseFragment {
    /**
     * Shows Android Alert Dialog
     *
     * @param message Dialog Message
     */
    public void showAlertDialog(String message) {
        // With a null listener the OK button only closes the dialog.
        showAlertDialog(message, null);
    }

    /**
     * Shows Android Alert Dialog
     *
     * @param message  Dialog Message
     * @param listener listener for Positive Button
     */
    public void showAlertDialog(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.common_ok), listener);
        Dialog dialog = builder.create();
        // A touch outside does not close it; the OK button or back does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
