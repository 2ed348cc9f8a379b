/*
 * Plain JUnit tests of three static checks in UpdateChecks: whether an APK URL may be downloaded,
 * given the manifest's URL; whether a downloaded file has the expected size and SHA-256; and
 * whether an archive's package details fit the installed app and the manifest.
 */
package edu.zenrario.banxue;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class UpdateChecksTest {
    private static final String MANIFEST = "https://www.brightleaf.example/promo/android/latest.json";

    @Test
    public void trustedApkOnlyAcceptsAnApkBesideTheManifest() {
        // Both accepted URLs use the same https host, with port 443 written out in the second, and
        // both lie under the manifest's directory, the second in a subdirectory.
        assertTrue(UpdateChecks.trustedApk("https://www.brightleaf.example/promo/android/student-19.apk", MANIFEST, false));
        assertTrue(UpdateChecks.trustedApk("https://www.brightleaf.example:443/promo/android/v/student.apk", MANIFEST, false));
        // Each rejected URL breaks one rule: an http scheme, another host, port 8443, a path
        // outside the directory, a dot-dot segment, a query string, a non-.apk suffix, or a local
        // http URL without the last flag set.
        for (var url : new String[] {
            "http://www.brightleaf.example/promo/android/student.apk",
            "https://cdn.brightleaf.example/promo/android/student.apk",
            "https://www.brightleaf.example:8443/promo/android/student.apk",
            "https://www.brightleaf.example/promo/student.apk",
            "https://www.brightleaf.example/promo/android/../student.apk",
            "https://www.brightleaf.example/promo/android/student.apk?v=19",
            "https://www.brightleaf.example/promo/android/student.zip",
            "http://127.0.0.1:8080/student.apk"}) {
            assertFalse(url, UpdateChecks.trustedApk(url, MANIFEST, false));
        }
        // With the last argument true, a local http URL is accepted when its host and port match
        // the manifest's; port 9090 against 8080 is refused.
        assertTrue(UpdateChecks.trustedApk("http://127.0.0.1:8080/student.apk", "http://127.0.0.1:8080/latest.json", true));
        assertFalse(UpdateChecks.trustedApk("http://127.0.0.1:9090/student.apk", "http://127.0.0.1:8080/latest.json", true));
    }

    @Test
    public void verifyFileChecksSizeThenLowercaseDigest() throws Exception {
        var file = File.createTempFile("update", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), "abc".getBytes(UTF_8));
        // The SHA-256 of the three bytes "abc" written above, in lowercase hex.
        var digest = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        UpdateChecks.verifyFile(file, 3, digest);
        // A size of 4 against the 3 bytes fails, and so does the uppercase digest, so the
        // comparison is case-sensitive.
        assertThrows(IOException.class, () -> UpdateChecks.verifyFile(file, 4, digest));
        assertThrows(IOException.class, () -> UpdateChecks.verifyFile(file, 3, digest.toUpperCase()));
        assertThrows(IOException.class, () -> UpdateChecks.verifyFile(file, 3, digest.replace('b', 'c')));
    }

    @Test
    public void compatibleNeedsTheSamePackageTheExpectedNewerVersionAndName() {
        // Each false case changes one thing from this true case: a different second package name,
        // a base version equal to the new version 19, an expected version of 20, or an expected
        // name of 1.9.1.
        assertTrue(UpdateChecks.compatible("app", 18, "app", 19, "1.9.0", 19, "1.9.0"));
        assertFalse(UpdateChecks.compatible("app", 18, "other", 19, "1.9.0", 19, "1.9.0"));
        assertFalse(UpdateChecks.compatible("app", 19, "app", 19, "1.9.0", 19, "1.9.0"));
        assertFalse(UpdateChecks.compatible("app", 18, "app", 19, "1.9.0", 20, "1.9.0"));
        assertFalse(UpdateChecks.compatible("app", 18, "app", 19, "1.9.0", 19, "1.9.1"));
    }
}
