/*
 * Checks that a relative path for the matching account becomes WEB_ORIGIN plus the path, while an
 * absolute URL or another account gives null.
 */
package edu.zenrario.banxue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NotificationTargetTest {
    @Test
    public void pageIsAPortalPathForTheCurrentAccountOnly() {
        assertEquals(BuildConfig.WEB_ORIGIN + "/notices/7", NotificationTarget.page("/notices/7", "a1", "a1"));
        assertNull(NotificationTarget.page("https://elsewhere.example/notices/7", "a1", "a1"));
        assertNull(NotificationTarget.page("/notices/7", "a1", "a2"));
    }
}
