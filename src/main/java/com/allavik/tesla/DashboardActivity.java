/*
 * The car dashboard: a local page with command buttons and a status line. Buttons call the
 * "bridge" interface; the reply comes back through the page's done(msg) and the status is read
 * again, off the main thread, then shown through status(text).
 */
package com.allavik.tesla;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import unnamed.CarVoiceMessages;
import unnamed.DashboardBridge;
import unnamed.MicTestTask;

public class DashboardActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView web;
    private volatile String status = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new DashboardBridge(this), "bridge");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                callRefresh(DashboardActivity.this, true);
            }
        });
        web.loadUrl("file:///android_asset/dashboard.html");
        setContentView(web);
    }

    public static Handler getMainHandler(DashboardActivity activity) {
        return activity.main;
    }

    public static void runJs(DashboardActivity activity, String js) {
        activity.web.evaluateJavascript(js, null);
    }

    /** Reads the car's status on a worker thread; loading shows "…" first while it runs. */
    public static void callRefresh(DashboardActivity activity, boolean loading) {
        if (loading) runJs(activity, "status(\"…\")");
        new Thread(() -> {
            activity.status = CarVoiceMessages.getCarStatus(activity);
            activity.main.post(new MicTestTask(activity, loading, (byte) 0));
        }).start();
    }

    /** On the main thread: shows the status that callRefresh read. */
    public static void callbackRefreshStatus(DashboardActivity activity, boolean loading) {
        runJs(activity, "status(" + JSONObject.quote(String.valueOf(activity.status)) + ")");
    }
}
