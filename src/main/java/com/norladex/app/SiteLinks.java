/*
 * Holds the site's fixed page addresses and reduces any URL to a small set of rebuilt ones.
 * isTrusted checks the scheme and host. shareableUrl keeps only wish and profile links.
 * restorableUrl also keeps chat, settings, wallet and feed pages and passes other pages to
 * shareableUrl. HOME is returned for anything else.
 */
package com.norladex.app;

import android.net.Uri;

final class SiteLinks {
    static final String HOME = "https://site.example/";
    static final String FEED = HOME + "index.php?p=feed";
    static final String COMPOSE = FEED + "#story-composer";
    static final String WISH_COMPOSE = FEED + "&wish=1#story-composer";
    static final String CHAT = HOME + "index.php?p=chat";
    static final String WALLET = HOME + "index.php?p=wallet";
    static final String SETTINGS = HOME + "index.php?p=settings";

    private SiteLinks() {}

    static boolean isTrusted(Uri uri) {
        // The encoded authority is compared as a whole, so user info or any port other than an
        // explicit 443 makes the check fail.
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && ("site.example".equalsIgnoreCase(uri.getEncodedAuthority())
                || "site.example:443".equalsIgnoreCase(uri.getEncodedAuthority()));
    }

    static String shareableUrl(String url) {
        Uri uri = parse(url);
        if (!isTrusted(uri)) return HOME;
        // Here the root path "/" is also accepted, while restorableUrl accepts only /index.php.
        if (!"/index.php".equals(uri.getPath()) && !"/".equals(uri.getPath())) return HOME;

        String page = uri.getQueryParameter("p");
        if ("wish".equals(page)) {
            // Публічна картка бажання має канонічну адресу.
            String identifier = uri.getQueryParameter("id");
            // One to 19 digits with no leading zero. The link is rebuilt from the checked id, so
            // other parameters and any fragment are dropped.
            if (identifier != null && identifier.matches("[1-9][0-9]{0,18}")) {
                return HOME + "index.php?p=wish&id=" + identifier;
            }
        }
        if ("profile".equals(page)) {
            String username = uri.getQueryParameter("u");
            // One to 32 letters, digits or underscores, the same rule that restorableUrl uses for
            // chat below.
            if (username != null && username.matches("[A-Za-z0-9_]{1,32}")) {
                return HOME + "index.php?p=profile&u=" + username;
            }
        }
        return HOME;
    }

    static String restorableUrl(String url) {
        Uri uri = parse(url);
        if (!isTrusted(uri) || !"/index.php".equals(uri.getPath())) return HOME;

        String page = uri.getQueryParameter("p");
        if ("chat".equals(page)) {
            String username = uri.getQueryParameter("u");
            if (username != null && username.matches("[A-Za-z0-9_]{1,32}")) {
                return HOME + "index.php?p=chat&u=" + username;
            }
            // A chat page with a missing or malformed u parameter still restores to the plain chat
            // page.
            return CHAT;
        }
        if ("settings".equals(page)) return SETTINGS;
        if ("wallet".equals(page)) return WALLET;
        if ("feed".equals(page)) return FEED;
        // Other pages, including wish and profile links, are reduced by shareableUrl.
        return shareableUrl(url);
    }

    private static Uri parse(String value) {
        return value == null ? null : Uri.parse(value);
    }
}
