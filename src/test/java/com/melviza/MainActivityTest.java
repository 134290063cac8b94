/*
 * Exercises MainActivity through the shared test base: start-up requests and page, the drawer menu
 * built from the menu API or the built-in fallback, the URL stack that Turbolinks visits, back and
 * the up arrow change, the options menu, error and offline handling, the JavaScript bet slip
 * bridge and screen logging. Each test begins with start(), which waits until the menu loading
 * indicator is gone, so the drawer is complete before assertions run.
 */
package com.melviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melviza.UI.FloatingActionButtonBadge;
import com.melviza.UI.JavascriptInterface;
import com.melviza.UI.MenuItemLayout;
import com.melviza.activity.LoginActivity;
import com.melviza.activity.MainActivity;
import com.melviza.fragment.ErrorFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    private static final String SITE = MainActivity.RUK_URL;

    /**
     * Reads a drawer row's label: MenuItemLayout adds the icon first and the TextView second.
     */
    private static String rowTitle(LinearLayout list, int index) {
        return ((TextView) ((MenuItemLayout) list.getChildAt(index)).getChildAt(1)).getText().toString();
    }

    @Test
    public void startShowsHomePageWithAppUserAgent() throws Exception {
        MainActivity activity = start();
        // The first request out is the drawer menu, sent with the app user agent and no Cookie
        // because nobody is logged in.
        RecordedRequest menu = request();
        assertEquals(MainActivity.RUK_URL_MENU, urls.get(0));
        assertEquals(RUKApplication.USERAGENT, menu.getHeader("User-Agent"));
        assertNull(menu.getHeader("Cookie"));
        assertTrue(RUKApplication.USERAGENT.endsWith("(34) [BETTINGFREE]"));
        assertNotNull(RUKApplication.analytics);
        WebView page = page(activity);
        assertEquals(SITE, page.getUrl());
        assertEquals(RUKApplication.USERAGENT, page.getSettings().getUserAgentString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals("", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertNotEquals(View.VISIBLE, activity.videoPlayer.getVisibility());
    }

    @Test
    public void drawerHoldsBuiltInMenuWhenMenuApiFails() throws Exception {
        // No answer is registered, so the menu API gets a 404 and the built-in menu is used.
        MainActivity activity = start();
        LinearLayout list = activity.findViewById(R.id.ocm_list_layout);
        // loading indicator, 8 main rows, spacer, 5 member rows, spacer
        assertEquals(16, list.getChildCount());
        // menuItems holds only the clickable rows, 8 main plus 5 member, not the indicator or
        // spacers.
        assertEquals(13, activity.menuItems.size());
        assertEquals("Home", rowTitle(list, 1));
        // Index 14 is the last member row, just before the closing spacer.
        assertEquals("Preferences.", rowTitle(list, 14));
    }

    @Test
    public void menuWithMissingKeyFallsBackToBuiltInMenu() throws Exception {
        // The single item has no path, which is enough for the whole API menu to be dropped in
        // favour of the 13 built-in rows.
        answer("/api/app", 200, "{menu_item_groups:[{items:[{icon_name:'horse',title:'Home'}]}]}");
        assertEquals(13, start().menuItems.size());
    }

    @Test
    public void drawerShowsMenuApiRowsAndVisitsTappedPath() throws Exception {
        // Two groups, the first with two rows and the second with one; org.json accepts the
        // unquoted keys and single quotes.
        answer("/api/app", 200, "{menu_item_groups:[{items:[{icon_name:'news',path:'/news',title:'News'},"
                + "{icon_name:'video',path:'/videos',title:'Watch'}]},"
                + "{items:[{icon_name:'crown',path:'/members/club_days',title:'Club Days'}]}]}");
        MainActivity activity = start();
        LinearLayout list = activity.findViewById(R.id.ocm_list_layout);
        // Six children: indicator, News, Watch, spacer, Club Days, closing spacer.
        assertEquals(6, list.getChildCount());
        assertEquals("Watch", rowTitle(list, 2));
        assertTrue(list.getChildAt(3) instanceof Space);
        assertEquals("Club Days", rowTitle(list, 4));

        // Tapping the video row keeps a visible player showing, while tapping News hides it and
        // visits the news path.
        activity.videoPlayer.setVisibility(View.VISIBLE);
        activity.menuItems.get(1).performClick();
        assertEquals(View.VISIBLE, activity.videoPlayer.getVisibility());
        activity.menuItems.get(0).performClick();
        assertEquals(View.GONE, activity.videoPlayer.getVisibility());
        assertEquals(SITE + "/news", activity.urlStack.peekFirst());
        assertEquals(SITE + "/news", activity.currentFragment.getUrl());
    }

    @Test
    public void pagesArePushedReplacedAndPoppedByBack() throws Exception {
        MainActivity activity = start();
        page(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
        // An advance visit pushes the page and switches the toolbar from drawer toggle to up arrow
        // with a title.
        activity.currentFragment.visitProposedToLocationWithAction(SITE + "/results", "advance");
        assertEquals(SITE + "/results", activity.urlStack.peekFirst());
        assertUpArrowAndTitle(activity, true);
        page(activity);
        // A link to another host opens a view intent for the browser and leaves the stack alone.
        activity.currentFragment.visitProposedToLocationWithAction("https://other.example/x", "advance");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/x", browser.getDataString());
        // A replace visit swaps only the top entry, so the home page below stays.
        activity.currentFragment.visitProposedToLocationWithAction(SITE + "/results/today", "replace");
        assertEquals(Arrays.asList(SITE + "/results/today", SITE + "/"), new ArrayList<>(activity.urlStack));
        activity.setTitle("Results");
        assertEquals("Results", ((TextView) activity.findViewById(R.id.statusbar_title)).getText().toString());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // With the drawer open, back leaves the stack at two pages.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertEquals(2, activity.urlStack.size());
        drawer.closeDrawer(GravityCompat.START, false);
        // The toolbar's navigation ImageButton is the up arrow; clicking it pops back to home.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        idle();
        assertEquals(SITE + "/", activity.currentFragment.getUrl());
        assertUpArrowAndTitle(activity, false);
        // Back on the last page empties the stack and shows a dialog.
        activity.onBackPressed();
        assertTrue(activity.urlStack.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * shown means a pushed page: up arrow instead of the drawer arrow, drawer locked closed, title
     * text visible and status bar icon hidden; false means the reverse, and a navigation icon is
     * set in both cases.
     */
    private static void assertUpArrowAndTitle(MainActivity activity, boolean shown) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(!shown, toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals(shown ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED,
                drawer.getDrawerLockMode(GravityCompat.START));
        assertEquals(shown, activity.findViewById(R.id.statusbar_title).getVisibility() == View.VISIBLE);
        assertEquals(!shown, activity.findViewById(R.id.statusbar_icon).getVisibility() == View.VISIBLE);
    }

    @Test
    public void optionsMenuOpensLoginOrAccountAndSharesNews() throws Exception {
        MainActivity activity = start();
        // Logged out, the members item starts LoginActivity for a result with the API login URL.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_members));
        page(activity);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(SITE + MainActivity.RUK_URN_API_LOGIN, login.getStringExtra("loginUrl"));

        logIn();
        // After logIn the menu is rebuilt, so the item reads My account and opens the members URL.
        activity.invalidateOptionsMenu();
        idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("My account", menu.findItem(R.id.action_members).getTitle().toString());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_members));
        assertEquals(MainActivity.RUK_URL_MEMBERS, activity.urlStack.peekFirst());

        activity.addToStack(SITE + "/news/big-race");
        idle();
        // Share shows on a news page and wraps a text intent carrying the page URL in a chooser.
        assertTrue(menu.findItem(R.id.action_share).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SITE + "/news/big-race", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loadErrorShowsErrorPageAndRetryReloads() throws Exception {
        MainActivity activity = start();
        WebView page = page(activity);
        // A 401 load error keeps the web fragment; a negative WebView error code such as -2
        // replaces it with ErrorFragment showing the code.
        shadowOf(page).getWebViewClient().onReceivedError(page, 401, "Unauthorized", SITE);
        idle();
        assertSame(activity.tlFragment, activity.getSupportFragmentManager().findFragmentById(R.id.content_main));
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "Host lookup", SITE);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ErrorFragment);
        assertEquals("Error (-2)", ((TextView) activity.findViewById(R.id.error_title)).getText().toString());
        assertEquals("Please try again later.", ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
        // Retry brings the web fragment back and clears the static errorMessage flag.
        activity.findViewById(R.id.error_retry_button).performClick();
        idle();
        assertSame(activity.tlFragment, activity.getSupportFragmentManager().findFragmentById(R.id.content_main));
        assertFalse(MainActivity.errorMessage);
    }

    @Test
    public void offlineForTenSecondsShowsToastAndDialog() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // No active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Nothing is shown at start; the toast and dialog appear after ten seconds offline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(activity.getString(R.string.no_internet_description), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button leads to the Wi-Fi settings screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pageBetSlipCountShowsBadgeAndFabOpensBetSlip() throws Exception {
        MainActivity activity = start();
        // Gets the bridge object the page sees as android and calls it as page script would.
        JavascriptInterface android = (JavascriptInterface) shadowOf(page(activity)).getJavascriptInterface("android");
        FloatingActionButtonBadge fab = activity.findViewById(R.id.fab_bet_slip);
        // A positive count shows the button with the count as its content description; zero hides
        // it.
        android.updateBetSlipCount(3);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals("3", fab.getContentDescription().toString());
        android.updateBetSlipCount(0);
        assertEquals(View.GONE, fab.getVisibility());
        android.addBetToBetSlip();
        android.removeBetFromBetSlip();
        // Add and remove are logged under the TurbolinksFragment tag, newest entry last.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TurbolinksFragment");
        assertEquals("bet-removed", logs.get(logs.size() - 1).msg);
        assertEquals("bet-selected", logs.get(logs.size() - 2).msg);

        // The button pushes the bet slip page on top of home.
        fab.performClick();
        assertEquals(Arrays.asList(MainActivity.RUK_BETSLIP, SITE + "/"), new ArrayList<>(activity.urlStack));
    }

    @Test
    public void completedPageVisitLogsFirebaseScreen() throws Exception {
        List<String> screens = new ArrayList<>();
        // Replaces the shared analytics with a subclass that records screen names instead of
        // sending them.
        RUKApplication.analytics = new Analytics(RuntimeEnvironment.getApplication()) {
            @Override
            public void logScreen(String screenName, Activity activity) {
                screens.add(screenName);
            }
        };
        MainActivity activity = start();
        activity.addToStack(SITE + "/results");
        WebView page = page(activity);
        // A finished page load logs the URL path without the site prefix as the screen name.
        shadowOf(page).getWebViewClient().onPageFinished(page, SITE + "/results");
        assertEquals(Arrays.asList("/results"), screens);
    }
}
