/*
 * Exercises the video path under Robolectric. A watch URL pushed onto MainActivity's stack calls
 * the stream API on the mock server, and the JSON answer loads and starts DraggableVideoPlayer, or
 * shows a message in its place. Playback is reported through the VideoTracker singleton, and the
 * hits it produces are read through hits(). RecordingWebView replaces the WebView shadow so that
 * every URL and javascript: call loaded into any WebView is kept in order. Player tests drive
 * controls, touches and the main looper clock directly. Tracker tests move VideoTracker's private
 * static Date fields into the past by reflection to fake elapsed time.
 */
package com.melviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melviza.UI.DraggableVideoPlayer;
import com.melviza.activity.LoginActivity;
import com.melviza.activity.MainActivity;
import com.melviza.analytics.VideoTracker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs RecordingWebView for every WebView created in these tests.
 */
@Config(shadows = VideoTest.RecordingWebView.class)
public class VideoTest extends AppTest {
    /**
     * Replay id "abc" in WATCH maps to the STREAM path, following the same watch-to-API rule as
     * Utils.getVideoUrlAPICall.
     */
    private static final String WATCH = MainActivity.RUK_URL + "/watch/horse_racing_replays/abc";
    private static final String STREAM = "/members/api/videos/replay/abc/stream";
    /**
     * Parameter expected in every hit sent for the logged-in test member.
     */
    private static final String UID = "&uid=85e20fa15f500fa17c1b6975c6647445094c26d9";

    /** Keeps every URL a WebView loads: Robolectric's shadow keeps only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by all WebViews; the tests clear it only in watch(), and elsewhere
         * they use contains or a sublist taken from a recorded size.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // The URL is recorded before delegating, so the base shadow still reports it as the
            // last URL loaded.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * The order matters: the stream answer and login must be in place before the activity starts
     * and the watch URL is pushed. The log is cleared after start, so it holds only loads caused
     * by the watch page.
     */
    private MainActivity watch(String video) throws Exception {
        answer(STREAM, 200, video);
        logIn();
        MainActivity activity = start();
        RecordingWebView.loaded.clear();
        activity.addToStack(WATCH);
        return activity;
    }

    private static String pipMessage(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.pip_message)).getText().toString();
    }

    /**
     * Sets a private static Date field to now minus the given seconds, e.g. 25 gives a time 25000
     * ms ago; set(null, ...) works only because the field is static.
     */
    private static void ago(String field, long seconds) throws Exception {
        Field f = VideoTracker.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, new Date(System.currentTimeMillis() - seconds * 1000));
    }

    @Test
    public void watchPageLoadsClipFromStreamApiAndPlays() throws Exception {
        // The answer uses unquoted keys and single quotes, and clip_start 30 with clip_end 90
        // marks the part of the stream to play.
        MainActivity activity = watch("{meta:{status:200},video:{stream_url:'https://cdn.example/v.m3u8',"
                + "clip_start:30,clip_end:90,id:42,subtype:'replay'}}");
        assertEquals(View.VISIBLE, activity.videoPlayer.getVisibility());
        waitFor(() -> activity.videoPlayer.playing);
        // The stream call is the second request the server recorded.
        assertEquals(BuildConfig.RUK_URL + STREAM, urls.get(1));
        // The clip bounds are appended as a media fragment, #t=30,90.
        assertTrue(RecordingWebView.loaded.contains("https://cdn.example/v.m3u8#t=30,90"));
        assertEquals(activity.getString(R.string.pip_message), pipMessage(activity));
        // The first hit is the play event, named from subtype "replay", with video id 42 as cd1.
        String play = hits().get(0);
        assertTrue(play, play.contains("&ea=play_replay") && play.contains("&cd1=42") && play.contains(UID));
    }

    @Test
    public void streamAnswersWithoutPlayableClip() throws Exception {
        // clip_end 10 comes before clip_start 30, so only the start survives: #t=30.
        MainActivity activity = watch("{meta:{status:200},video:{stream_url:'https://cdn.example/v.m3u8',clip_start:30,clip_end:10}}");
        waitFor(() -> activity.videoPlayer.playing);
        assertTrue(RecordingWebView.loaded.contains("https://cdn.example/v.m3u8#t=30"));

        // A 403 status shows its reason in the player's message and hides the video.
        answer(STREAM, 200, "{meta:{status:403,reason:'Subscribers only'}}");
        activity.addToStack(WATCH);
        waitFor(() -> "Subscribers only".equals(pipMessage(activity)));
        assertEquals(View.INVISIBLE, activity.videoPlayer.getVisibility());

        // A body that is not JSON falls back to the generic video error message.
        answer(STREAM, 200, "not json");
        activity.addToStack(WATCH);
        waitFor(() -> activity.getString(R.string.video_error_message).equals(pipMessage(activity)));
    }

    @Test
    public void watchPageWhenLoggedOutOpensLogin() throws Exception {
        // The app API answers with one drawer item, which leads to the live watch page.
        answer("/api/app", 200, "{menu_item_groups:[{items:[{icon_name:'video',path:'/watch/live',title:'Watch'}]}]}");
        MainActivity activity = start();
        // When logged out, pushing a watch page starts LoginActivity for a result and leaves the
        // stack at one page.
        activity.addToStack(WATCH);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(1, activity.urlStack.size());

        // Back onto a watch page that the drawer opened skips it as well, to the page below.
        activity.menuItems.get(0).performClick();
        // A page pushed on top of the drawer's watch page, so that pressing back lands on the
        // watch page.
        activity.addToStack(MainActivity.RUK_URL + "/results");
        activity.onBackPressed();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(MainActivity.RUK_URL + "/", activity.urlStack.peekFirst());
        // Lets the main looper run so the fragment shows the page now on top.
        idle();
        assertEquals(MainActivity.RUK_URL + "/", activity.currentFragment.getUrl());
    }

    @Test
    public void playerControls() throws Exception {
        MainActivity activity = start();
        // A freshly built player is visible; the activity's player is made visible by hand before
        // its controls are clicked.
        assertEquals(View.VISIBLE, new DraggableVideoPlayer(activity).getVisibility());
        DraggableVideoPlayer player = activity.videoPlayer;
        player.setVisibility(View.VISIBLE);
        // Play toggles: the first click starts the video and the second pauses it.
        activity.findViewById(R.id.controls_default_play).performClick();
        assertTrue(player.playing);
        activity.findViewById(R.id.controls_default_play).performClick();
        assertFalse(player.playing);
        activity.findViewById(R.id.controls_default_volume).performClick();
        assertTrue(player.muted);

        // Fullscreen hides the action bar, and back leaves fullscreen before any page navigation.
        activity.findViewById(R.id.controls_default_fullscreen).performClick();
        assertEquals(DraggableVideoPlayer.STATUS_FULLSCREEN, player.status);
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.onBackPressed();
        assertEquals(DraggableVideoPlayer.STATUS_EMBEDDED, player.status);
        assertTrue(activity.getSupportActionBar().isShowing());
        activity.findViewById(R.id.controls_default_fullscreen).performClick();
        // Closing from fullscreen also returns to embedded and brings back the action bar.
        player.close();
        assertEquals(DraggableVideoPlayer.STATUS_EMBEDDED, player.status);
        assertTrue(activity.getSupportActionBar().isShowing());

        // The PiP control shrinks the player to pipWidth and marks it open; a second press returns
        // to embedded and clears the flag.
        activity.findViewById(R.id.controls_default_pip).performClick();
        assertEquals(DraggableVideoPlayer.STATUS_PIP, player.status);
        assertTrue(activity.videoPlayerOpen);
        assertEquals(player.pipWidth, player.getLayoutParams().width);
        activity.findViewById(R.id.controls_default_pip).performClick();
        assertEquals(DraggableVideoPlayer.STATUS_EMBEDDED, player.status);
        assertFalse(activity.videoPlayerOpen);

        // Exit hides the player as INVISIBLE, not GONE.
        activity.findViewById(R.id.controls_top_exit).performClick();
        assertEquals(View.INVISIBLE, player.getVisibility());
    }

    @Test
    public void playerKeepsToClipBounds() throws Exception {
        DraggableVideoPlayer player = start().videoPlayer;
        // The clip runs from 30 to 90 seconds.
        player.loadUrl("https://cdn.example/v.m3u8#t=30,90", 30, 90);
        int loaded = RecordingWebView.loaded.size();
        // When the player page finishes loading, it seeks to the clip start; only loads after the
        // recorded size are searched.
        shadowOf(player.videoPlayer).getWebViewClient().onPageFinished(player.videoPlayer, "https://cdn.example/v.m3u8#t=30,90");
        assertTrue(RecordingWebView.loaded.subList(loaded, RecordingWebView.loaded.size())
                .contains("javascript:document.getElementsByTagName('video')[0].currentTime = 30"));
        player.playVideo();
        // Duration 120.4 is capped by the clip, so the seek bar max is 90 - 30 = 60, and position
        // 45 shows as 45 - 30 = 15.
        player.onVideoDuration("120.4");
        player.onProgressChange("45");
        idle();
        SeekBar seekBar = player.findViewById(R.id.controls_default_progress);
        assertEquals(60, seekBar.getMax());
        assertEquals(15, seekBar.getProgress());
        // A user move to 20 on the bar maps back to 30 + 20 = 50 seconds and seeks the video
        // there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20, true);
        assertEquals(50, player.currentPosition);
        assertEquals("javascript:document.getElementsByTagName('video')[0].currentTime = 50", RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1));

        // Position 91 passes the clip end of 90: playback stops and the bar is pinned at 60, and
        // play is refused afterwards.
        player.onProgressChange("91");
        idle();
        assertFalse(player.playing);
        assertEquals(60, seekBar.getProgress());
        player.playVideo();
        assertFalse(player.playing);
    }

    @Test
    public void tapShowsControlsAndPipDragsAndResizes() throws Exception {
        MainActivity activity = start();
        DraggableVideoPlayer player = activity.videoPlayer;
        player.setVisibility(View.VISIBLE);
        long t = SystemClock.uptimeMillis();
        // A tap is a down and an up at the same point; the controls appear only after a delay and
        // hide again by 3600 ms.
        player.videoPlayer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        player.videoPlayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        View controls = player.findViewById(R.id.controls_default);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, controls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        assertEquals(View.GONE, controls.getVisibility());

        // Width is forced to 1000 so the later resize can be measured.
        player.changeStatus(DraggableVideoPlayer.STATUS_PIP);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) player.getLayoutParams();
        params.width = 1000;
        int left = params.leftMargin;
        // Dragging 50 px right moves the left margin by the same 50.
        player.videoPlayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
        player.videoPlayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, 150, 130, 0));
        assertEquals(left + 50, params.leftMargin);
        player.videoPlayer.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, 150, 130, 0));
        // Two taps 100 ms apart at one point count as a double tap, which sets pipSize to 1.
        for (long at : new long[] {t + 300, t + 400}) {
            player.videoPlayer.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 150, 130, 0));
            player.videoPlayer.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 150, 130, 0));
        }
        assertEquals(1, player.pipSize);
        // Neither the drag nor the double tap is a tap; the 500 ms resize grows the PiP by 1%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(1010, params.width);

        // Turning to landscape resets the PiP to pipWidth and pipHeight, discarding the resize.
        android.content.res.Configuration land = new android.content.res.Configuration(activity.getResources().getConfiguration());
        land.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(land);
        assertEquals(player.pipWidth, params.width);
        assertEquals(player.pipHeight, params.height);
    }

    @Test
    public void trackerSendsPlayPlayingChunksAndEnd() throws Exception {
        logIn();
        // The promotion flag is false here; promotionIsNotTracked shows that true suppresses every
        // hit.
        VideoTracker.INSTANCE.setup(RuntimeEnvironment.getApplication(), false, 42, "replay");
        VideoTracker.INSTANCE.trackVideoPlay();
        // Play started 25 s ago; after the duration flush, the last playing time is set to 4 s
        // ago. The final flush then gives a playing hit of 4.0 and an end hit of 25.0, the time
        // since play.
        ago("trackedVideoPlayStart", 25);
        ago("trackedVideoPlayingTime", 20);
        VideoTracker.INSTANCE.trackVideoDuration(false);
        ago("trackedVideoPlayingTime", 4);
        VideoTracker.INSTANCE.finalizeTracking();
        List<String> hits = hits();
        assertEquals(4, hits.size());
        assertTrue(hits.get(0).contains("&ea=play_replay"));
        assertTrue(hits.get(1).contains("&ea=playing") && hits.get(1).contains("&cm1=15.0"));
        assertTrue(hits.get(2).contains("&ea=playing") && hits.get(2).contains("&cm1=4.0"));
        String end = hits.get(3);
        for (String part : new String[] {"&ea=end_replay", "&ec=videos", "&cm1=25.0", "&cd1=42", "&cd2=replay",
                "&cd3=subscriber", "&cd9=android", UID}) {
            assertTrue(end, end.contains(part));
        }
        // After finalizeTracking, another play call sends no hit, so the count stays at 4.
        VideoTracker.INSTANCE.trackVideoPlay();
        assertEquals(4, hits().size());
    }

    @Test
    public void trackerCountsEachPlayStretchOnce() throws Exception {
        VideoTracker.INSTANCE.setup(RuntimeEnvironment.getApplication(), false, 7, "live");
        // Each of the two play-pause stretches is moved 10 s into the past, so the end hit must
        // total 20.0, counting each stretch once.
        for (int i = 0; i < 2; i++) {
            VideoTracker.INSTANCE.trackVideoPlay();
            ago("trackedVideoPlayStart", 10);
            VideoTracker.INSTANCE.trackVideoPause();
        }
        VideoTracker.INSTANCE.finalizeTracking();
        String end = hits().get(hits().size() - 1);
        assertTrue(end, end.contains("&ea=end_live") && end.contains("&cm1=20.0"));
    }

    @Test
    public void trackerCountsNoPlayingTimeBeforeFirstPlay() throws Exception {
        VideoTracker.INSTANCE.setup(RuntimeEnvironment.getApplication(), false, 7, "live");
        // A flush with no play (leaving the page, or a player view that the garbage collector
        // finalizes) must not start the clock either.
        for (int i = 0; i < 2; i++) {
            // Sleeping makes real time pass, so a clock started by mistake would show up as a
            // non-zero playing time.
            Thread.sleep(1100);
            VideoTracker.INSTANCE.finalizeTracking();
        }
        assertFalse(hits().isEmpty());
        for (String hit : hits()) {
            assertTrue(hit, hit.contains("&ea=playing") && hit.contains("&cm1=0.0"));
        }
    }

    @Test
    public void promotionIsNotTracked() throws Exception {
        // With the promotion flag true, neither play nor finalize sends any hit.
        VideoTracker.INSTANCE.setup(RuntimeEnvironment.getApplication(), true, 7, "live");
        VideoTracker.INSTANCE.trackVideoPlay();
        VideoTracker.INSTANCE.finalizeTracking();
        assertTrue(hits().isEmpty());
    }
}
