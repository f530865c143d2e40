/*
 * Robolectric shadows that replace only the calls that fetch a token or check Play services. Both
 * Firebase token calls return the shared static token: the newer API wraps it in an already
 * completed Task, and the older one returns it directly. The availability check always reports
 * SUCCESS. A test can set token before the code under test asks for it.
 */
package jp.lg.tokushima.naka.town.bousaiapp.push;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part that needs Google's servers or the Play Store: Play services present and the token
 * Firebase would hand out. The real Firebase and Play services classes stay in use for everything else.
 */
public class HostShadows {

    /** The token Firebase hands out in these tests. */
    public static String token = "fcm-token-new";

    @Implements(FirebaseMessaging.class)
    public static class ShadowFirebaseMessaging {
        @Implementation
        protected Task<String> getToken() {
            // Tasks.forResult gives a finished task, so listeners added to it get the token
            // without waiting.
            return Tasks.forResult(token);
        }
    }

    @Implements(FirebaseInstanceId.class)
    public static class ShadowFirebaseInstanceId {
        @Implementation
        protected String getToken() {
            return token;
        }
    }

    @Implements(GooglePlayServicesUtil.class)
    public static class ShadowGooglePlayServicesUtil {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }
}
