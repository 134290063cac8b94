/*
 * Drives member login and logout end to end against the mock server: LoginActivity returning a
 * token to MainActivity, web login and logout detected from Turbolinks visits, the push token
 * calls they trigger on the devices endpoint, and a 401 that sends the member to the login page.
 * Several tests consume the drawer menu request first, so later request() calls see the devices
 * calls in order.
 */
package com.melviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.melviza.activity.LoginActivity;
import com.melviza.activity.MainActivity;
import com.melviza.activity.WebActivity;
import com.melviza.fragment.TurbolinksFragment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
    private static final String SITE = MainActivity.RUK_URL;
    private static final String DEVICES = SITE + TurbolinksFragment.RUK_API_ENDPOINT_MEMBER_DEVICE;
    /**
     * The token tok9 travels in the success URL's query, and the tests expect it to be stored as
     * the member token.
     */
    private static final String SUCCESS = SITE + TurbolinksFragment.RUK_URN_LOGIN_SUCCESS + "?cookie=tok9";

    /**
     * Puts the URL-encoded member JSON in a member cookie for the success URL, where the login
     * code reads it to store the member details.
     */
    private static void memberCookie() throws Exception {
        CookieManager.getInstance().setCookie(SUCCESS, "member=" + URLEncoder.encode(member(false).toString(), "UTF-8"));
    }

    @Test
    public void appLoginReturnsTokenAndMemberAndRestartsMainLoggedIn() throws Exception {
        MainActivity main = start();
        // A page pushed before login must survive the restart that login causes.
        main.addToStack(SITE + "/results");
        main.openLoginActivity();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SITE + MainActivity.RUK_URN_API_LOGIN, page.getUrl());
        assertEquals(RUKApplication.USERAGENT, page.getSettings().getUserAgentString());

        memberCookie();
        // Invoking onPageStarted directly replays the navigation to the success URL without
        // loading it.
        shadowOf(page).getWebViewClient().onPageStarted(page, SUCCESS, null);
        assertTrue(login.isFinishing());
        // Feeds LoginActivity's result back to MainActivity as the system would.
        shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals("tok9", Utils.getStoredString(main, RUKApplication.API_COOKIE_TOKEN));
        assertEquals("ann@example.com", Utils.getStoredString(main, "member_email"));
        assertTrue(Utils.isUserLoggedIn(main));
        // Storing the login ends the activity and starts a fresh MainActivity, whose stack holds
        // just the page that was on top.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(Arrays.asList(SITE + "/results"), new ArrayList<>(restarted.urlStack));
    }

    @Test
    public void loginPageWithoutTokenStaysAndBackCancels() throws Exception {
        Intent request = new Intent().putExtra("loginUrl", SITE + MainActivity.RUK_URN_API_LOGIN);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        WebView page = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        // An empty cookie value leaves the token blank, so the page stays open; back then ends it
        // with the default cancelled result.
        shadowOf(page).getWebViewClient().onPageStarted(page, SITE + TurbolinksFragment.RUK_URN_LOGIN_SUCCESS + "?cookie=", null);
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    @Test
    public void webLoginStoresMemberReplacesChangedPushTokenAndReturns() throws Exception {
        // The devices answer is held back one second so it arrives after the page that asked for
        // it has left the activity.
        answers.put("/members/api/devices/android", new MockResponse().setBody("{}").setHeadersDelay(1, TimeUnit.SECONDS));
        // Different previous and current push tokens make the login delete the old device and post
        // the new one.
        Utils.storeString(RuntimeEnvironment.getApplication(), MainActivity.FCM_TOKEN_PREVIOUS, "old");
        Utils.storeString(RuntimeEnvironment.getApplication(), MainActivity.FCM_TOKEN_CURRENT, "new");
        MainActivity main = start();
        // Consumes the drawer menu request so the next request() returns the first devices call.
        request();
        page(main);
        main.returnUrl = SITE + "/tips";
        memberCookie();
        TurbolinksFragment page = main.currentFragment;
        // A replace visit to the success URL counts as a web login; the stored return URL becomes
        // the top of the stack.
        page.visitProposedToLocationWithAction(SUCCESS, "replace");
        assertEquals(SITE + "/tips", main.urlStack.peekFirst());
        // Half a second lets the page slide out, after which the old fragment is detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(page.getActivity());

        waitFor(() -> Utils.getStoredBoolean(main, MainActivity.FCM_TOKEN_SAVED));
        RecordedRequest delete = request();
        assertEquals("DELETE", delete.getMethod());
        // The delete already carries the new token tok9, so the login is stored before the devices
        // calls go out.
        assertEquals(TurbolinksFragment.RUK_API_MEMBER_TOKEN + "=tok9", delete.getHeader("Cookie"));
        assertEquals("POST", request().getMethod());
        // Index 0 is the menu request; indices 1 and 2 are the two devices calls in order, old
        // token then new.
        assertEquals(Arrays.asList(DEVICES + "old", DEVICES + "new"), urls.subList(1, 3));
        assertTrue(Utils.getStoredBoolean(main, MainActivity.IS_USER_LOGGED_IN));
        assertEquals("tok9", Utils.getStoredString(main, RUKApplication.API_COOKIE_TOKEN));
        assertEquals("ann@example.com", Utils.getStoredString(main, "member_email"));
        page(main);
        // The token also reaches the WebView's cookie store for the site.
        assertTrue(CookieManager.getInstance().getCookie(SITE).contains(TurbolinksFragment.RUK_API_MEMBER_TOKEN + "=tok9"));
    }

    @Test
    public void webLogoutClearsMemberDeletesPushTokenAndRestartsAtLogin() throws Exception {
        // The answer comes after the page that asked for it has slid out and left the activity.
        answers.put("/members/api/devices/android", new MockResponse().setBody("{}").setHeadersDelay(1, TimeUnit.SECONDS));
        logIn();
        Utils.storeString(RuntimeEnvironment.getApplication(), MainActivity.FCM_TOKEN_CURRENT, "new");
        MainActivity main = start();
        request();
        page(main);
        TurbolinksFragment page = main.currentFragment;
        // A replace visit to the logout success URL counts as a web logout.
        page.visitProposedToLocationWithAction(SITE + TurbolinksFragment.RUK_URN_LOGOUT_SUCCESS, "replace");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(page.getActivity());
        waitFor(main::isFinishing);
        // The current push token is deleted, as the second URL asked for after the menu.
        assertEquals("DELETE", request().getMethod());
        assertEquals(DEVICES + "new", urls.get(1));
        assertFalse(Utils.isMemberInfoPresent(main));
        assertFalse(Utils.isUserLoggedIn(main));
        // The next MainActivity opens at the login page, kept with a trailing slash in
        // lastUrlVisited.
        assertEquals(SITE + TurbolinksFragment.RUK_URN_LOGIN + "/", MainActivity.lastUrlVisited);
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutThatCannotReachTheServerShowsError() throws Exception {
        // The connection drops after the request, so the devices call fails.
        answers.put("/members/api/devices/android", new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        logIn();
        MainActivity main = start();
        page(main);
        main.currentFragment.visitProposedToLocationWithAction(SITE + TurbolinksFragment.RUK_URN_LOGOUT_SUCCESS, "replace");
        waitFor(() -> main.getString(R.string.logout_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Utils.isUserLoggedIn(main));
    }

    @Test
    public void expiredSessionOpensLoginAndReloadsOnReturn() throws Exception {
        logIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.addToStack(SITE + "/tips");
        page(main);
        // A 401 from the page clears the member and opens the login page in WebActivity,
        // remembering the page to come back to.
        main.currentFragment.requestFailedWithStatusCode(401);
        assertFalse(Utils.isMemberInfoPresent(main));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(SITE + TurbolinksFragment.RUK_URN_LOGIN, login.getStringExtra(MainActivity.INTENT_URL));
        assertEquals(SITE + "/tips", main.returnUrl);

        // Coming back to the activity reloads the web fragment into the content frame.
        controller.pause().resume();
        idle();
        assertSame(main.tlFragment, main.getSupportFragmentManager().findFragmentById(R.id.content_main));
    }
}
