package com.example.xapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: does the web page's part. It launches MainActivity as Android does, posts each
 * call of the file named by -Dcalls (one a line: Plugin.method {json options}) to Capacitor's
 * androidBridge as native-bridge.js does, and prints the answer that comes back.
 * Run: mvn -q test -Dtest=Page -Dcalls=FILE. The tests call the app through start and call.
 */
@RunWith(RobolectricTestRunner.class)
public class Page {
    private static int callbackId;

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Calls Plugin.method and returns what the bridge hands to window.Capacitor.fromNative: success,
     * and data or error.
     */
    static JSONObject call(MainActivity activity, String pluginMethod, String options) throws Exception {
        String[] target = pluginMethod.split("\\.", 2);
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", target[0]).put("methodName", target[1]).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The plugin runs on Capacitor's own thread and posts its answer to the main thread.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
        }
        throw new AssertionError("no answer to " + pluginMethod);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split(" ", 2);
            if (parts[0].isEmpty()) {
                continue;
            }
            JSONObject answer = call(activity, parts[0], parts.length > 1 ? parts[1] : "{}");
            System.out.println(parts[0] + " -> " + (answer.getBoolean("success")
                    ? "success " + answer.optJSONObject("data")
                    : "error: " + answer.getJSONObject("error").getString("message")));
        }
    }
}
