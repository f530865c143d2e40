/*
 * Registers a device's token with the server by POSTing the API key, device code and display
 * number as form fields, then reports success or failure to an UpdateTokenCallback.
 * updateDeviceToken puts the request on its own Volley queue. Volley calls onResponse, which
 * checks the result through parseResponse, or calls onError when the request fails. The success
 * call carries no data.
 */
package jp.lg.tokushima.naka.town.bousaiapp.webapi.client;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.lg.tokushima.naka.town.bousaiapp.C;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.apis.UpdateTokenApi;
import jp.lg.tokushima.naka.town.bousaiapp.webapi.entities.UpdateTokenEntity;
import jp.ne.gallenor.lib.network.webapi.bousai.BaseAPI;
import jp.ne.gallenor.lib.utils.LogUtils;

import org.json.JSONObject;

public class UpdateTokenClient {

    public final Context context;

    public UpdateTokenClient(Context context) {
        this.context = context;
    }

    /**
     * The device code comes first here, the reverse of CheckTokenClient.getTokenExists. Swapping
     * the arguments sends each value under the other field name.
     */
    public void updateDeviceToken(String deviceCode, String displayNumber, UpdateTokenCallback callback) {
        LogUtils.d("UpdateTokenClient:updateDeviceToken() start");
        StringRequest request = new StringRequest(Request.Method.POST, UpdateTokenApi.getRequest(),
                response -> onResponse(callback, response),
                error -> onError(callback, error)
        ) {
            // Volley calls getParams when it encodes the POST body, so the captured arguments and
            // the API key are read at that moment.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("key", BaseAPI.getAPIKey());
                params.put("device_code", deviceCode);
                params.put("display_number", displayNumber);
                return params;
            }
        };
        applyRetryPolicy(request);
        // Each call has its own queue, stopped once its request has finished, so its threads end.
        RequestQueue queue = Volley.newRequestQueue(context);
        // Registered before add, so a request that completes immediately still stops its queue.
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * Exceptions from parsing, and any thrown by updateTokenReceived, are logged with their stack
     * trace and passed to updateTokenError.
     */
    private void onResponse(UpdateTokenCallback callback, String response) {
        try {
            LogUtils.d("UpdateTokenClient: parseUpdateTokenApiResponse");
            parseResponse(response, callback);
        } catch (Exception e) {
            LogUtils.w("UpdateTokenClient:updateDeviceToken():" + e.getMessage() + "stacktrace:" + Arrays.toString(e.getStackTrace()));
            callback.updateTokenError(e);
        }
    }

    /**
     * The VolleyError is kept as the cause, so status and timeout details stay reachable.
     */
    public static void onError(UpdateTokenCallback callback, VolleyError error) {
        callback.updateTokenError(new Exception("Network Error.", error));
    }

    public final void applyRetryPolicy(Request request) {
        request.setRetryPolicy(new DefaultRetryPolicy(C.Network.HTTP_CONNECTION_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Non-JSON bodies throw from new JSONObject, and only a result of "1" reaches
     * updateTokenReceived. The parsed display_number is not passed on.
     */
    public final void parseResponse(String response, UpdateTokenCallback callback) throws Exception {
        UpdateTokenEntity entity = new UpdateTokenEntity();
        entity.parseJSON(new JSONObject(response));
        if (entity.isResultSuccess())
            callback.updateTokenReceived();
        else
            throw new Exception("Invalid response result.");
    }

    public interface UpdateTokenCallback {
        void updateTokenReceived();
        void updateTokenError(Exception e);
    }
}
