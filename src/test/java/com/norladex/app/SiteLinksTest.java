/*
 * Checks SiteLinks' URL rules on fixed inputs, all run under Robolectric. isTrusted should accept
 * only HTTPS links to the site's host on the default port. shareableUrl should rebuild wish and
 * profile links from their checked parameters, and restorableUrl should map each page kind to its
 * index.php form; both otherwise fall back to HOME.
 */
package com.norladex.app;

import static com.norladex.app.SiteLinks.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * android.net.Uri needs an Android runtime, which Robolectric supplies on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteLinksTest {
    @Test
    public void trustsOnlyTheSiteOverHttpsOnItsOwnPort() {
        assertTrue(SiteLinks.isTrusted(Uri.parse("https://site.example/index.php?p=chat")));
        // Scheme and host match regardless of case, and an explicit 443 counts as the default
        // port.
        assertTrue(SiteLinks.isTrusted(Uri.parse("HTTPS://Site.Example:443/")));
        assertFalse(SiteLinks.isTrusted(Uri.parse("http://site.example/")));
        assertFalse(SiteLinks.isTrusted(Uri.parse("https://site.example:8443/")));
        // User info in the authority is rejected even when the host matches.
        assertFalse(SiteLinks.isTrusted(Uri.parse("https://user@site.example/")));
        assertFalse(SiteLinks.isTrusted(Uri.parse("https://site.example.other.net/")));
        assertFalse(SiteLinks.isTrusted(null));
    }

    @Test
    public void shareableUrlRebuildsOnlyCheckedWishAndProfileLinks() {
        // Only p and id survive; the extra parameter and fragment are dropped, and the path
        // becomes index.php.
        assertEquals(HOME + "index.php?p=wish&id=42", SiteLinks.shareableUrl(HOME + "?p=wish&id=42&x=1#top"));
        assertEquals(HOME, SiteLinks.shareableUrl(HOME + "index.php?p=wish&id=042"));
        // A 20-digit id, beyond a long's range, falls back like the zero-padded one above.
        assertEquals(HOME, SiteLinks.shareableUrl(HOME + "index.php?p=wish&id=12345678901234567890"));
        assertEquals(HOME + "index.php?p=profile&u=ann_1", SiteLinks.shareableUrl(HOME + "index.php?p=profile&u=ann_1"));
        assertEquals(HOME, SiteLinks.shareableUrl(HOME + "index.php?p=profile&u=ann-1"));
        assertEquals(HOME, SiteLinks.shareableUrl(HOME + "other.php?p=wish&id=1"));
        assertEquals(HOME, SiteLinks.shareableUrl(SiteLinks.CHAT));
        assertEquals(HOME, SiteLinks.shareableUrl("https://other.example/index.php?p=wish&id=1"));
        assertEquals(HOME, SiteLinks.shareableUrl(null));
    }

    @Test
    public void restorableUrlKeepsEachPageKindOnIndexPhp() {
        assertEquals(HOME + "index.php?p=chat&u=ann", SiteLinks.restorableUrl(HOME + "index.php?p=chat&u=ann&x=1"));
        // An encoded space in u drops the user, leaving plain CHAT rather than HOME.
        assertEquals(SiteLinks.CHAT, SiteLinks.restorableUrl(HOME + "index.php?p=chat&u=a%20b"));
        assertEquals(SiteLinks.SETTINGS, SiteLinks.restorableUrl(HOME + "index.php?p=settings&tab=2"));
        assertEquals(SiteLinks.WALLET, SiteLinks.restorableUrl(HOME + "index.php?p=wallet"));
        assertEquals(SiteLinks.FEED, SiteLinks.restorableUrl(SiteLinks.WISH_COMPOSE));
        assertEquals(HOME + "index.php?p=wish&id=7", SiteLinks.restorableUrl(HOME + "index.php?p=wish&id=7#c"));
        // Unlike shareableUrl, a query on the bare root is not restored.
        assertEquals(HOME, SiteLinks.restorableUrl(HOME + "?p=wallet"));
        assertEquals(HOME, SiteLinks.restorableUrl(HOME + "index.php?p=admin"));
    }
}
