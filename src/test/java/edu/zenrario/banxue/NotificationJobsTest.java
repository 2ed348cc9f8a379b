/*
 * Drives the online notifications against LocalHosts. The socket route puts each WebSocket the app
 * opens on the portal queue, so a test can act as the server and send snapshot messages. open
 * starts the activity, takes that socket and checks the session cookie was sent. enabled also
 * accepts the prompt after the first snapshot and grants POST_NOTIFICATIONS. The tests read posted
 * notifications from the shadow NotificationManager and wait with await, because the socket works
 * on other threads. start builds LocalHosts before any activity, and stop closes the activity
 * before the server.
 */
package edu.zenrario.banxue;

import static edu.zenrario.banxue.LocalHosts.await;
import static edu.zenrario.banxue.LocalHosts.dialog;
import static edu.zenrario.banxue.LocalHosts.press;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * Receives the WebSocket when one opens, or the string "closed" when one fails, so a poll
     * shows which happened.
     */
    private final BlockingQueue<Object> portal = new LinkedBlockingQueue<>();
    private LocalHosts hosts;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        hosts = new LocalHosts();
        hosts.routes.put(BuildConfig.WEB_ORIGIN + "/android-notifications/socket", new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) { portal.add(socket); }
            // Answering with the same close code completes the close handshake that the app
            // started.
            @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }
            @Override public void onFailure(WebSocket socket, Throwable error, Response response) { portal.add("closed"); }
        }));
        // Answers with account a1, the same account that the snapshots name.
        hosts.routes.put(BuildConfig.WEB_ORIGIN + "/api/auth/me", new MockResponse().setBody("{\"account\":{\"id\":\"a1\"}}"));
        // open later expects this cookie in the Cookie header of the socket request.
        CookieManager.getInstance().setCookie(BuildConfig.WEB_ORIGIN, "session=s1");
    }

    @After
    public void stop() throws Exception {
        controller.close();
        hosts.close();
    }

    /** Starts the app with an intent and returns the portal's end of the socket it opens. */
    private WebSocket open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // poll returns null after 10 seconds, so a socket that never opens gives null here.
        var socket = (WebSocket) portal.poll(10, SECONDS);
        // takeRequest blocks, and the loop skips other recorded requests such as page loads until
        // it reaches the socket request.
        var request = hosts.server.takeRequest();
        while (!"/android-notifications/socket".equals(request.getPath())) request = hosts.server.takeRequest();
        assertEquals("session=s1", request.getHeader("Cookie"));
        return socket;
    }

    private static void snapshot(WebSocket socket, String account, String... ids) {
        var items = new StringBuilder();
        // Joins the ids with commas: ("n2", "n1") gives [{"id":"n2"},{"id":"n1"}], and no ids give
        // an empty array.
        for (var id : ids) items.append(items.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\"}");
        socket.send("{\"type\":\"snapshot\",\"accountID\":\"" + account + "\",\"notifications\":[" + items + "]}");
    }

    private ShadowNotificationManager shown() {
        return shadowOf(controller.get().getSystemService(NotificationManager.class));
    }

    /** Sends the first snapshot, turns the reminders on from its prompt and grants the permission. */
    private WebSocket enabled(String... ids) throws Exception {
        var socket = open(new Intent());
        snapshot(socket, "a1", ids);
        // The prompt shows only after the first snapshot arrives, so the test waits for it before
        // pressing.
        await(() -> dialog().startsWith("开启在线消息提醒"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The grant comes after the request, as a user's answer to the system prompt would.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return socket;
    }

    @Test
    public void aLaterSnapshotPostsOneNotificationPerNewIdUntilPaused() throws Exception {
        var socket = enabled("n1");
        // The ids in the first snapshot are not posted; only ids that appear later are.
        assertEquals(0, shown().size());
        // n2 is new and n1 is already known, so exactly one notification is posted, with tag n2
        // and id 0.
        snapshot(socket, "a1", "n2", "n1");
        await(() -> shown().size() == 1);
        Notification notification = shown().getNotification("n2", 0);
        assertEquals("会同里", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("campus_messages", notification.getChannelId());
        controller.pause();
        // Pausing the activity ends the socket, and the listener's onFailure reports "closed".
        assertEquals("closed", portal.poll(10, SECONDS));
    }

    @Test
    public void aTappedNotificationOpensItsPageOrSaysItIsUnavailable() throws Exception {
        // n1's target is available with a portal path, while n2's target reports it was deleted.
        hosts.routes.put(BuildConfig.WEB_ORIGIN + "/api/notifications/n1/target", new MockResponse().setBody("{\"status\":\"available\",\"path\":\"/notices/n1\"}"));
        hosts.routes.put(BuildConfig.WEB_ORIGIN + "/api/notifications/n2/target", new MockResponse().setBody("{\"status\":\"deleted\"}"));
        // A tap that starts the app waits for the first snapshot to name the account.
        var socket = open(new Intent().putExtra("notice", "n1").putExtra("recipient", "a1"));
        // The snapshot names a1, which equals the tap's recipient, so the page at WEB_ORIGIN plus
        // /notices/n1 loads.
        snapshot(socket, "a1", "n1");
        await(() -> (BuildConfig.WEB_ORIGIN + "/notices/n1").equals(shadowOf(LocalHosts.web(controller.get())).getLastLoadedUrl()));
        // A tap while the app runs arrives through onNewIntent; n2's deleted target leads to a
        // toast instead of a page.
        controller.newIntent(new Intent().putExtra("notice", "n2").putExtra("recipient", "a1"));
        await(() -> "通知内容暂不可访问，请在站内通知中查看".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theSettingsDialogTurnsRemindersOnAndOff() throws Exception {
        open(new Intent());
        var activity = controller.get();
        // Simulates a tap on the link by calling the WebView client directly.
        LocalHosts.open(activity, "bnbu-app://notifications");
        assertTrue(dialog().startsWith("在线消息提醒 · 未开启"));
        // The positive button of the "off" dialog asks for POST_NOTIFICATIONS.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LocalHosts.open(activity, "bnbu-app://notifications");
        assertTrue(dialog().startsWith("在线消息提醒 · 已开启"));
        // The neutral button of the "on" dialog opens the system notification settings.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // A notification is posted directly so the next step can show that turning reminders off
        // clears it.
        activity.getSystemService(NotificationManager.class).notify("n1", 0, new Notification());
        LocalHosts.open(activity, "bnbu-app://notifications");
        // The negative button turns reminders off, which cancels the shown notification.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, shown().size());
        LocalHosts.open(activity, "bnbu-app://notifications");
        // The dialog reads "off" again even though the permission is still granted, so the off
        // choice is kept by the app itself.
        assertTrue(dialog().startsWith("在线消息提醒 · 未开启"));
    }

    @Test
    public void snapshotsSkipBadIdsAndAnotherAccountOrARefusedSessionClearsTheShownOnes() throws Exception {
        var socket = enabled("n1");
        // The empty id and the 201-character id are skipped, and n1 is already known, so only n2
        // is posted.
        snapshot(socket, "a1", "", "x".repeat(201), "n2");
        await(() -> shown().size() == 1);
        // A snapshot for another account clears the notifications shown for a1.
        snapshot(socket, "a2", "m1");
        await(() -> shown().size() == 0);
        // After returning to a1, n3 is posted as a new id.
        snapshot(socket, "a1", "n3");
        await(() -> shown().size() == 1);
        // Closing the socket with code 4401 also clears what is shown.
        socket.close(4401, "signed out");
        await(() -> shown().size() == 0);
    }

    @Test
    public void overThe500CapOnlyIdsThatTheSnapshotNoLongerListsAreForgotten() throws Exception {
        // p0 to p499 fill the first snapshot exactly to 500, and none of them is posted.
        var ids = new ArrayList<String>();
        for (var index = 0; index < 500; index += 1) ids.add("p" + index);
        var socket = enabled(ids.toArray(new String[0]));
        // Ten newer ids push the ten oldest out of the snapshot, and the account over the cap.
        for (var index = 0; index < 10; index += 1) {
            ids.add(index, "q" + index);
            ids.remove(ids.size() - 1);
        }
        snapshot(socket, "a1", ids.toArray(new String[0]));
        await(() -> shown().size() == 10);
        // r goes to the front and p489 drops off the end; the q ids are still listed, so they stay
        // shown and the total becomes 11.
        ids.add(0, "r");
        ids.remove(ids.size() - 1);
        snapshot(socket, "a1", ids.toArray(new String[0]));
        await(() -> shown().getNotification("r", 0) != null);
        assertEquals(11, shown().size());
    }
}
