/*
 * Launches WebActivity and TvActivity under Robolectric and checks how each shows web pages and
 * handles back and keys. web(url) starts WebActivity with the URL in the INTENT_URL extra; the
 * tests then read the TurbolinksFragment in content_web, the toolbar title and urlStack, whose
 * first element is the page on top. The TV test switches the UI mode to television and then reruns
 * Application.onCreate, because the user agent is built there. Key presses on the TV screen are
 * checked through the javascript: URL the page loads last.
 */
package com.melviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melviza.activity.MainActivity;
import com.melviza.activity.TvActivity;
import com.melviza.activity.WebActivity;
import com.melviza.fragment.TurbolinksFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** WebActivity and TvActivity. */
public class ScreensTest extends AppTest {
    private static final String SITE = MainActivity.RUK_URL;

    /**
     * setup() takes the activity through create, start and resume, so its fragment is attached
     * when this returns.
     */
    private static WebActivity web(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(MainActivity.INTENT_URL, url);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void webActivityShowsPageWithBackArrowAndPushesLoginForWatchPage() {
        WebActivity activity = web(SITE + "/offers");
        TurbolinksFragment page = (TurbolinksFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_web);
        assertEquals(SITE + "/offers", page.getUrl());
        // The back arrow shows only when DISPLAY_HOME_AS_UP is set in the action bar's option
        // bits.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The toolbar title is filled in once the page reports it has finished, here with the
        // page's full URL.
        page.onPageFinished();
        assertEquals(SITE + "/offers", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        // Advancing to a watch page while logged out pushes the watch URL and then the login URL,
        // giving [login, watch, offers] from the top.
        page.visitProposedToLocationWithAction(SITE + "/watch/live", "advance");
        assertEquals(Arrays.asList(MainActivity.RUK_URL_LOGIN, SITE + "/watch/live", SITE + "/offers"),
                new ArrayList<>(activity.urlStack));
        // The first two back presses pop login and the watch page; only the third, with one page
        // left, finishes the activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webActivityPlaysWatchPageWhenLoggedIn() throws Exception {
        // Logging in first lets the watch page play at once instead of pushing login.
        logIn();
        WebActivity activity = web(SITE + "/watch/live");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoplayer).getVisibility());
        // Only the watch URL is on the stack, with no login page above it.
        assertEquals(1, activity.urlStack.size());
        assertTrue(((com.melviza.UI.DraggableVideoPlayer) activity.findViewById(R.id.videoplayer)).playing);
    }

    @Test
    public void tvShowsTvPageAndHandsKeysToIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The mode must be television before onCreate reruns, since the TV suffix of the user
        // agent is decided there.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        app.onCreate();
        assertTrue(RUKApplication.USERAGENT.endsWith("(34) TV"));

        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        // The TV page is the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) tv.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.sample-site.example/tv/android", page.getUrl());
        assertEquals(RUKApplication.USERAGENT, page.getSettings().getUserAgentString());
        // The page consumes touch events rather than passing them on.
        assertTrue(page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        // MENU is handled by the activity, which forwards it to the page as a javascript: call;
        // the page's last loaded URL shows which call.
        assertTrue(tv.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals("javascript:window.app.focusController.menuPressed();", page.getUrl());
        // BACK is forwarded to the page in the same way, and the activity keeps running instead of
        // finishing.
        assertTrue(tv.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:window.app.focusController.backPressed();", page.getUrl());
        assertFalse(tv.isFinishing());
    }
}
