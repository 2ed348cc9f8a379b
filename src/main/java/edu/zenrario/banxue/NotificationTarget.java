package edu.zenrario.banxue;

/** Where a tapped notification leads. */
final class NotificationTarget {
    private NotificationTarget() {}

    /** The portal page for a path, or null unless it is a path on the portal and the account is the current one. */
    static String page(String path, String account, String current) {
        return path.startsWith("/") && account.equals(current) ? BuildConfig.WEB_ORIGIN + path : null;
    }
}
