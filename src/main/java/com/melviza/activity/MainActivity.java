/*
 * Hosts the app's main screen, which shows site pages in TurbolinksFragment instances inside
 * content_main and keeps a back stack of page URLs in urlStack. Navigation arrives through
 * addToStack, the drawer menu listener and onBackPressed; each changes urlStack, updates the page
 * in content_main and the toolbar mode, and on watch pages calls showOrHideVideoPlayer, which
 * fetches stream details over OkHttp and posts the results back to the UI thread. A draggable
 * video player can float in picture-in-picture mode, and videoPlayerOpen and videoPlayerURL tie
 * its state to navigation. The drawer menu loads asynchronously, and a successful LoginActivity
 * result stores the session and restarts this activity.
 */
package com.melviza.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.melviza.R;
import com.melviza.RUKApplication;
import com.melviza.UI.DraggableVideoPlayer;
import com.melviza.UI.MenuItemLayout;
import com.melviza.Utils;
import com.melviza.analytics.VideoTracker;
import com.melviza.data.MenuItemDataHelper;
import com.melviza.data.MenuItemSaved;
import com.melviza.fragment.ErrorFragment;
import com.melviza.fragment.TurbolinksFragment;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";

    public static final String RUK_URL = "https://www.sample-site.example";
    public static final String RUK_BETSLIP = "https://www.sample-site.example/betslip";
    public static final String RUK_URL_MEMBERS = "https://www.sample-site.example/members/account";
    public static final String RUK_URL_LOGIN = "https://www.sample-site.example/members/login";
    /**
     * Holds only a path; openLoginActivity appends it to RUK_URL to build the login address passed
     * to LoginActivity.
     */
    public static final String RUK_URN_API_LOGIN = "/members/api/login";
    public static final String RUK_URL_MENU = "https://www.sample-site.example/api/app";

    /**
     * Intent extra read in onCreate; when present, it replaces lastUrlVisited as the first page
     * shown.
     */
    public static final String PUSH_LINK = "push_notification_link";
    public static final String INTENT_URL = "intentUrl";
    public static final String INTENT_TITLE = "intentTitle";

    private static final String HOCKEY_APP_LINK = "https://rink.hockeyapp.net/apps/HOCKEYAPP_APP_ID";

    public static final String IS_USER_LOGGED_IN = "USER_LOGIN";

    /**
     * True while an ErrorFragment is in content_main. showTurbolinks clears it, and the drawer
     * listener checks it so the web fragment is back in place before a visit.
     */
    public static boolean errorMessage = false;
    /**
     * Being static, it outlives an activity instance, for example across the restart in
     * onActivityResult. onPIP saves it, and the share action and onPrepareOptionsMenu test it for
     * "news/".
     */
    public static String lastUrlVisited = "/";
    /**
     * When set, onResume reloads the web fragment once and then clears it.
     */
    public static boolean loginAttempt = false;

    /**
     * Keys for stored strings; this class reads only FCM_TOKEN_CURRENT, and only to log it.
     */
    public static final String FCM_TOKEN_CURRENT = "firebase_instance_token_current";
    public static final String FCM_TOKEN_PREVIOUS = "firebase_instance_token_previous";
    public static final String FCM_TOKEN_SAVED = "firebase_instance_token_saved";


    /**
     * Passed to each MenuItemLayout built in setupDrawer; that implementation switches on type and
     * appends path to RUK_URL.
     */
    public interface MenuItemSelectedListener {
        void onMenuItemSelectedListener(String type, String path);
    }

    /**
     * The fragment now in content_main. It is set by showTurbolinks in onCreate, so the player
     * callbacks and the drawer listener that read it rely on onCreate having run.
     */
    public TurbolinksFragment currentFragment;

    public final ArrayList<MenuItemLayout> menuItems = new ArrayList<>();
    /**
     * One shared fragment, shown at start and when recovering from an error; addToStack and
     * onBackPressed create new instances instead.
     */
    public TurbolinksFragment tlFragment = TurbolinksFragment.newInstance(RUK_URL);
    public DraggableVideoPlayer videoPlayer = null;
    /**
     * True while the player floats in picture-in-picture. While it is true, leaving a watch page
     * doesn't stop or hide the player, and a new watch page doesn't replace the playing video.
     */
    public boolean videoPlayerOpen = false;
    Toolbar toolbar;
    /**
     * The page shown when the player went to picture-in-picture; an empty string means there is
     * none. onEmbedded returns to it and then clears it.
     */
    public String videoPlayerURL = "";

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawer;
    private TextView pip_message;

    public ArrayDeque<String> urlStack = new ArrayDeque<>();
    public String returnUrl = RUK_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);

        // The same asset font is loaded again in setupVideoPlayer for pip_message.
        Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "sourcesanspro-regular.ttf");
        TextView title = toolbar.findViewById(R.id.statusbar_title);
        title.setText("");
        title.setTypeface(myTypeface);

        setSupportActionBar(toolbar);
        // Blanks the action bar's own title (the app label). The override below writes only to
        // statusbar_title.
        super.setTitle("");

        drawer = findViewById(R.id.drawer_layout);

        // The toggle draws the drawer indicator in the toolbar and opens and closes the drawer;
        // syncState makes the icon match the drawer's current open state.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // The toggle calls this only while its drawer indicator is off, which is showTitle's
        // up-arrow mode, so the arrow acts as a back press.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        pip_message = findViewById(R.id.pip_message);
        setupVideoPlayer();

        setupDrawer();

        // A push link replaces whatever page the static field held before.
        if (getIntent().getStringExtra(PUSH_LINK) != null) {
            lastUrlVisited = getIntent().getStringExtra(PUSH_LINK);
        }

        // One leading slash is removed so the join below adds none twice: "/news/x" becomes
        // "news/x" and then RUK_URL + "/news/x".
        if (lastUrlVisited.startsWith("/")) {
            lastUrlVisited = lastUrlVisited.replaceFirst("/", "");
        }

        // The head of urlStack is always the page on screen. push, peekFirst and pop all work at
        // the head. A full URL is kept as it is, a path is made absolute.
        urlStack.push(Uri.parse(lastUrlVisited).isAbsolute() ? lastUrlVisited : RUK_URL + "/" + lastUrlVisited);

        // showTurbolinks visits lastUrlVisited, which may still be the relative form here; only
        // urlStack holds the absolute one.
        showTurbolinks();

        Log.v(TAG, "OnCreate TOKEN RESTORED : " + Utils.getStoredString(this, RUKApplication.API_COOKIE_TOKEN));

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, TAG, null);

        final String token = Utils.getStoredString(this, MainActivity.FCM_TOKEN_CURRENT);
        Log.d(TAG, "FCM token:" + token);
    }

    /**
     * Binds the player view and wires its control callbacks. These move the player between
     * embedded and picture-in-picture modes and keep videoPlayerOpen and videoPlayerURL in step
     * with that move.
     */
    public void setupVideoPlayer() {

        videoPlayer = findViewById(R.id.videoplayer);
        Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "sourcesanspro-regular.ttf");
        TextView pip_message = findViewById(R.id.pip_message);
        pip_message.setTypeface(myTypeface);

        videoPlayer.setOnPlayerControlsListener(new DraggableVideoPlayer.OnPlayerControlsListener() {
            @Override
            public void onPlay() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onEmbedded() {
                videoPlayerOpen = false;
                // Returns to the source page only if the player left one and a different page is
                // on screen. For example, play on a watch page, go to picture-in-picture, open a
                // news page, then embed: the watch page is pushed again. playing is read first,
                // because addToStack runs showOrHideVideoPlayer, which stops the video on a
                // non-watch URL now that videoPlayerOpen is false.
                if (videoPlayerURL.length() > 0 && currentFragment.getUrl().compareTo(videoPlayerURL) != 0) {
                    boolean wasPlaying = videoPlayer.playing;
                    addToStack(videoPlayerURL);
                    setVideoPlayerEmbeddedLayoutVisibility(true);
                    videoPlayerURL = "";

                    videoPlayer.setVisibility(View.VISIBLE);

                    if (wasPlaying) {
                        videoPlayer.playVideo();
                    }
                }
            }

            @Override
            public void onPIP() {
                videoPlayerOpen = true;
                // Records the page the video belongs to so that onEmbedded can navigate back to
                // it.
                videoPlayerURL = lastUrlVisited;
            }

            @Override
            public void onFullscreen() {
            }

            @Override
            public void onMuted() {
            }

            @Override
            public void onUnmuted() {
            }

            @Override
            public void onExit() {
                // Closing stops playback and puts the player back in embedded mode. It stays
                // visible only if the page on top of urlStack is a watch page.
                videoPlayerOpen = false;
                videoPlayer.stopVideo();
                videoPlayer.status = DraggableVideoPlayer.STATUS_EMBEDDED;

                if (onWatchPage()) {
                    setVideoPlayerEmbeddedLayoutVisibility(true);
                    videoPlayer.setVisibility(View.VISIBLE);
                } else {
                    setVideoPlayerEmbeddedLayoutVisibility(false);
                    videoPlayer.setVisibility(View.INVISIBLE);
                }

                // Applies the layout params returned by reset() to the player as it goes back to
                // embedded mode.
                videoPlayer.setLayoutParams(videoPlayer.reset());
            }
        });
    }

    /**
     * The same test as in showOrHideVideoPlayer, applied to the head of urlStack: ".../watch/12"
     * and ".../watch" match, ".../watchlist" does not.
     */
    private boolean onWatchPage() {
        String url = urlStack.peekFirst();
        return (url.contains("/watch/") || url.endsWith("/watch"));
    }

    /**
     * Forward navigation pushes url, makes it the static last page, and puts a new fragment in
     * place with a slide-in-from-right animation, then sets the player for that page.
     */
    public void addToStack(String url) {
        urlStack.push(url);
        lastUrlVisited = url;

        // The share action depends on the page type, so the menu is rebuilt for every page.
        invalidateOptionsMenu();

        currentFragment = TurbolinksFragment.newInstance(url);
        Utils.replaceFragmentInContainer(this, currentFragment, R.id.content_main, R.anim.slide_in_right, R.anim.slide_out_left);

        showOrHideVideoPlayer(url);
        // A page above the first shows its title and the up arrow.
        if (urlStack.size() > 1)
            showTitle();
    }

    /**
     * Swaps the top page rather than stacking a new one, so back skips the replaced page.
     * ArrayDeque.pop throws on an empty deque, so a page must already be on the stack.
     */
    public void replaceInStack(String url) {
        urlStack.pop();
        addToStack(url);
    }

    /**
     * Request code 1. onActivityResult doesn't check the code; it acts on any RESULT_OK that
     * carries a "cookie" extra.
     */
    public void openLoginActivity() {
        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
        loginIntent.putExtra("loginUrl", RUK_URL + RUK_URN_API_LOGIN);
        startActivityForResult(loginIntent, 1);
    }

    /**
     * On a watch page, shows the player and, for a logged-in user, asks the server for the stream.
     * On any other page, it hides the embedded area and, unless the player is floating, stops it
     * and removes it from the layout.
     */
    public void showOrHideVideoPlayer(String url) {
        if (url.contains("/watch/") || url.endsWith("/watch")) {

            //show the video player
            videoPlayer.setVisibility(View.VISIBLE);
            setVideoPlayerEmbeddedLayoutVisibility(true);

            if (Utils.isUserLoggedIn(this)) {
                //user is logged in so we can fire a call to the server and load a playlist

                // loading url
                String urlRequest = Utils.getVideoUrlAPICall(url);
                if (urlRequest != null) {

                    Request request = new Request.Builder()
                            .url(urlRequest)
                            .get()
                            .build();

                    // OkHttp calls back off the UI thread, so each view change below is posted
                    // with runOnUiThread.
                    RUKApplication.httpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(final Call call, final IOException e) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pip_message.setText(getString(R.string.video_error_message));
                                    videoPlayer.setVisibility(View.INVISIBLE);
                                    Log.e(TAG, "VIDEO Error " + e.getLocalizedMessage());
                                }
                            });
                        }

                        @Override
                        public void onResponse(final Call call, final Response response) throws IOException {
                            String responseString = null;
                            try {
                                responseString = response.body().string();
                            } catch (Exception ex) {
                                Log.e(TAG, "Server is down... " + ex.getLocalizedMessage());
                            }

                            // An unreadable body becomes "", which fails JSON parsing below and so
                            // reaches the error path.
                            final String finalResponseString = responseString == null ? "" : responseString;

                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Expected shape: meta.status and meta.reason, plus
                                        // video.stream_url with optional clip_start, clip_end,
                                        // promotion, id and subtype.
                                        JSONObject jsonObject = new JSONObject(finalResponseString);

                                        JSONObject meta = jsonObject.getJSONObject("meta");
                                        int code = meta.getInt("status");
                                        if (code == 200) {

                                            JSONObject videoObject = jsonObject.getJSONObject("video");
                                            String streamUrl = videoObject.getString("stream_url");
                                            int clipStart = videoObject.optInt("clip_start", 0);
                                            int clipEnd = videoObject.optInt("clip_end", -1);

                                            // Builds a time range on the stream URL. With
                                            // clip_start 30 and clip_end 90 this gives "#t=30,90".
                                            // When clip_end is missing (-1) or not after the
                                            // start, only "#t=30" is added.
                                            String finalUrl = streamUrl + "#t=" + clipStart;
                                            if (clipEnd > clipStart) {
                                                finalUrl += "," + clipEnd;
                                            }

                                            setVideoPlayerEmbeddedLayoutVisibility(true);

                                            // While the player floats, its current video keeps
                                            // playing and neither the tracker nor the player takes
                                            // the new stream.
                                            if (!videoPlayerOpen) {
                                                VideoTracker.INSTANCE.setup(MainActivity.this,
                                                        videoObject.optBoolean("promotion", false),
                                                        videoObject.optInt("id", 0),
                                                        videoObject.optString("subtype", ""));
                                                videoPlayer.loadUrl(finalUrl, clipStart, clipEnd);
                                                videoPlayer.playVideo();

                                            }
                                            pip_message.setText(getString(R.string.pip_message));
                                        } else {
                                            // For a non-200 status, the server's reason takes the
                                            // player's place on screen.
                                            String reason = meta.getString("reason");
                                            pip_message.setText(reason);
                                            videoPlayer.setVisibility(View.INVISIBLE);
                                        }
                                    } catch (Exception ex) {
                                        // A parse or missing-key error goes through the network
                                        // failure path, which posts a second UI update with the
                                        // generic error text.
                                        onFailure(call, new IOException(ex));
                                    }
                                }
                            });
                        }
                    });
                    //END SERVER CALL
                } else {
                    //error video url is null
                    pip_message.setText(getString(R.string.video_error_message));
                    videoPlayer.setVisibility(View.INVISIBLE);
                    Log.e(TAG, "Error VIDEO URL is NULL");
                }
            } else {
                // A logged-out user gets the login screen, and the back press pops this watch page
                // so the previous page shows beneath it.
                openLoginActivity();
                onBackPressed();
            }
        } else {
            setVideoPlayerEmbeddedLayoutVisibility(false);
            if (!videoPlayerOpen) {
                videoPlayer.stopVideo();
                videoPlayer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Root-page toolbar: drawer indicator, unlocked drawer, icon shown instead of title. Failures,
     * such as a null action bar, are only printed.
     */
    public void showDrawer() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            toolbar.findViewById(R.id.statusbar_title).setVisibility(View.GONE);
            toolbar.findViewById(R.id.statusbar_icon).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showTitle() {
        try {
            // The toggle goes first: turning it off clears the navigation icon, and turning
            // home-as-up on then sets the up arrow.
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            toolbar.findViewById(R.id.statusbar_title).setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.statusbar_icon).setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any setTitle call on this activity writes to the toolbar's statusbar_title view, which is
     * visible only in showTitle mode.
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView statusBarTitle = toolbar.findViewById(R.id.statusbar_title);
        statusBarTitle.setText(title);
    }

    /**
     * Restores the shared fragment at lastUrlVisited and clears the error flag. It doesn't touch
     * urlStack.
     */
    public void showTurbolinks() {
        errorMessage = false;
        currentFragment = tlFragment;
        invalidateOptionsMenu();
        tlFragment.visit(lastUrlVisited);
        Utils.replaceFragmentInContainer(this, tlFragment, R.id.content_main);
    }

    /**
     * Sets errorMessage so that the next drawer selection brings the web fragment back first;
     * urlStack stays as it was.
     */
    public void showError(String title, String error) {
        errorMessage = true;
        ErrorFragment fragment = ErrorFragment.newInstance(title, error);
        Utils.replaceFragmentInContainer(this, fragment, R.id.content_main);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden embedded area takes no space in the layout.
     */
    public void setVideoPlayerEmbeddedLayoutVisibility(boolean visible) {
        if (visible) {
            findViewById(R.id.videoplayer_embeded).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.videoplayer_embeded).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the drawer from menu data that loads asynchronously: one MenuItemLayout per entry,
     * with a 30 dp spacer after each group. The loading indicator stays until all the views are
     * queued.
     */
    public void setupDrawer() {

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.findViewById(R.id.ocm_loading_indicator).setVisibility(View.VISIBLE);

        final MenuItemSelectedListener listener = new MenuItemSelectedListener() {
            @Override
            public void onMenuItemSelectedListener(String type, String path) {
                // Leaving an error screen first makes tlFragment current, so the visit below goes
                // to a web fragment.
                if (errorMessage)
                    showTurbolinks();

                lastUrlVisited = RUK_URL + path;
                // Path is appended without a separator, so "/news" gives RUK_URL + "/news". The
                // page is not pushed when it is already on top, so back won't show it twice.
                if (!lastUrlVisited.equals(urlStack.peekFirst())) {
                    urlStack.push(lastUrlVisited);
                }

                invalidateOptionsMenu();

                // Matching ignores case, so "Watch" counts. Watch entries leave the player as it
                // is. Other types hide the embedded area and stop the player only if it is
                // embedded, not floating. In both cases the current fragment navigates in place,
                // with no new fragment and no call to showOrHideVideoPlayer.
                switch (type.toLowerCase()) {
                    case "watch":
                        currentFragment.visit(lastUrlVisited);

                        break;
                    default:
                        setVideoPlayerEmbeddedLayoutVisibility(false);
                        //stop now if embedded
                        if (videoPlayer.status == DraggableVideoPlayer.STATUS_EMBEDDED) {
                            videoPlayerOpen = false;
                            videoPlayer.stopVideo();
                            videoPlayer.setVisibility(View.GONE);
                            VideoTracker.INSTANCE.finalizeTracking();
                        }

                        currentFragment.visit(lastUrlVisited);
                        break;
                }
                drawer.closeDrawer(GravityCompat.START);
            }
        };
        final LinearLayout layout = drawer.findViewById(R.id.ocm_list_layout);
        // Views are added through runOnUiThread, while MenuItemLayout construction and
        // menuItems.add run on whichever thread delivers the lists.
        new MenuItemDataHelper().getMenus(false, new MenuItemDataHelper.OnMenuLoaded() {
            @Override
            public void onMenuReturnList(List<List<MenuItemSaved>> lists) {
                try {
                    for (int i = 0; i < lists.size(); i++) {
                        List<MenuItemSaved> submenus = lists.get(i);
                        for (int j = 0; j < submenus.size(); j++) {
                            MenuItemSaved menuItemSaved = submenus.get(j);
                            String imageUrl = menuItemSaved.getIcon();
                            String url = menuItemSaved.getPath();
                            String type = menuItemSaved.getTitle();

                            final MenuItemLayout menuItem = new MenuItemLayout(MainActivity.this, imageUrl, url, type, false, listener);

                            menuItems.add(menuItem);
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    layout.addView(menuItem);
                                }
                            });
                        }
                        final Space sp = new Space(MainActivity.this);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(MainActivity.this, 30));
                        sp.setLayoutParams(lp);
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.addView(sp);
                            }
                        });
                    }
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            drawer.findViewById(R.id.ocm_loading_indicator).setVisibility(View.GONE);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onMenuError(String error) {
                Log.e(TAG, "onMenuError " + error);
                FirebaseCrash.log(error);
            }
        });

        //To show correctly
        showDrawer();
    }


    /**
     * Back undoes one step at a time. It leaves fullscreen first, or else closes the drawer, or
     * else pops urlStack and shows the new head in a fresh fragment that slides in from the left.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (videoPlayer.status == DraggableVideoPlayer.STATUS_FULLSCREEN) {
            videoPlayer.toggleFullscreen();
        } else {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                // For example, a stack of [news, home], head first, pops to [home]: home is shown
                // and, as the only page left, gets the drawer toolbar again.
                if (!urlStack.isEmpty())
                    urlStack.pop();
                invalidateOptionsMenu();
                if (urlStack.size() > 0) {
                    String url = urlStack.getFirst();
                    currentFragment = TurbolinksFragment.newInstance(url);
                    Utils.replaceFragmentInContainer(this, currentFragment, R.id.content_main,
                            android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    // Checked after the page is replaced, as in addToStack: on a watch page while
                    // logged out this goes back once more, and the page it shows stays on screen.
                    showOrHideVideoPlayer(url);
                    if (urlStack.size() == 1)
                        showDrawer();
                } else {
                    // The stack is already empty, so Cancel leaves it that way and the next back
                    // press shows this dialog again.
                    new AlertDialog.Builder(this)
                            .setMessage("You are about to leave the app ...")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_share);
            if (lastUrlVisited.contains("news/")) {
                menuItem.setVisible(true);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItem.setVisible(false);
            }


            MenuItem itemMembers = menu.findItem(R.id.action_members);
            if (Utils.isUserLoggedIn(this)) {
                itemMembers.setTitle(getText(R.string.my_account));
            } else {
                itemMembers.setTitle(getText(R.string.ocm_members));
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Members opens the account page or the login page through addToStack, so back returns
        // from either one.
        int id = item.getItemId();
        if (id == R.id.action_members) {
            if (Utils.isUserLoggedIn(this)) {
                addToStack(MainActivity.RUK_URL_MEMBERS);
            } else {
                addToStack(MainActivity.RUK_URL_LOGIN);
            }
            return true;
        } else if (id == R.id.action_share) {
            String str;
            // On news pages the page URL is shared; on any other page the HOCKEY_APP_LINK text is
            // shared.
            if ((lastUrlVisited.contains("news/"))) {
                str = lastUrlVisited;
            } else {
                str = HOCKEY_APP_LINK;
            }
            Intent shareIntent = Intent.createChooser(ShareCompat.IntentBuilder.from(MainActivity.this)
                    .setType("text/plain")
                    .setText(str)
                    .getIntent(), getString(R.string.share));
            startActivity(shareIntent);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult : Activity result code : " + resultCode);
        // Stores the cookie and then the member JSON. If the member JSON fails to parse, the error
        // is logged and the restart still happens. The restart reuses the original intent, so the
        // activity is rebuilt with the new login state.
        if (resultCode == RESULT_OK) {
            String token = data.getStringExtra("cookie");
            if (token != null) {

                Utils.storeString(this, RUKApplication.API_COOKIE_TOKEN, token);

                try {
                    String memberJson = data.getStringExtra("member");
                    JSONObject jsonObject = new JSONObject(memberJson);
                    Utils.storeMember(this, jsonObject);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }

                //Restart the current activity
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        Utils.isConnected(this);

        // Reloads the web fragment once after a login attempt; clearing the flag keeps later
        // resumes from reloading.
        if (loginAttempt) {
            showTurbolinks();
            loginAttempt = false;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (videoPlayerOpen || videoPlayer.status != DraggableVideoPlayer.STATUS_PIP) {
                    videoPlayer.orientationChanged();
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (videoPlayerOpen || videoPlayer.status != DraggableVideoPlayer.STATUS_PIP) {
                    videoPlayer.orientationChanged();
                }
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }
}
