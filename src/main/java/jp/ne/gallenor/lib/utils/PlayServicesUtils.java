/*
 * Tests whether Google Play services can be used by the given activity. For errors the user can
 * resolve, it shows the platform's error dialog, and cancelling that dialog finishes the activity.
 */
package jp.ne.gallenor.lib.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/** Check google play service available or not.
 */
public final class PlayServicesUtils {

	/** check whether google play services.
	 * @param activity activity.
	 * @return true : possiblem false : impossible.
	 */
	public static boolean checkGooglePlayServices(final Activity activity) {
		final int playIsAvailableInt = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		// Only the four listed codes show a dialog; any other non-success code returns false with
		// nothing shown.
		switch (playIsAvailableInt) {
		case ConnectionResult.SUCCESS:
			return true;
		case ConnectionResult.SERVICE_DISABLED:
		case ConnectionResult.SERVICE_INVALID:
		case ConnectionResult.SERVICE_MISSING:
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
					playIsAvailableInt, activity, 0);
			dialog.setOnCancelListener(new Dialog.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0) {
					activity.finish();
				}
			});
			dialog.show();
		}
		// false is also returned after the dialog is shown, so the caller should stop until the
		// user resolves the problem.
		return false;
	}

}
