/*
 * Runs the updater in a Robolectric activity against LocalHosts, which serves the update manifest
 * at BuildConfig.UPDATE_MANIFEST and the archive at APK_URL. manifest builds JSON whose sha256 and
 * sizeBytes match APK, so a served body equal to APK passes verification. serve registers the
 * manifest, or a 500, before the activity starts, because the check runs on resume. download goes
 * through the offer, a failed download, a retry and a verified download, while the package manager
 * supplies fake signatures and archive details. The tests then check the offer, the answers for
 * current or invalid manifests, and the hand-off to the installer.
 */
package edu.zenrario.banxue;

import static edu.zenrario.banxue.LocalHosts.await;
import static edu.zenrario.banxue.LocalHosts.dialog;
import static edu.zenrario.banxue.LocalHosts.press;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    private static final String APK = "a signed update archive", APK_URL = "https://www.brightleaf.example/brightleaf-promo/android/banxue/student-19.apk";
    /**
     * Set on both the installed package and the archive so that their signers match.
     */
    private static final Signature SIGNER = new Signature("0badc0de");
    private LocalHosts hosts;

    @Before public void start() throws Exception { hosts = new LocalHosts(); }
    @After public void stop() throws Exception { hosts.close(); }

    private static String manifest(int versionCode) throws Exception {
        // %064x pads the digest to 64 lowercase hex digits, so leading zero bytes are kept.
        var sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(APK.getBytes(UTF_8))));
        // APK is ASCII, so its length equals the number of bytes served.
        return "{\"applicationId\":\"edu.zenrario.banxue\",\"versionCode\":" + versionCode + ",\"versionName\":\"1.9.0\",\"sha256\":\""
            + sha256 + "\",\"apkUrl\":\"" + APK_URL + "\",\"sizeBytes\":" + APK.length() + "}";
    }

    private ActivityController<MainActivity> serve(String manifest) {
        // A null manifest becomes a 500 response, so the check on resume fails.
        hosts.routes.put(BuildConfig.UPDATE_MANIFEST, manifest == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(manifest));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Downloads version 19 from the offer, with the package manager answering as the device would. */
    private Activity download() throws Exception {
        var activity = serve(manifest(19)).get();
        var packages = shadowOf(activity.getPackageManager());
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {SIGNER};
        var archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.versionCode = 19;
        archive.versionName = "1.9.0";
        archive.signatures = new Signature[] {SIGNER};
        // The archive details are tied to the .part path under the cache's app-updates directory,
        // which the test expects the download to use.
        packages.setPackageArchiveInfo(new File(activity.getCacheDir(), "app-updates/student-19.apk.part").getPath(), archive);
        await(() -> !dialog().isEmpty());
        // Replacing a with e keeps the length but changes the digest, so this download fails
        // verification.
        hosts.routes.put(APK_URL, new MockResponse().setBody(APK.replace('a', 'e')));
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> dialog().startsWith("Update not downloaded"));
        hosts.routes.put(APK_URL, new MockResponse().setBody(APK));
        // The positive button on the failure message leads back to the offer, which the next line
        // waits for.
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> dialog().startsWith("Update available"));
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> dialog().startsWith("Update downloaded"));
        // A progress dialog titled "Downloading update" must have appeared at some point during
        // the download.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> "Downloading update".equals(shadowOf((AlertDialog) shown).getTitle())));
        return activity;
    }

    @Test
    public void resumeOffersANewerVersionAndTheLinkOffersItAgain() throws Exception {
        var activity = serve(manifest(19)).get();
        await(() -> !dialog().isEmpty());
        assertTrue(dialog().startsWith("Update available 1.9.0"));
        // Declining the offer dismisses it; the updates link then brings the same offer back.
        press(AlertDialog.BUTTON_NEGATIVE);
        await(() -> dialog().isEmpty());
        LocalHosts.open(activity, "bnbu-app://updates");
        await(() -> !dialog().isEmpty());
        assertTrue(dialog().startsWith("Update available 1.9.0"));
    }

    @Test
    public void resumeShowsNothingForCurrentOrInvalidManifestsAndTheLinkSaysWhy() throws Exception {
        var unable = "App update: Unable to check updates. Check your connection and retry.";
        // Version 18 is answered as up to date, a digest of 64 uppercase F's is an invalid
        // manifest, and a 500 fails the check; the last two give the same "unable" message.
        String[][] cases = {
            {manifest(18), "App update: You're up to date"},
            {manifest(19).replaceFirst("[0-9a-f]{64}", "F".repeat(64)), unable},
            {null, unable}};
        for (var item : cases) {
            // Closing each controller destroys the activity before the next case starts.
            try (var controller = serve(item[0])) {
                // The link is ignored while the check on resume runs, so its answer is the first dialog.
                await(() -> LocalHosts.open(controller.get(), "bnbu-app://updates") && !dialog().isEmpty());
                assertEquals(item[1], dialog());
            }
        }
    }

    @Test
    public void downloadVerifiesTheArchiveAndRetries() throws Exception {
        download();
        assertEquals("Update downloaded: Tap Install and confirm the update in Android.", dialog());
    }

    @Test
    public void installAsksForThePermissionThenHandsTheArchiveToTheInstaller() throws Exception {
        var activity = download();
        // The positive button of the "downloaded" dialog is Install, and without install
        // permission it first asks for that permission.
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> dialog().startsWith("Allow app updates"));
        press(AlertDialog.BUTTON_POSITIVE);
        var settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The permission is granted before the settings screen returns, so the delivered result
        // leads straight to the install intent.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        var install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI names the final student-19.apk rather than the .part file, and it is served
        // through the app's own content authority.
        assertEquals("content://edu.zenrario.banxue.files/app-updates/student-19.apk", install.getData().toString());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
