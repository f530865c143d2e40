package jp.ne.gallenor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.lg.tokushima.naka.town.bousaiapp.AppTestBase;
import jp.ne.gallenor.lib.db.entities.PushEntity;
import jp.ne.gallenor.lib.db.models.PushModel;
import jp.ne.gallenor.lib.models.bousai.AreaInfo;
import jp.ne.gallenor.lib.network.webapi.bousai.GetGroupInfo;
import jp.ne.gallenor.lib.network.webapi.bousai.GetStaticJanpiInfoStatus;
import jp.ne.gallenor.lib.network.webapi.bousai.GetWarningMessage;
import jp.ne.gallenor.lib.network.webapi.bousai.PutJanpiInfoStatus;
import jp.ne.gallenor.lib.utils.DbUtils;

/** L8: the web API helpers a caller uses, sent with Volley as the library's own calls are. */
public class LibWebApiTest extends AppTestBase {

    private JSONObject fetch(int method, String url) {
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        Object[] answer = new Object[1];
        queue.add(new JsonObjectRequest(method, url, null, r -> answer[0] = r, e -> answer[0] = e));
        waitFor(() -> answer[0] != null);
        queue.stop();
        return (JSONObject) answer[0];
    }

    private static void push(String id, boolean acquired) {
        PushEntity e = new PushEntity();
        e.push_id = id;
        e.push_type = "notification";
        e.message = "新着";
        e.is_acquired = DbUtils.setBoolean(acquired);
        PushModel.insert(G.libDb, e);
    }

    @Test
    public void warningMessagesFillTheirPushRows() {
        push("W001", false);
        push("W002", false);
        push("W003", true);
        G.libPrefs.setString("lib_pref_user_registered_area_1", new Gson().toJson(new AreaInfo("徳島県", "36", "那賀町", "3636800", "360020")));

        String url = GetWarningMessage.getRequest(PushModel.selectNotAcquired(G.libDb, 10, "notification"));
        JSONObject answer = fetch(Request.Method.GET, url);
        Map<String, String> sent = server.received("GetWarningMessage").get(0);
        assertEquals("naka-dev-api-key", sent.get("key"));
        assertEquals("3636800", sent.get("areaInformation_city_codes[0]"));
        assertTrue(sent.containsValue("W001") && sent.containsValue("W002") && !sent.containsValue("W003"));

        assertTrue(GetWarningMessage.updateEntity(answer));
        PushEntity w1 = PushModel.selectPushId(G.libDb, "W001");
        assertEquals("那賀町に大雨警報（土砂災害）が発表されました", w1.headline);
        assertEquals("1", w1.category);
        assertEquals("徳島地方気象台", w1.publisher);
        assertEquals("2024-06-15 05:10:00", w1.report_time);
        assertEquals("新着", w1.message);
        assertEquals(DbUtils.setBoolean(true), w1.is_acquired);
        // W002 is for Anan, outside the registered areas: not answered, still not acquired
        assertEquals(DbUtils.setBoolean(false), PushModel.selectPushId(G.libDb, "W002").is_acquired);
    }

    @Test
    public void groupInfoAndJanpiStatusAreAnswered() throws Exception {
        String url = new GetGroupInfo().getRequest();
        assertTrue(url, url.endsWith("GetGroupInfo?app_code=\"36368\"&key=naka-dev-api-key"));
        // Android's HttpURLConnection (OkHttp) percent-encodes the quotes; the JVM's sends them raw,
        // which the JDK server refuses (400), so the test does the platform's part here.
        JSONObject groups = fetch(Request.Method.GET, url.replace("\"", "%22"));
        assertEquals("1", groups.getString("result"));
        assertEquals(3, groups.getJSONArray("groups").length());
        assertEquals("G101", groups.getJSONArray("groups").getJSONObject(1).getString("group_code"));

        assertTrue(PutJanpiInfoStatus.parseResponse(fetch(Request.Method.POST, PutJanpiInfoStatus.getRequest())));
        assertTrue(GetStaticJanpiInfoStatus.parseResponse(fetch(Request.Method.GET, GetStaticJanpiInfoStatus.getRequest())));
        G.apiKey = "wrong-key";
        assertFalse(PutJanpiInfoStatus.parseResponse(fetch(Request.Method.POST, PutJanpiInfoStatus.getRequest())));
        assertFalse(GetWarningMessage.updateEntity(fetch(Request.Method.GET, GetWarningMessage.getRequest("W001"))));
    }
}
