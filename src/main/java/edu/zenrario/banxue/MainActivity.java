package edu.zenrario.banxue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The start: a WebView on the portal that drives the updater and the online notifications through
 * the activity's lifecycle.
 */
public final class MainActivity extends Activity {
    private WebView web;
    private AppUpdater updater;
    private OnlineNotifications notifications;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                var uri = request.getUrl();
                if (updater.intercept(uri)) return true;
                if (!"bnbu-app".equals(uri.getScheme()) || !"notifications".equals(uri.getHost())) return false;
                notifications.settings();
                return true;
            }
        });
        setContentView(web);
        updater = new AppUpdater(this);
        notifications = new OnlineNotifications(this);
        web.loadUrl(BuildConfig.WEB_ORIGIN);
        // The launch intent is passed only after both helpers exist; intents that arrive while the
        // activity runs come through onNewIntent.
        notifications.accept(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        notifications.accept(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updater.resume();
        notifications.resume();
    }

    @Override
    protected void onPause() {
        // The helpers pause before super.onPause, the reverse of the order used in onResume.
        updater.pause();
        notifications.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updater.close();
        notifications.close();
        web.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code reaches the updater; the result code and data are not passed on.
        updater.result(requestCode);
    }

    /**
     * Loads the given URL in the portal WebView, replacing the current page.
     */
    void openNotificationPage(String page) {
        web.loadUrl(page);
    }
}
