/*
 * Tests the static Utils helpers against the application's default SharedPreferences and
 * CookieManager. They cover storing and removing the member as a set of "member_" keys, the login
 * check, mapping watch URLs to video API calls, dp conversion, cookie and query parsing, URL
 * comparison and copying a map into a Bundle. Several checks write a value and read it back
 * through a different helper, so each pair depends on the two helpers using the same key.
 */
package com.melviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import java.util.Collections;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UtilsTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Prefix every expected video API call starts with.
     */
    private static final String API = BuildConfig.RUK_URL + "/members/api/videos/";

    /**
     * Scans every stored preference key for the "member_" prefix, so any partly written member is
     * caught.
     */
    private boolean anyMemberKey() {
        for (String key : PreferenceManager.getDefaultSharedPreferences(context).getAll().keySet()) {
            if (key.startsWith("member_")) return true;
        }
        return false;
    }

    @Test
    public void memberIsStoredWholeAndRemovedWhole() throws Exception {
        // "maybe" is not a boolean, so storing fails with a JSONException; the check that follows
        // requires that no member key was written at all.
        try {
            Utils.storeMember(context, member(true).put("has_active_contract", "maybe"));
        } catch (JSONException expected) {
        }
        assertFalse(anyMemberKey());
        Utils.storeMember(context, member(true));
        assertTrue(Utils.isMemberInfoPresent(context));
        // Member fields are stored under a "member_" prefix, e.g. has_active_contract becomes
        // member_has_active_contract.
        assertTrue(Utils.getStoredBoolean(context, "member_has_active_contract"));
        Utils.removeMember(context);
        assertFalse(anyMemberKey());
        assertFalse(Utils.isMemberInfoPresent(context));
    }

    @Test
    public void loggedInOnlyWithNonBlankToken() {
        // The logged-in flag alone is not enough, and a token of blanks still counts as logged
        // out.
        Utils.storeBoolean(context, com.melviza.activity.MainActivity.IS_USER_LOGGED_IN, true);
        assertFalse(Utils.isUserLoggedIn(context));
        Utils.storeString(context, RUKApplication.API_COOKIE_TOKEN, "  ");
        assertFalse(Utils.isUserLoggedIn(context));
        // With the flag false and token "tok", the user is logged in, so the token alone decides.
        Utils.storeBoolean(context, com.melviza.activity.MainActivity.IS_USER_LOGGED_IN, false);
        Utils.storeString(context, RUKApplication.API_COOKIE_TOKEN, "tok");
        assertTrue(Utils.isUserLoggedIn(context));
    }

    @Test
    public void videoApiUrlFromWatchUrl() {
        // The replay id "abc" comes from the path, and an unrelated query such as x=1 is dropped.
        assertEquals(API + "replay/abc/stream", Utils.getVideoUrlAPICall("https://x.example/watch/horse_racing_replays/abc?x=1"));
        assertEquals(API + "live/stream", Utils.getVideoUrlAPICall("https://x.example/watch/live"));
        // A clip_type query is carried over to the stream call.
        assertEquals(API + "replay/abc/stream?clip_type=short",
                Utils.getVideoUrlAPICall("https://x.example/watch/horse_racing_replays/abc?clip_type=short"));
        // A watch URL with no section after "/watch" yields null.
        assertNull(Utils.getVideoUrlAPICall("https://x.example/watch"));
    }

    @Test
    public void pixelsFollowTheLogicalDensity() {
        // A screen's physical dpi is seldom that of its density bucket (mdpi here).
        context.getResources().getDisplayMetrics().xdpi = 267;
        // At mdpi the density is 1.0, so 30 dp is 30 px whatever xdpi says.
        assertEquals(30, Utils.dpToPx(context, 30));
    }

    @Test
    public void cookiesAndUrls() throws Exception {
        // Of the repeated parameters, the first value is taken, "ab"; a missing parameter gives an
        // empty string.
        assertEquals("ab", Utils.getCookieFromUrl("https://x.example/s?cookie=ab&cookie=cd", "cookie"));
        assertEquals("", Utils.getCookieFromUrl("https://x.example/s", "cookie"));
        // getCookie returns null when the URL has no cookies at all.
        assertNull(Utils.getCookie("https://none.example", "member"));
        CookieManager.getInstance().setCookie("https://x.example", "member=%7B%22a%22%3A1%7D");
        CookieManager.getInstance().setCookie("https://x.example", "flag");
        // The cookie value is URL-decoded, so %7B%22a%22%3A1%7D comes back as {"a":1}.
        assertEquals("{\"a\":1}", Utils.getCookie("https://x.example", "member"));
        // A cookie with no "=" has no value and gives null, like an absent name.
        assertNull(Utils.getCookie("https://x.example", "flag"));
        assertNull(Utils.getCookie("https://x.example", "other"));
        // One trailing slash is ignored, but two are not, and the path is compared
        // case-sensitively.
        assertTrue(Utils.compareUrls("https://x.example/a/", "https://x.example/a"));
        assertFalse(Utils.compareUrls("https://x.example/a//", "https://x.example/a"));
        assertFalse(Utils.compareUrls("https://x.example/A", "https://x.example/a"));
        Bundle bundle = Utils.convertMap(Collections.singletonMap("k", "v"));
        assertEquals("v", bundle.getString("k"));
        // A null map gives an empty Bundle instead of failing.
        assertTrue(Utils.convertMap(null).isEmpty());
    }
}
