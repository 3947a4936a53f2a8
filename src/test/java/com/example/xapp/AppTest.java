package com.example.xapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity app;

    @Before
    public void startApp() {
        app = Page.start();
    }

    private JSONObject ok(String plugin, String method, String options) throws Exception {
        JSONObject answer = Page.call(app, plugin, method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    @Test
    public void startRegistersThePluginsAndAnswersThroughTheBridge() throws Exception {
        Bridge bridge = app.getBridge();
        for (String plugin : new String[]{"UpdateManager", "Scoreboard", "Competitions"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        assertEquals(0, ok("Competitions", "listCompetitions", "{}").getJSONArray("competitions").length());
    }
}
