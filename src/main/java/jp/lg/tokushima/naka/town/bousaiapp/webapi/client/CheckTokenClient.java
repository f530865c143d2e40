/*
 * Asks the server over GET whether a token is registered for a display number and device code, and
 * reports the answer to a TokenExistsCallback. getTokenExists puts the request on its own Volley
 * queue. Volley then calls onResponse, which uses parseResponse to get the boolean, or calls
 * onError when the request fails.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.client;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.CheckTokenApi;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.CheckTokenEntity;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONObject;

public class CheckTokenClient {

    public final Context context;

    public CheckTokenClient(Context context) {
        this.context = context;
    }

    public void getTokenExists(String displayNumber, String deviceCode, TokenExistsCallback callback) {
        LogUtils.d( "getTokenExists: displayNumber=" + displayNumber + ", deviceCode=" + deviceCode );
        StringRequest request = new StringRequest(Request.Method.GET, CheckTokenApi.getRequest(displayNumber, deviceCode),
                response -> onResponse(callback, response),
                error -> onError(callback, error)
        );
        applyRetryPolicy(request);
        // The queue is stopped once its request has finished, so its threads end.
        RequestQueue queue = Volley.newRequestQueue(context);
        // Registered before add, so even a request that finishes at once still stops the queue.
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * Exceptions from parsing are logged and passed to tokenExistsError. So is any exception
     * thrown inside tokenExistsReceived, so a success handler that throws also gets the error
     * call.
     */
    private void onResponse(TokenExistsCallback callback, String response) {
        try {
            parseResponse(response, callback);
        } catch (Exception e) {
            LogUtils.w("CheckTokenAPIで例外" + e.getMessage());
            callback.tokenExistsError(e);
        }
    }


    /**
     * The VolleyError stays the cause, so HTTP status and timeout details remain reachable through
     * getCause.
     */
    public static void onError(TokenExistsCallback callback, VolleyError error) {
        callback.tokenExistsError(new Exception("Network Error.", error));
    }

    public final void applyRetryPolicy(Request request) {
        request.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * A body that is not a JSON object makes new JSONObject throw, and a result other than "1"
     * throws too. A missing or null token_exists reports false.
     */
    public final void parseResponse(String response, TokenExistsCallback callback) throws Exception {
        CheckTokenEntity entity = new CheckTokenEntity();
        entity.parseJSON(new JSONObject(response));
        if (!entity.isResultSuccess())
            throw new Exception("Invalid response result.");
        callback.tokenExistsReceived(entity.token_exists);
    }

    public interface TokenExistsCallback {
        void tokenExistsReceived(boolean result);
        void tokenExistsError(Exception e);
    }
}
