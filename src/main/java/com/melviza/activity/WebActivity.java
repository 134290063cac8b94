/*
 * Hosts a back stack of web pages, each shown as a TurbolinksFragment in the content_web
 * container, plus an embedded draggable video player. onCreate seeds the stack from the launching
 * intent's URL. addToStack pushes a URL and swaps in its fragment. onBackPressed pops the current
 * URL and reshows the one beneath it, or closes the activity once the stack is empty. Pushing a
 * URL that contains "/watch/" starts the player if the user is logged in; otherwise it pushes the
 * login page on top.
 */
package com.melviza.activity;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melviza.R;
import com.melviza.UI.DraggableVideoPlayer;
import com.melviza.Utils;
import com.melviza.fragment.TurbolinksFragment;

import java.util.ArrayDeque;

import org.apache.commons.lang3.StringUtils;

public class WebActivity extends AppCompatActivity {

    DraggableVideoPlayer videoPlayer;
    /**
     * Used as a LIFO stack: push and peek work on the head, which is the URL whose fragment is
     * currently shown.
     */
    public ArrayDeque<String> urlStack = new ArrayDeque<>();
    /**
     * Set to true when addToStack starts the player; nothing in this class sets it back to false.
     */
    boolean videoPlayerOpen = false;

    /**
     * This same stream is loaded for every "/watch/" URL, whichever watch page was pushed.
     */
    private static final String VIDEO_URL = "http://vod.video-cdn.example/mediacache/_definst_/smil:http/22/encoded/96712_noaudio.smil/playlist.m3u8";
    private static final String TAG = WebActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException x ){
            Log.e(getClass().getSimpleName(), x.getLocalizedMessage());
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must be bound before addToStack below, which calls videoPlayer when the intent URL is a
        // watch page.
        videoPlayer = findViewById(R.id.videoplayer);

        String intentUrl = getIntent().getStringExtra(MainActivity.INTENT_URL);
        // A null or empty extra leaves the stack empty, so the first back press finishes the
        // activity.
        if (StringUtils.isNotEmpty(intentUrl)) {
            addToStack(intentUrl);
        }
        // Calls the base implementation directly, so the toolbar_title view handled by the
        // override below is not touched here.
        super.setTitle("");
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes the title into the custom toolbar_title view and applies the same asset font to
        // pip_message.
        TextView tv = findViewById(R.id.toolbar).findViewById(R.id.toolbar_title);
        tv.setText("");
        // The font is loaded from assets again on every call; it is not cached.
        Typeface type = Typeface.createFromAsset(getAssets(),"sourcesanspro-regular.ttf");
        tv.setTypeface(type);
        tv.setText(title);
        TextView pipView = this.findViewById(R.id.pip_message);
        pipView.setTypeface(type);
    }


    /* STACK MANAGEMENT */
    public void addToStack(String turbolinkUrl) {
        // Pushing before the fragment swap keeps the stack head equal to the page on screen, which
        // onBackPressed relies on.
        urlStack.push(turbolinkUrl);
        Utils.replaceFragmentInContainer(
                this, TurbolinksFragment.newInstance(turbolinkUrl),
                R.id.content_web, R.anim.slide_in_right, R.anim.slide_out_left);

        if (turbolinkUrl.contains("/watch/")) {
            if (Utils.isUserLoggedIn(this)) {
                this.findViewById(R.id.videoplayer_embeded).setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.VISIBLE);
                videoPlayer.loadUrl(VIDEO_URL);
                videoPlayer.playVideo();
                videoPlayerOpen = true;
            } else {
                // The login URL sits above the watch URL. Backing out of login returns to the
                // watch page through onBackPressed, which only swaps the fragment and does not
                // rerun this video check.
                addToStack(MainActivity.RUK_URL_LOGIN);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Any exception here is printed and swallowed, so a rotation never crashes the activity.
        try {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Both orientation branches apply the same test and call the same method.
                if (videoPlayerOpen || videoPlayer.status != DraggableVideoPlayer.STATUS_PIP) {
                    videoPlayer.orientationChanged();
                }
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (videoPlayerOpen || videoPlayer.status != DraggableVideoPlayer.STATUS_PIP) {
                    videoPlayer.orientationChanged();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Example: with the stack [c, b, a] and c at the head, c is popped and b is shown;
            // with only [a], popping empties the stack and the activity finishes.
            if (!urlStack.isEmpty()) { //current visible url removal
                urlStack.pop();
            }
            if (urlStack.size() > 0) {
                Utils.replaceFragmentInContainer(
                        this, TurbolinksFragment.newInstance(urlStack.peek()), R.id.content_web,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            } else {
                finish();
            }
        }catch (Exception x) {
            Log.e(TAG, x.getLocalizedMessage());
        }
    }
}
