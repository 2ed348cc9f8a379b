/*
 * Fetches a JSON update manifest, downloads the APK it describes into the cache directory,
 * verifies it, and hands it to the Android package installer. The hosting activity drives it
 * through resume, pause, intercept, result and close. Network and file work runs on a single
 * worker thread, and results return to the UI thread through ui(). The flow runs check, offer,
 * download, verify, showReady, install, with the install-permission detour coming back through
 * result(). The current call and the cancelled and closed flags are volatile because both threads
 * read them.
 */
package edu.zenrario.banxue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class AppUpdater implements AutoCloseable {
  static final String MANIFEST = BuildConfig.UPDATE_MANIFEST;
  /**
   * Request codes the activity passes back to result(); only PERMISSION_REQUEST triggers any
   * action there.
   */
  static final int PERMISSION_REQUEST = 41, INSTALL_REQUEST = 42;
  /**
   * A single-thread executor runs a manifest check and a download strictly one after the other,
   * never at the same time.
   */
  private final Activity activity; private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Redirects are disabled, so any 3xx answer counts as unsuccessful and fails the check or
   * download. The 10-minute call timeout caps a whole APK download, and the manifest request
   * shortens its own limit to 15 seconds.
   */
  private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).callTimeout(10, TimeUnit.MINUTES).followRedirects(false).followSslRedirects(false).build();
  /**
   * promptedBuild remembers the last versionCode offered, so automatic checks don't offer the same
   * build twice. ready and readyManifest are set only after a verified download.
   */
  private final String manifestUrl; private boolean foreground, checking, downloading; private long lastCheck; private int promptedBuild = -1; private File ready; private JSONObject readyManifest; private AlertDialog dialog; private volatile Call call; private volatile boolean cancelled, closed;
  // A test manifest is only honoured in debug builds and only from a local server.
  AppUpdater(Activity activity) { this.activity = activity; String override = activity.getIntent().getStringExtra("updateTestManifest"); manifestUrl = BuildConfig.DEBUG && override != null && override.startsWith("http://127.0.0.1:") ? override : MANIFEST; }
  /**
   * Only the first configured locale counts: any language other than "en" gets the Chinese text.
   */
  private boolean english() { return activity.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("en"); }
  private String tr(String zh, String en) { return english() ? en : zh; }
  /**
   * Posted actions are dropped once close() has run or the activity is finishing or destroyed, so
   * late worker results never touch a dead window.
   */
  private void ui(Runnable action) { activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run(); }); }
  /**
   * Checks at most once per 30 seconds of elapsed time. With lastCheck at 100000 ms, a resume at
   * 120000 ms is 20000 ms later and skips the check. A lastCheck of 0 means "check on next
   * resume".
   */
  void resume() { foreground = true; if (SystemClock.elapsedRealtime() - lastCheck > 30_000 || lastCheck == 0) check(false); }
  void pause() { foreground = false; }
  /**
   * Consumes only a URI whose scheme and host match the update link, and turns it into an explicit
   * check. Returns false for every other URI so the caller handles it.
   */
  boolean intercept(Uri uri) { if (!"bnbu-app".equals(uri.getScheme()) || !"updates".equals(uri.getHost())) return false; check(true); return true; }
  private boolean trustedApk(String value) { return UpdateChecks.trustedApk(value, manifestUrl, BuildConfig.DEBUG); }
  private void validateManifest(JSONObject metadata) throws Exception {
    // Rejects a manifest for another package or with a non-positive versionCode. It also rejects a
    // versionName other than three dot-separated numbers, or a sha256 that isn't 64 lowercase hex
    // characters. A size outside 1 byte to 209715200 bytes (200 MiB) or an apkUrl refused by
    // trustedApk fails too. A missing key makes the JSON getters throw, which check() treats the
    // same as a failure.
    if (!activity.getPackageName().equals(metadata.getString("applicationId")) || metadata.getInt("versionCode") <= 0 || !metadata.getString("versionName").matches("[0-9]+\\.[0-9]+\\.[0-9]+") || !metadata.getString("sha256").matches("[a-f0-9]{64}") || !trustedApk(metadata.getString("apkUrl")) || metadata.getLong("sizeBytes") < 1 || metadata.getLong("sizeBytes") > 200L * 1024 * 1024) throw new IOException("Invalid update metadata");
  }
  void check(boolean explicit) {
    // While a download runs, an explicit request only shows a toast and an automatic one is
    // silently dropped.
    if (closed) return; if (downloading) { if (explicit) Toast.makeText(activity, tr("正在下载更新", "Update is downloading"), Toast.LENGTH_SHORT).show(); return; }
    // Skips the check if one is already running or any dialog is showing. The timestamp is taken
    // at start, so a failed check also waits the 30 seconds.
    if (checking || dialog != null && dialog.isShowing()) return; checking = true; lastCheck = SystemClock.elapsedRealtime();
    // The call is stored in the shared field so that close() can cancel it from the UI thread.
    worker.execute(() -> { JSONObject manifest = null; boolean failed = false; try { call = client.newCall(new Request.Builder().url(manifestUrl).header("Cache-Control", "no-cache").build()); call.timeout().timeout(15, TimeUnit.SECONDS); try (Response response = call.execute()) {
        if (!response.isSuccessful() || response.body() == null) throw new IOException("Manifest unavailable");
        // Reads in 4096-byte chunks and aborts as soon as the body passes 32768 bytes, so an
        // oversized response is never fully buffered.
        ByteArrayOutputStream body = new ByteArrayOutputStream(); InputStream input = response.body().byteStream(); byte[] buffer = new byte[4096]; int count; while ((count = input.read(buffer)) != -1) { body.write(buffer, 0, count); if (body.size() > 32768) throw new IOException("Manifest too large"); }
        // Any failure, whether network, parse or validation, collapses into failed = true. Only
        // explicit checks tell the user.
        byte[] bytes = body.toByteArray(); if (bytes.length > 32768) throw new IOException("Manifest too large"); manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8)); validateManifest(manifest); } } catch (Exception ignored) { failed = true; }
      JSONObject parsed = manifest; boolean checkFailed = failed; ui(() -> { checking = false; if (checkFailed) { if (explicit) message(tr("检查更新失败，请检查网络后重试。", "Unable to check updates. Check your connection and retry.")); return; }
        if (parsed.optInt("versionCode") <= BuildConfig.VERSION_CODE) { if (explicit) message(tr("已是最新版本", "You're up to date")); return; }
        // A newer build found while the app is in the background isn't offered. Resetting
        // lastCheck to 0 makes the next resume check again at once.
        if (!foreground && !explicit) { lastCheck = 0; return; } if (!explicit && promptedBuild == parsed.optInt("versionCode")) return; promptedBuild = parsed.optInt("versionCode"); offer(parsed); }); });
  }
  private void message(String body) { dialog = new AlertDialog.Builder(activity).setTitle(tr("App 更新", "App update")).setMessage(body).setPositiveButton(tr("知道了", "OK"), null).show(); }
  private void offer(JSONObject manifest) {
    dialog = new AlertDialog.Builder(activity).setTitle(tr("发现新版本 ", "Update available ") + manifest.optString("versionName"))
      .setMessage(tr("下载后由系统确认安装，将覆盖升级并保留 App 数据。建议先完成当前提交。", "Android will ask you to confirm installation. Your app data is retained. Finish any current submission first."))
      .setNegativeButton(tr("稍后", "Later"), null).setPositiveButton(tr("下载更新", "Download"), (sender, id) -> download(manifest)).show();
  }
  /**
   * One file per versionCode, so a verified copy from an earlier attempt can be reused.
   */
  private File updateFile(JSONObject manifest) { File dir = new File(activity.getCacheDir(), "app-updates"); return new File(dir, "student-" + manifest.optInt("versionCode") + ".apk"); }
  private void download(JSONObject manifest) {
    // cancelled is reset here because the cancel button and close() leave it true.
    cancelled = false; downloading = true; LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
    int pad = (int) (24 * activity.getResources().getDisplayMetrics().density); layout.setPadding(pad, pad, pad, pad); ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100); layout.addView(bar);
    TextView status = new TextView(activity); status.setText(tr("准备下载…", "Preparing download…")); layout.addView(status);
    // The dialog can't be dismissed by back or an outside tap. Cancel sets the flag and aborts the
    // in-flight call, which the read loop then sees as an exception.
    dialog = new AlertDialog.Builder(activity).setTitle(tr("正在下载更新", "Downloading update")).setView(layout).setCancelable(false).setNegativeButton(tr("取消下载", "Cancel"), (sender, id) -> { cancelled = true; Call current = call; if (current != null) current.cancel(); }).show();
    worker.execute(() -> { File target = updateFile(manifest), temporary = new File(target.getPath() + ".part"); boolean ok = false; try {
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new IOException("Storage unavailable");
        // A cached APK is re-verified before reuse. If it fails and can't be deleted, that
        // verification error aborts the download.
        if (target.isFile()) { try { verify(target, manifest); ok = true; } catch (Exception invalidCache) { if (!target.delete()) throw invalidCache; } }
        // Requires the APK size plus 10 MiB free. A 50 MiB update needs 60 MiB usable.
        if (!ok) { if (target.getParentFile().getUsableSpace() < manifest.getLong("sizeBytes") + 10L * 1024 * 1024) throw new IOException("Insufficient storage");
          try (Response response = (call = client.newCall(new Request.Builder().url(manifest.getString("apkUrl")).build())).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("Download failed"); long expected = manifest.getLong("sizeBytes"), total = 0; try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(temporary)) {
              // Percent is integer division: 3000000 of 12000000 bytes gives 25. The UI is posted
              // only when the percent changes, so at most 101 updates are sent. More bytes than
              // sizeBytes abort at once.
              byte[] buffer = new byte[65536]; int lastPercent = -1, count; while ((count = in.read(buffer)) != -1) { if (cancelled || closed) throw new IOException("Cancelled"); total += count; if (total > expected) throw new IOException("Size mismatch"); out.write(buffer, 0, count); int percent = (int) (total * 100 / expected); if (percent != lastPercent) { lastPercent = percent; ui(() -> { bar.setProgress(percent); status.setText(percent + "%"); }); } }
              // Flushes the data to disk before the length check and verification read the file
              // back.
              out.getFD().sync();
            } if (total != expected) throw new IOException("Incomplete download"); }
          // The .part file is verified before the rename, so the final name only ever holds a
          // checked APK. finally removes any leftover .part on every path.
          ui(() -> status.setText(tr("正在校验安装包…", "Verifying update…"))); verify(temporary, manifest); if (cancelled || closed) throw new IOException("Cancelled"); if (!temporary.renameTo(target)) throw new IOException("Unable to save update"); ok = true; } } catch (Exception failed) { ok = false; } finally { if (temporary.exists()) temporary.delete(); }
      // A cancelled download ends silently. Otherwise success stores the file for install(), and
      // failure offers a retry that starts again from a fresh check.
      boolean success = ok; ui(() -> { downloading = false; if (dialog != null) dialog.dismiss(); if (cancelled) return; if (success) { ready = target; readyManifest = manifest; showReady(); }
        else dialog = new AlertDialog.Builder(activity).setTitle(tr("更新下载未完成", "Update not downloaded"))
          .setMessage(tr("网络、存储空间或安装包校验未通过。当前版本和数据不受影响，请重试。", "Check your connection and free storage. The download must pass verification. Your current app and data are unchanged."))
          .setNegativeButton(tr("稍后", "Later"), null).setPositiveButton(tr("重试", "Retry"), (sender, id) -> { sender.dismiss(); check(true); }).show(); }); });
  }
  private void verify(File file, JSONObject manifest) throws Exception {
    UpdateChecks.verifyFile(file, manifest.getLong("sizeBytes"), manifest.getString("sha256"));
    // GET_SIGNATURES gives the signing certificates of both the archive and the installed app for
    // the comparison below.
    PackageManager manager = activity.getPackageManager(); PackageInfo downloaded = manager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
    PackageInfo current = manager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
    // Package and version agreement is delegated to UpdateChecks.compatible. Each side must also
    // have exactly one signature, and the two must be equal.
    if (downloaded == null || !UpdateChecks.compatible(current.packageName, current.versionCode, downloaded.packageName, downloaded.versionCode, downloaded.versionName, manifest.getInt("versionCode"), manifest.getString("versionName"))
      || downloaded.signatures == null || current.signatures == null || downloaded.signatures.length != 1 || current.signatures.length != 1 || !downloaded.signatures[0].equals(current.signatures[0]))
      throw new IOException("Wrong package, version or signer");
  }
  private void showReady() {
    dialog = new AlertDialog.Builder(activity).setTitle(tr("更新已下载", "Update downloaded")).setMessage(tr("点击安装后，请在系统页面确认覆盖升级。", "Tap Install and confirm the update in Android.")).setNegativeButton(tr("稍后", "Later"), null).setPositiveButton(tr("安装更新", "Install"), (sender, id) -> install()).show();
  }
  private void install() { if (ready == null || readyManifest == null) return;
    // Without permission to install packages, this sends the user to the system settings page for
    // this package. result() resumes the install when they come back.
    if (!activity.getPackageManager().canRequestPackageInstalls()) { dialog = new AlertDialog.Builder(activity).setTitle(tr("允许安装更新", "Allow app updates")).setMessage(tr("请在系统设置中允许“明叶”安装应用，返回后继续安装。", "Allow Brightleaf to install apps in Android settings, then return.")).setNegativeButton(tr("取消", "Cancel"), null).setPositiveButton(tr("前往设置", "Open settings"), (sender, id) -> { try { activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), PERMISSION_REQUEST); } catch (ActivityNotFoundException ignored) { message(tr("无法打开安装权限设置", "Unable to open installation settings")); } }).show(); return; }
    // The authority must match the FileProvider declared as the package name plus ".files". The
    // read grant and ClipData let the installer open the cached file.
    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", ready); Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); intent.setClipData(ClipData.newRawUri("App update", uri));
    try { activity.startActivityForResult(intent, INSTALL_REQUEST); } catch (ActivityNotFoundException ignored) { message(tr("系统安装器不可用，请稍后重试。", "Android installer unavailable. Try again later.")); } }
  /**
   * Retries the install if permission was granted, and otherwise shows the ready dialog again so
   * the user can retry later.
   */
  void result(int request) { if (request == PERMISSION_REQUEST) { if (activity.getPackageManager().canRequestPackageInstalls()) install(); else showReady(); } }
  /**
   * Marks the updater closed before cancelling, so the download loop and ui() stop. Then it shuts
   * down both the worker and the OkHttp dispatcher and drops pooled connections.
   */
  @Override public void close() { closed = true; cancelled = true; Call current = call; if (current != null) current.cancel(); if (dialog != null) dialog.dismiss(); worker.shutdownNow(); client.dispatcher().executorService().shutdown(); client.connectionPool().evictAll(); }
}
