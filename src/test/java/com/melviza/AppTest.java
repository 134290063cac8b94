package com.melviza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melviza.activity.MainActivity;
import com.melviza.analytics.AnalyticsManager;
import com.melviza.analytics.VideoTracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Base of the tests: resets the app's static state, routes RUKApplication.httpClient to a
 * MockWebServer that answers by path (404 for any other path) and waits for async work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final MockWebServer server = new MockWebServer();
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /** The URLs the app asked for, before they were routed to the mock server. */
    protected final List<String> urls = new CopyOnWriteArrayList<>();

    @Before
    public void routeToMockServer() throws Exception {
        MainActivity.lastUrlVisited = "/";
        MainActivity.errorMessage = false;
        MainActivity.loginAttempt = false;
        Field instance = AnalyticsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AnalyticsManager.setup(RuntimeEnvironment.getApplication());

        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        final HttpUrl mock = server.url("/");
        RUKApplication.httpClient = RUKApplication.httpClient.newBuilder().addInterceptor(chain -> {
            urls.add(chain.request().url().toString());
            return chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                    .scheme("http").host(mock.host()).port(mock.port()).build()).build());
        }).build();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        // Tracking stays off until the next test sets it up: a player view of this test, finalized
        // by the GC later, would otherwise report its end into another test.
        VideoTracker.INSTANCE.setup(RuntimeEnvironment.getApplication(), true, 0, "");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity started as Android starts it, with its drawer menu loaded. */
    protected static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.ocm_loading_indicator).getVisibility() == View.GONE);
        return activity;
    }

    /** The WebView of the page on screen. */
    protected static WebView page(MainActivity activity) {
        idle();
        ViewGroup view = activity.currentFragment.getView().findViewById(R.id.turbolinks_view_fragment);
        return (WebView) view.getChildAt(0);
    }

    protected void answer(String path, int code, String body) {
        answers.put(path, new MockResponse().setResponseCode(code).setBody(body));
    }

    protected RecordedRequest request() throws InterruptedException {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue("no request reached the server", request != null);
        return request;
    }

    /** Runs the main looper until the condition holds (at most 5 s). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** GA hits written by the Tracker stand-in, oldest first. */
    protected static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (item.type == Log.INFO) hits.add(item.msg);
        }
        return hits;
    }

    protected static JSONObject member(boolean activeContract) throws Exception {
        return new JSONObject().put("email", "ann@example.com").put("username", "ann")
                .put("odds_display", "fractional").put("racecard_display", "full")
                .put("timeform_display", true).put("oddschecker_display", false)
                .put("daily_tips_notifications", true).put("latest_offers_notifications", false)
                .put("marketing_gdpr_notified", true).put("free_bets_notifications", false)
                .put("has_active_contract", activeContract);
    }

    /** A member logged in as the app stores it: token and member details. */
    protected static void logIn() throws Exception {
        Utils.storeString(RuntimeEnvironment.getApplication(), RUKApplication.API_COOKIE_TOKEN, "tok123");
        Utils.storeMember(RuntimeEnvironment.getApplication(), member(true));
    }
}
