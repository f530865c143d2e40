/*
 * Wraps Android runtime-permission checks and requests for one or more permissions at a time.
 * requestPermission drives the flow: it does nothing if every permission is granted. Otherwise it
 * uses isPermissionSuppressed to decide whether to notify an activity that implements
 * PermissionSuppressListener, then requests only the missing permissions. isGranted reads the
 * result array delivered afterwards.
 */
package jp.lg.tokushima.naka.town.bousaiapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtil {

    /**
     * Returns true as soon as one permission is denied and the system advises no rationale. That
     * pairing also occurs before the permission was ever requested, not only after the user
     * blocked prompts.
     */
    public static boolean isPermissionSuppressed( @NonNull Activity activity, @NonNull String... permissions ) {
        for( String permission : permissions ) {
            if( !isPermissionGranted( activity, permission ) &&
                !ActivityCompat.shouldShowRequestPermissionRationale( activity, permission ) ) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGranted( @NonNull final int[] grantResults ) {
        // An empty result array, as delivered when a request is interrupted, counts as not
        // granted.
        if( grantResults.length < 1 ) {
            return false;
        }

        boolean result = true;
        // After the first denied entry the loop skips the rest, so the result is true only if
        // every entry is PERMISSION_GRANTED.
        for( int grantResult : grantResults ) {
            if( !result ) {
                continue;
            }
            result = grantResult == PackageManager.PERMISSION_GRANTED;
        }

        return result;
    }

    public static boolean isPermissionGranted( @NonNull Context context, @NonNull String... permissions ) {
        for( String permission : permissions ) {
            if( ContextCompat.checkSelfPermission( context, permission ) != PackageManager.PERMISSION_GRANTED ) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission( @NonNull Activity activity, int requestCode,
                                          @NonNull String... permissions ) {
        if( !isPermissionGranted( activity, permissions ) ) {
            // The listener is only notified; the request below is still made.
            if( isPermissionSuppressed( activity, permissions ) &&
                activity instanceof PermissionSuppressListener )  {
                ((PermissionSuppressListener) activity).onPermissionSuppress();
            }

            // Already granted permissions are left out, and the outcome returns with requestCode
            // to the activity's permission callback.
            final List<String> permissionList = new ArrayList<>();
            for( String permission : permissions ) {
                if( !isPermissionGranted( activity, permission ) ) {
                    permissionList.add( permission );
                }
            }

            ActivityCompat.requestPermissions( activity, permissionList.toArray(
                    new String[ permissionList.size() ] ), requestCode );
        }
    }

    public interface PermissionSuppressListener {

        void onPermissionSuppress();
    }

}
