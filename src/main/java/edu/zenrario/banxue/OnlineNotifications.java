/*
 * Shows Android notifications for new campus messages while the app is in use, driven by a
 * WebSocket that pushes snapshots of the account's notification ids. A 5-second heartbeat on the
 * main thread watches the WebView cookie for the web origin. When the cookie changes, it drops the
 * socket and any shown notifications, and it reconnects when no socket is open. Each snapshot is
 * compared with a per-account seen set in SharedPreferences to decide which ids to show. A tapped
 * notification comes back through accept, which resolves the target page over HTTP on OkHttp's
 * executor.
 */
package edu.zenrario.banxue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

final class OnlineNotifications {
    private static final String origin = BuildConfig.WEB_ORIGIN;
    private final MainActivity activity;
    /**
     * All mutable state below is read and written only on the main looper; socket callbacks and
     * the background lookup post back here before touching it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    /**
     * Redirects are not followed, so the cookie header is not resent to a redirect target, and a
     * redirect counts as unsuccessful in read.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .build();
    private WebSocket socket;
    private boolean active;
    private boolean connecting;
    private boolean resolving;
    /**
     * Every connect and disconnect increments this, and callbacks compare it with their captured
     * epoch, so a superseded socket or lookup cannot change the state of a newer one.
     */
    private int generation;
    private String pendingNotice;
    private String pendingOwner;
    /**
     * Last cookie seen for the origin; empty means no session, and the heartbeat only connects
     * when it is non-empty.
     */
    private String cookie = "";
    /**
     * Account id from the latest snapshot; it stays empty until one arrives, and accept defers
     * resolving until then.
     */
    private String owner = "";

    OnlineNotifications(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("online-notifications", Activity.MODE_PRIVATE);
        NotificationAccess.createChannels(activity);
    }

    void resume() {
        active = true;
        // Removing first keeps a repeated resume from starting a second heartbeat loop.
        main.removeCallbacks(heartbeat);
        main.post(heartbeat);
    }

    void pause() {
        active = false;
        main.removeCallbacks(heartbeat);
        disconnect();
    }

    void close() {
        pause();
        // After shutdown the executor rejects new tasks, so background lookups in resolvePending
        // cannot run again.
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            var current = Optional.ofNullable(CookieManager.getInstance().getCookie(origin)).orElse("");
            // A changed cookie means a different or ended session, so the old socket and
            // notifications for the previous account are dropped before the new cookie is adopted.
            if (!current.equals(cookie)) {
                disconnect();
                clearShown();
                owner = "";
                cookie = current;
            }
            // Failed or closed sockets clear these fields, so the next tick, at most 5 seconds
            // later, retries.
            if (socket == null && !connecting && !cookie.isEmpty()) connect();
            main.postDelayed(this, 5_000);
        }
    };

    private void disconnect() {
        // Incrementing the generation makes callbacks still pending from the cancelled socket
        // ignore themselves.
        generation++;
        connecting = false;
        if (socket != null) {
            socket.cancel();
            socket = null;
        }
    }

    /**
     * Compares with the live cookie at call time, with a missing cookie read as empty, so results
     * for a session that has since changed are dropped.
     */
    private boolean currentCookie(String value) {
        return Objects.equals(value, Optional.ofNullable(CookieManager.getInstance()
            .getCookie(origin)).orElse(""));
    }

    private void connect() {
        connecting = true;
        // The captured epoch and session tie this socket's callbacks to this one connection.
        var epoch = ++generation;
        var session = cookie;
        var url = origin.replaceFirst("^https:", "wss:").replaceFirst("^http:", "ws:") + "/android-notifications/socket";
        var request = new Request.Builder()
            .url(url)
            .header("Origin", origin)
            .header("Cookie", session)
            .build();
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override public void onMessage(WebSocket webSocket, String text) {
                main.post(() -> {
                    // Dropped if a newer connection exists, the app is paused or the cookie
                    // changed; malformed JSON is ignored.
                    if (epoch != generation || !active || !currentCookie(session)) return;
                    try { snapshot(new JSONObject(text)); } catch (JSONException ignored) {}
                });
            }

            @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                main.post(() -> {
                    if (epoch == generation) {
                        socket = null;
                        connecting = false;
                    }
                });
            }

            @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                main.post(() -> {
                    if (epoch == generation) {
                        socket = null;
                        connecting = false;
                    }
                });
            }

            @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                // Replies to the server's close so the closing handshake completes.
                webSocket.close(code, reason);
                // Close codes 4401 and 4403 also reset the owner and remove shown notifications.
                if (code == 4401 || code == 4403) main.post(() -> {
                    if (epoch == generation) {
                        owner = "";
                        clearShown();
                    }
                });
                main.post(() -> {
                    if (epoch == generation) {
                        connecting = false;
                        socket = null;
                    }
                });
            }
        });
    }

    private void snapshot(JSONObject body) throws JSONException {
        // Only snapshot messages are handled; a missing accountID or notifications array throws,
        // and the caller drops the message.
        if (!"snapshot".equals(body.optString("type"))) return;
        var accountID = body.getString("accountID");
        if (accountID.isEmpty()) return;
        // A different account clears the notifications shown for the previous one.
        if (!owner.equals(accountID)) {
            clearShown();
            owner = accountID;
        }
        // The opt-in dialog appears once, on the first snapshot; asked is stored before showing so
        // later snapshots do not reopen it.
        if (!prefs.getBoolean("asked", false)) {
            prefs.edit().putBoolean("asked", true).apply();
            new AlertDialog.Builder(activity)
                .setTitle("开启在线消息提醒")
                .setMessage("使用 App 时接收新消息通知。关闭 App 或长时间锁屏后可能无法及时提醒，重新打开可查看未读消息。")
                .setPositiveButton("开启", (dialog, which) -> {
                    prefs.edit().putBoolean("enabled", true).apply();
                    NotificationAccess.request(activity);
                })
                .setNegativeButton("暂不开启", null)
                .show();
        }
        var seenKey = "seen:" + accountID;
        // Without a stored set this is the account's first snapshot, so its ids are only recorded,
        // not shown, which avoids a burst for existing messages.
        var hadSeen = prefs.contains(seenKey);
        var seen = new LinkedHashSet<>(prefs.getStringSet(seenKey, Collections.emptySet()));
        var items = body.getJSONArray("notifications");
        // The stored set comes back in no order. Each listed id is moved to the end, so ids this
        // snapshot no longer lists are evicted first by the 500 cap. Runs from the last entry to the
        // first, so after those, later array entries are evicted first.
        for (var index = items.length() - 1; index >= 0; index -= 1) {
            var id = items.getJSONObject(index).optString("id");
            // Empty ids and ids over 200 characters are skipped, the same limit accept applies.
            if (id.isEmpty() || id.length() > 200) continue;
            // Shown only if unseen, enabled by the user and allowed by the system; otherwise the
            // id is still marked seen.
            if (!seen.contains(id) && hadSeen && prefs.getBoolean("enabled", false) && NotificationAccess.allowed(activity)) show(accountID, id);
            seen.remove(id);
            seen.add(id);
        }
        while (seen.size() > 500) seen.remove(seen.iterator().next());
        prefs.edit().putStringSet(seenKey, seen).apply();
        // A notice tapped before any snapshot arrived is resolved now that the owner is known.
        if (pendingNotice != null && !resolving) resolvePending();
    }

    private void show(String accountID, String id) {
        // Encoding account and id in the action makes each PendingIntent distinct even though
        // every one uses request code 0.
        var launch = new Intent(activity, MainActivity.class)
            .setAction("notification:" + accountID + ":" + id)
            .putExtra("notice", id)
            .putExtra("recipient", accountID)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        var intent = PendingIntent.getActivity(activity, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        var notification = new NotificationCompat.Builder(activity, "campus_messages")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("会同里")
            .setContentText("你有一条新的校园通知，点击查看")
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(intent)
            .build();
        try {
            // The id is used as the tag, so a repeated id replaces its notification; a
            // SecurityException is ignored.
            activity.getSystemService(NotificationManager.class).notify(id, 0, notification);
        } catch (SecurityException ignored) {}
    }

    private void clearShown() {
        // Cancels every notification this app posted, not only those of one account.
        activity.getSystemService(NotificationManager.class).cancelAll();
    }

    void settings() {
        // Reported as on only when both the stored preference and the system permission agree.
        var state = prefs.getBoolean("enabled", false) && NotificationAccess.allowed(activity) ? "已开启" : "未开启";
        new AlertDialog.Builder(activity)
            .setTitle("在线消息提醒 · " + state)
            .setMessage("使用 App 时检查新通知，通常延迟约 5 秒。后台、锁屏或关闭 App 后不保证及时收到。")
            .setPositiveButton("开启提醒", (dialog, which) -> {
                // Both buttons set asked, so the first-snapshot dialog will not appear afterwards.
                prefs.edit().putBoolean("enabled", true).putBoolean("asked", true).apply();
                NotificationAccess.request(activity);
            })
            .setNeutralButton("系统设置", (dialog, which) -> NotificationAccess.openSettings(activity))
            .setNegativeButton("关闭提醒", (dialog, which) -> {
                prefs.edit().putBoolean("enabled", false).putBoolean("asked", true).apply();
                clearShown();
            })
            .show();
    }

    void accept(Intent intent) {
        if (intent == null) return;
        var id = intent.getStringExtra("notice");
        var account = intent.getStringExtra("recipient");
        // Removing the extras makes a later call with this same intent return early.
        intent.removeExtra("notice");
        intent.removeExtra("recipient");
        if (id == null || account == null || id.length() > 200 || account.length() > 200) return;
        pendingNotice = id;
        pendingOwner = account;
        // With no owner yet, the notice waits for a snapshot to call resolvePending.
        if (!owner.isEmpty()) resolvePending();
    }

    /**
     * Blocks the calling thread; non-2xx responses, including redirects, and missing bodies throw.
     */
    private JSONObject read(String path, String session) throws Exception {
        var request = new Request.Builder().url(origin + path).header("Cookie", session).header("Accept", "application/json").build();
        try (var response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new Exception("Unavailable");
            return new JSONObject(response.body().string());
        }
    }

    private void resolvePending() {
        // Only one lookup runs at a time; a notice accepted meanwhile stays pending until the next
        // snapshot.
        if (resolving || pendingNotice == null) return;
        var notice = pendingNotice;
        var account = pendingOwner;
        var session = cookie;
        // Epoch and session are captured so the result is discarded if the connection or cookie
        // changed during the lookup.
        var epoch = generation;
        pendingNotice = null;
        pendingOwner = null;
        resolving = true;
        client.dispatcher().executorService().execute(() -> {
            String page = null;
            try {
                // The page opens only if the signed-in account matches the notification's
                // recipient; any failure leaves page null, which shows the toast.
                var current = read("/api/auth/me", session).getJSONObject("account").getString("id");
                if (account.equals(current)) {
                    var target = read("/api/notifications/" + Uri.encode(notice) + "/target", session);
                    if ("available".equals(target.optString("status"))) page = NotificationTarget.page(target.optString("path"), account, current);
                }
            } catch (Exception ignored) {}
            var destination = page;
            main.post(() -> {
                // Cleared even when the result is discarded, so a later snapshot can resolve new
                // pending notices.
                resolving = false;
                if (epoch != generation || !active || !currentCookie(session)) return;
                if (destination != null) activity.openNotificationPage(destination);
                else Toast.makeText(activity, "通知内容暂不可访问，请在站内通知中查看", Toast.LENGTH_LONG).show();
            });
        });
    }
}
