/*
 * Static checks for an app update: whether an APK URL is acceptable relative to a reference URL,
 * whether a downloaded file matches an expected size and SHA-256 hex digest, and whether the
 * remote version data is an allowed upgrade.
 */
package edu.zenrario.banxue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

final class UpdateChecks {
    static boolean trustedApk(String url, String reference, boolean loopback) {
        try {
            var apk = new URI(url);
            // Rejects user info, query, fragment, paths not ending in .apk and any path containing
            // ..; an unparsable URL returns false through the catch.
            if (apk.getUserInfo() != null || apk.getFragment() != null || apk.getQuery() != null
                || apk.getPath() == null || !apk.getPath().endsWith(".apk") || apk.getPath().contains("..")) return false;
            if (loopback && reference.startsWith("http://127.0.0.1:")) {
                var expected = new URI(reference);
                return "http".equals(apk.getScheme()) && "127.0.0.1".equals(apk.getHost()) && apk.getPort() == expected.getPort();
            }
            // Otherwise the URL needs https, the reference's host, the default port and a path
            // under the reference's directory, e.g. reference /updates/latest.json allows
            // /updates/app.apk but not /other/app.apk.
            return "https".equals(apk.getScheme()) && new URI(reference).getHost().equals(apk.getHost())
                && (apk.getPort() == -1 || apk.getPort() == 443)
                && apk.getPath().startsWith(new URI(reference).getPath().substring(0, new URI(reference).getPath().lastIndexOf('/') + 1));
        } catch (Exception ignored) { return false; }
    }

    static void verifyFile(File file, long size, String digest) throws Exception {
        // Size is checked first, so a file of the wrong length fails without hashing.
        if (file.length() != size) throw new IOException("Size mismatch");
        var sha256 = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            var buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1;) sha256.update(buffer, 0, read);
        }
        var actual = new StringBuilder();
        // Writes two lowercase hex digits per byte, so the expected digest must be lowercase for
        // the comparison to match.
        for (var item : sha256.digest()) actual.append(String.format(Locale.ROOT, "%02x", item & 255));
        if (!actual.toString().equals(digest)) throw new IOException("Digest mismatch");
    }

    static boolean compatible(String currentPackage, int currentVersion, String remotePackage, int remoteVersion,
        String remoteName, int expectedVersion, String expectedName) {
        // Requires the same package, a strictly newer version equal to the expected one, and a
        // version name equal to the expected one.
        return currentPackage.equals(remotePackage) && remoteVersion > currentVersion
            && remoteVersion == expectedVersion && expectedName.equals(remoteName);
    }
}
