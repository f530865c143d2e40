package jp.ne.gallenor.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import jp.ne.gallenor.lib.G;

/**
 * Runtime permission utility
 */
public final class PermissionUtils {

    public interface PermissionSuppressListener {
        void onPermissionSuppress();
    }

    /**
     * request permission
     *
     * @param activity The activity to request permission
     * @param requestCode request code
     * @param permissions The permission to be requested
     */
    public static void requestPermission(@NonNull Activity activity, int requestCode, @NonNull String... permissions) {

        // Does nothing when every permission is already granted.
        if (!isPermissionGranted(activity, permissions)) {
            // 拒否されていた場合の処理
            if (isPermanentlyDenied(activity, permissions)) {
                if (activity instanceof PermissionSuppressListener) {
                    PermissionSuppressListener listener = (PermissionSuppressListener) activity;
                    listener.onPermissionSuppress();
                }
            }
            // 未許可リストを作成
            List<String> list = new ArrayList<>();
            for (String permission : permissions) {
                if (!isPermissionGranted(activity, permission)) {
                    list.add(permission);
                    // Remembered so that a later missing rationale can mean a permanent denial.
                    G.libPrefs.setBoolean("lib_pref_permission_requested_" + permission, true);
                }
            }
            // 未許可のみリクエスト を要求する
            ActivityCompat.requestPermissions(activity, list.toArray(new String[list.size()]), requestCode);
        }
    }

    /**
     * whether you have been permanently rejected
     *
     * @param activity The activity to request permission
     * @param permissions Authority to be awarded for inquiry
     * @return Returns true if you have been permanently denied permission
     */
    public static boolean isPermanentlyDenied(Activity activity, String... permissions) {
        for (String permission : permissions) {

            // Returns on the first permission that was requested before and is both un-granted and
            // without rationale. Before the first request there is no rationale either.
            if (!isPermissionGranted(activity, permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                    && G.libPrefs.getBoolean("lib_pref_permission_requested_" + permission, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether all the permissions I inquired are granted
     *
     * @param grantResults Array of permission results
     * @return Returns true if it is granted
     */
    public static boolean isGranted(@NonNull int[] grantResults) {
        // An empty result array, which a cancelled request can deliver, counts as not granted.
        if (grantResults.length < 1) {
            return false;
        }
        boolean isGranted = true;
        for (int grantResult : grantResults) {
            if (isGranted && grantResult != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
        }
        return isGranted;
    }

    /**
     * Permission check for a specified permission
     *
     * @param context process context
     * @param permissions Authority to be granted
     * @return Returns true if permission is granted
     */
    public static boolean isPermissionGranted(@NonNull Context context, @NonNull String... permissions) {
        // An empty list of permissions counts as granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
