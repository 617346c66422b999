/*
 * Calls StatRecorder and HttpClient against the portal API and checks what reaches an
 * HttpCallback. The first test parses the list answer into DownloadActBean objects. The second
 * test covers status updates that are kept and updates that are refused. The third checks that a
 * non-200 status arrives as an error string.
 */
package common.app.core;

import static com.telvafen.dabaoapp.Host.until;
import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.telvafen.dabaoapp.Host;
import com.telvafen.dabaoapp.bean.DownloadActBean;
import com.telvafen.dabaoapp.bean.DownloadListBean;

import common.app.core.util.HttpClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatRecorderTest {
    /**
     * Answers are collected in arrival order; errors get an "error " prefix so the two paths can
     * be told apart.
     */
    List<String> answers = new ArrayList<>();

    HttpClient.HttpCallback callback = new HttpClient.HttpCallback() {
        @Override
        public void onSuccess(String data) {
            answers.add(data);
        }

        @Override
        public void onError(String error) {
            answers.add("error " + error);
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.backend();
    }

    @Test
    public void theListAnswerReachesTheCallbackAsBeans() throws Exception {
        StatRecorder.getDownloadList("1001", "t1001", callback);
        until(() -> !answers.isEmpty());

        List<DownloadActBean> beans = new Gson().fromJson(answers.get(0), DownloadListBean.class).getResponse();
        assertEquals(4, beans.size());
        DownloadActBean first = beans.get(0);
        assertEquals(101, first.getId());
        assertEquals(1001, first.getUid());
        assertEquals("com.games.starfall", first.getPackage_name());
        assertEquals("http://cdn.portal.example/apk/starfall.apk", first.getPath());
        assertEquals(1, first.getStatus());
        assertEquals(3, beans.get(3).getStatus());
    }

    @Test
    public void aStatusChangeIsKeptAndARefusalReachesOnSuccessWithCodeZero() throws Exception {
        // Record 102 belongs to uid 1001 and is updated, so the answer has code 1. Record 201
        // belongs to another user, and the empty token is turned away before any lookup. Both
        // refusals come back as code 0 through onSuccess and leave the stored status unchanged
        // (102 stays 6).
        StatRecorder.updateRecord("1001", "t1001", 102, "6", callback);
        until(() -> answers.size() == 1);
        StatRecorder.updateRecord("1001", "t1001", 201, "6", callback);
        until(() -> answers.size() == 2);
        StatRecorder.updateRecord("1001", "", 102, "4", callback);
        until(() -> answers.size() == 3);

        assertEquals(1, new JSONObject(answers.get(0)).getInt("code"));
        assertEquals(0, new JSONObject(answers.get(1)).getInt("code"));
        assertEquals(0, new JSONObject(answers.get(2)).getInt("code"));
        assertEquals(6, Host.record(102).get("status").getAsInt());
        assertEquals(1, Host.record(201).get("status").getAsInt());
    }

    @Test
    public void anAnswerOtherThan200IsAnError() throws Exception {
        // A path the backend does not know is answered 404, which HttpClient passes to onError as
        // "HTTP 404".
        HttpClient.request("http://api.portal.example/index/unknown", new HashMap<>(), callback);
        until(() -> !answers.isEmpty());
        assertEquals("error HTTP 404", answers.get(0));
    }
}
