package edu.zenrario.banxue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The portal and the update server on this machine: one MockWebServer that the JVM uses as its
 * https proxy, answering each tunnelled request by its URL with a certificate from a trusted test CA.
 * Build it before the activity, whose HTTP clients take the trust store when they are built.
 */
final class LocalHosts extends Dispatcher implements AutoCloseable {
    final MockWebServer server = new MockWebServer();
    final Map<String, MockResponse> routes = new ConcurrentHashMap<>();

    LocalHosts() throws Exception {
        var ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        var host = new HeldCertificate.Builder().signedBy(ca)
            .addSubjectAlternativeName("student.brightleaf.example")
            .addSubjectAlternativeName("www.brightleaf.example").build();
        var store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("ca", ca.certificate());
        var file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (var out = new FileOutputStream(file)) { store.store(out, "test".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "test");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(host).build().sslSocketFactory(), true);
        server.setDispatcher(this);
        server.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) return peek();
        var host = request.getHeader(":authority");
        var response = routes.get("https://" + (host != null ? host : request.getHeader("Host")) + request.getPath());
        return response != null ? response : new MockResponse().setResponseCode(404);
    }

    @Override public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override public void close() throws Exception {
        System.clearProperty("https.proxyHost");
        server.shutdown();
    }

    /** Runs the main looper until the condition holds, while the app's network threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (var deadline = System.currentTimeMillis() + 10_000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
        }
    }

    static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Follows a link in the activity's WebView, as a tap on it does. */
    static boolean open(Activity activity, String url) {
        var request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), request);
    }

    /** The title and message of the dialog on screen, or "". */
    static String dialog() {
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
