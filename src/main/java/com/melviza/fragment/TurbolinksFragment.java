/*
 * Hosts a Turbolinks WebView for one starting URL and keeps the host activity's URL stack in step
 * with each visit the library proposes. Adapter callbacks from the session drive the flow: replace
 * proposals detect login and logout redirects, error callbacks open the login screen or an error
 * view, and completed visits log the screen to analytics. Login and logout chain asynchronous
 * OkHttp calls that register or delete the device's push token on the server before changing the
 * stored logged-in flags. The fragment is also handed to a JavaScript interface as its bet slip
 * callback, which updates the floating button's badge.
 */
package com.melviza.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.google.firebase.crash.FirebaseCrash;
import com.melviza.R;
import com.melviza.RUKApplication;
import com.melviza.UI.FloatingActionButtonBadge;
import com.melviza.UI.JavascriptInterface;
import com.melviza.Utils;
import com.melviza.activity.MainActivity;
import com.melviza.activity.WebActivity;
import com.melviza.betslip.BetSlipActionInterface;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TurbolinksFragment extends Fragment implements TurbolinksAdapter, BetSlipActionInterface {
    private static final String TAG = "TurbolinksFragment";

    /**
     * Holds the URL supplied through the arguments; every visit() call overwrites it, and the 401
     * handler copies it to MainActivity.returnUrl.
     */
    private static final String ARG_URL = "url_param";
    private String url;
    /**
     * Built in onCreateView; until then visit() does nothing.
     */
    private TurbolinksSession turbolinksSession;
    // Actions
    private static final String ACTION_REPLACE = "replace";
    // URNs
    public static final String RUK_URN_LOGIN = "/members/login";
    public static final String RUK_URN_LOGIN_SUCCESS = "/members/login/success";
    public static final String RUK_URN_LOGOUT_SUCCESS = "/members/logout/success";
    /**
     * The stored push token is appended right after "device_token=", so the request URL is
     * RUK_URL, then this path, then the token.
     */
    public static final String RUK_API_ENDPOINT_MEMBER_DEVICE =  "/members/api/devices/android?device_token=";
    public static final String RUK_API_MEMBER_TOKEN = "_racing-uk_member_token";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Parameter name read from a redirect location to obtain the member token on login success.
     */
    public static final String COOKIE = "cookie";

    private FloatingActionButtonBadge fab;

    public TurbolinksFragment() {
        // Required empty public constructor
    }

    public static TurbolinksFragment newInstance(String url) {
        TurbolinksFragment fragment = new TurbolinksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_turbolinks, container, false);

        // FLOATING BUTTON
        fab = view.findViewById(R.id.fab_bet_slip);

        // The current page is pushed only when Utils.compareUrls says it differs from the stack's
        // first entry, so it is not pushed twice in a row. The bet slip page is then visited and
        // pushed.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Add current page to stack
                if (!Utils.compareUrls(turbolinksSession.getWebView().getUrl(),
                        ((MainActivity)getActivity()).urlStack.getFirst())) {
                    ((MainActivity)getActivity()).addToStack(turbolinksSession.getWebView().getUrl());
                }
                // Forward to Bet Slip Page
                turbolinksSession.visit(MainActivity.RUK_BETSLIP);

                // Add Bet Slip Page to Stack
                ((MainActivity)getActivity()).addToStack(MainActivity.RUK_BETSLIP);
           }
        });

        // TURBOLINKS SETUP
        TurbolinksView turbolinksView = view.findViewById(R.id.turbolinks_view_fragment);
        // The session must exist before visit(url) runs below, because visit ignores calls while
        // the session is null.
        turbolinksSession = TurbolinksSession.getNew(getActivity())
                                             .activity(getActivity())
                                             .adapter(this)
                                             .view(turbolinksView);
        // When a token is stored from an earlier login, it is written as a cookie on RUK_URL
        // before the first load, so the first request carries it.
        final String rukApiAutoLoginToken = Utils.getStoredString(getActivity(), RUKApplication.API_COOKIE_TOKEN);
        if (rukApiAutoLoginToken != null) {
            // createInstance has to run before CookieSyncManager.getInstance, which throws
            // otherwise.
            CookieSyncManager.createInstance(turbolinksSession.getWebView().getContext());
            CookieManager.getInstance().setCookie(MainActivity.RUK_URL,
                    RUK_API_MEMBER_TOKEN + "=" + rukApiAutoLoginToken);

            CookieSyncManager.getInstance().sync();
        }
        // The app user agent is the starting value; visit() switches to the system agent when the
        // domain changes.
        turbolinksSession.getWebView().getSettings().setUserAgentString(RUKApplication.USERAGENT);
        // Multiple-window support is required for onCreateWindow below to be invoked when a page
        // opens a new window.
        turbolinksSession.getWebView().getSettings().setSupportMultipleWindows(true);
        turbolinksSession.getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A child WebView is returned through the transport message so the page's
                // new-window request completes. Its client then sends every URL it is asked to
                // load to an external viewer through ACTION_VIEW, and returning true keeps that
                // URL from loading in the child.
                WebView newWebView = new WebView(view.getContext());
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                // Links opened in new windows go to the external browser
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW);
                        openBrowserIntent.setData(Uri.parse(url));
                        startActivity(openBrowserIntent);
                        return true;
                    }
                });
                return true;
            }
        });
        // Page scripts reach the interface under the name "android", with this fragment as its bet
        // slip callback.
        turbolinksSession.addJavascriptInterface(new JavascriptInterface(getContext(), this), "android");
        visit(url);

        return view;
    }

    // TURBOLINKS
    @Override
    public void onPageFinished() {
        // Copies the page title to the activity title; the null check covers callbacks that arrive
        // after the fragment has detached.
        Log.v(TAG, "Page finished : " + turbolinksSession.getWebView().getUrl());

        try {
            if (getActivity() != null) {
                getActivity().setTitle(turbolinksSession.getWebView().getTitle());
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivedError(int errorCode) {
        Log.v(TAG, "onReceivedError : Error code : "+errorCode);

        // Launch Error Fragment unless the error code is 401
        if (errorCode != 401) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showError("Error (" + errorCode + ")", "Please try again later.");
            }
        }
    }

    @Override
    public void pageInvalidated() {
        Log.v(TAG, "Page Invalidated");
    }

    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        Log.v(TAG, "requestFailedWithStatusCode : " + statusCode);

        try {
            // 406 is received on both login and logout success, so it is ignored.
            if (statusCode == 406) {
                Log.v(TAG, "requestFailedWithStatusCode - LOGIN/LOGOUT SUCCESS " + statusCode);
            } else if (statusCode == 401) {
                // Status 401 -> Unauthorized
                if (getContext() != null) {
                    // Stored member data is cleared before the login screen opens.
                    Utils.removeMember(getContext());
                }
                Log.v(TAG, "requestFailedWithStatusCode - START LOGIN ACTIVITY");

                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    // Saves the URL this fragment last visited, so the login-success branch of
                    // visitProposedToLocationWithAction can navigate back to it.
                    mainActivity.returnUrl = url;
                }
                Intent intent = null;
                // The activity is preferred as the intent's context, with getContext as a
                // fallback; if neither exists, no login screen opens.
                if (getActivity() != null) {
                    intent = new Intent(getActivity(), WebActivity.class);
                } else if (getContext() != null) {
                    intent = new Intent(getContext(), WebActivity.class);
                }
                if (intent != null) {
                    intent.putExtra(MainActivity.INTENT_URL, MainActivity.RUK_URL + RUK_URN_LOGIN);
                    intent.putExtra(MainActivity.INTENT_TITLE, "Member Login");
                    // MainActivity.onResume reloads the page once this login returns.
                    MainActivity.loginAttempt = true;
                    // A TurbolinksFragment hosted in WebActivity reports the outcome through
                    // setResult in loginAfterSaveToken, and it returns under request code 1.
                    startActivityForResult(intent, 1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void visitCompleted() {
        try {
            // Only the path is logged, so a page at /a/b?x=1 is recorded as /a/b; a URL that fails
            // to parse skips logging.
            URL url = new URL(turbolinksSession.getWebView().getUrl());
            RUKApplication.analytics.logScreen(url.getPath(), getActivity());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void visitProposedToLocationWithAction(String location, String action) {
        // Only the replace action is handled as a redirect; any other action is treated as a new
        // navigation.
        switch (action) {
            case ACTION_REPLACE :
                /******************
                 *  LOGIN Success
                 ******************/
                String rukApiAutoLoginMemberToken = Utils.getCookieFromUrl(location, COOKIE);

                // We have received a response from our member login page with the RUK API member token as well
                //   as member details json in the url. We store the token, update the push token
                //   on our RUK API and navigate to the return url we have stored for this request.
                if (location.contains(RUK_URN_LOGIN_SUCCESS) && StringUtils.isNotBlank(rukApiAutoLoginMemberToken)) {
                    // Member details arrive as JSON in the location's "member" cookie. If parsing
                    // fails, the token stays stored but member details are not saved.
                    final String memberCookies =  Utils.getCookie(location, "member");

                    // Save API token in shared preferences
                    Utils.storeString(getActivity(), RUKApplication.API_COOKIE_TOKEN, rukApiAutoLoginMemberToken);
                    JSONObject memberDetails = null;
                    try {
                        memberDetails = new JSONObject(memberCookies);
                        // We also set this member json data into shared preferences for easy retrieval.
                        Utils.storeMember(getActivity(), memberDetails);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // When the stored current and previous push tokens match, only the current one
                    // is posted. Otherwise the previous one is deleted first, and
                    // deletePushNotificationTokenAndLogout(false) posts the current one once that
                    // succeeds. Either way loginAfterSaveToken runs only after the server accepts
                    // the token.
                    String firebaseInstanceTokenCurrent = Utils.getStoredString(getContext(), MainActivity.FCM_TOKEN_CURRENT);
                    String firebaseInstanceTokenPrevious = Utils.getStoredString(getContext(), MainActivity.FCM_TOKEN_PREVIOUS);
                    if (firebaseInstanceTokenCurrent.equals(firebaseInstanceTokenPrevious)) {
                        saveCurrentPushNotificationTokenAndLogin(getContext());
                    } else {
                        deletePushNotificationTokenAndLogout(false);
                    }

                    // Navigation happens right away without waiting for the token requests above,
                    // which complete later on the main thread.
                    if (getActivity() instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity)getActivity();
                        String returnUrl = mainActivity.returnUrl;
                        turbolinksSession.visit(returnUrl);
                        mainActivity.addToStack(returnUrl);

                        // Hide keyboard on success login
                        hideKeyboard(mainActivity);
                    }
                    // In WebActivity a successful login closes the screen through a back press.
                    if (getActivity() instanceof WebActivity) {
                        ((WebActivity) getActivity()).onBackPressed();
                    }
                }

                /******************
                 *  LOGOUT Success
                 ******************/
                // If our URN contains the redirect url for a member successful logout
                else if (location.contains(RUK_URN_LOGOUT_SUCCESS)) {
                    // The token is stored as null here; logoutAfterDeleteToken later stores ""
                    // once the server has deleted the push token.
                    Utils.storeString(getActivity(), RUKApplication.API_COOKIE_TOKEN, null);
                    // Deletes stored variables
                    Utils.removeMember(getActivity());
                    // Deletes the current push token. Success restarts the activity through
                    // logoutAfterDeleteToken; failure shows a toast.
                    deletePushNotificationTokenAndLogout(true);

                    // Load home page
                    turbolinksSession.visit(MainActivity.RUK_URL);
                    ((MainActivity) getActivity()).addToStack(MainActivity.RUK_URL);
                }

                /****************************
                 *  ALL OTHER REDIRECTS
                 ****************************/
                else {
                    // Move url to top of the stack as we are in replace mode
                    turbolinksSession.visit(location);
                    // Replace mode swaps the top stack entry for the new location, or seeds the
                    // stack when it is empty.
                    if (((MainActivity)getActivity()).urlStack.isEmpty()) {
                        ((MainActivity)getActivity()).addToStack(location);
                    } else {
                        ((MainActivity)getActivity()).replaceInStack(location);
                    }
                }
                break;
            default :
                /*******************
                 *  ALL LAUNCH OPTIONS
                 *******************/
                // External links
                if (!isSiteUrl(location)) {
                    Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW);
                    openBrowserIntent.setData(Uri.parse(location));
                    startActivity(openBrowserIntent);
                }
                // Add internal page to stack
                else  {
                    // Internal pages are only pushed onto the host's stack here; this branch does
                    // not call visit itself.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity)getActivity()).addToStack(location);
                    } else if (getActivity() instanceof WebActivity) {
                        ((WebActivity) getActivity()).addToStack(location);
                    }
                }
                break;
        }
    }

    // Load a url into our turbolinks webview
    public void visit(String url) {
        // Before the session exists the call is dropped entirely, and url is not recorded.
        if (turbolinksSession != null) {
            String currentUrl = turbolinksSession.getWebView().getUrl();
            try {
                // Fall back to the home page when nothing has been loaded yet
                if (currentUrl == null) {
                    // With nothing loaded yet, the current domain is taken from RUK_URL, so a
                    // first visit to another host counts as a domain change.
                    currentUrl = MainActivity.RUK_URL;
                }
                // Don't load the Login page in the webview, open the Login activity instead
                if (url.contains(RUK_URN_LOGIN)) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).openLoginActivity();
                    }
                }
                // Switch the user agent when navigating in / out of the site's domain
                else {
                    String currentDomain = getDomain(currentUrl);
                    String targetDomain = getDomain(url);
                    // Reset Turbolinks session and user agent when the domain changes
                    if (targetDomain.compareTo(currentDomain) != 0) {
                        Log.v(TAG, "visit - CHANGE DOMAIN : " + targetDomain);
                        turbolinksSession.resetToColdBoot();
                        turbolinksSession.getWebView().getSettings().setUserAgentString(System.getProperty("http.agent"));
                    } else {
                        turbolinksSession.getWebView().getSettings().setUserAgentString(RUKApplication.USERAGENT);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Whichever branch ran above, and even after an exception, the url is recorded and
            // visited.
            this.url = url;
            turbolinksSession.visit(url);
        }
    }

    private boolean isSiteUrl(String location) {
        // A location with no scheme or no host fails the comparison, because
        // equalsIgnoreCase(null) is false, so such locations count as external.
        Uri uri = Uri.parse(location);
        return "https".equalsIgnoreCase(uri.getScheme())
                && Uri.parse(MainActivity.RUK_URL).getHost().equalsIgnoreCase(uri.getHost());
    }

    private String getDomain(String strUrl) {
        // replace removes every occurrence, not only a leading one. Everything from the first
        // slash is then cut, so a URL with host h and path /a/b yields h.
        String urlDomain = strUrl.replace("https://", "");
        urlDomain = urlDomain.replace("http://", "");
        // Testing > 0 rather than >= 0 leaves a string that begins with "/" untouched, so a
        // relative path is returned whole.
        if (urlDomain.indexOf("/") > 0) {
            urlDomain = urlDomain.substring(0, urlDomain.indexOf("/"));
        }
        return urlDomain;
    }

    // Getter for url assigned to this fragment
    public String getUrl() {
        return url;
    }

    /**
     * After RUK api member login we save the current Firebase token on the API
     * so notifications can be sent to the member.
     */
    private void saveCurrentPushNotificationTokenAndLogin(final Context ctx) {
        try {
            // The push token is appended to the query without encoding.
            String url = MainActivity.RUK_URL +
                    RUK_API_ENDPOINT_MEMBER_DEVICE +
                    Utils.getStoredString(ctx, MainActivity.FCM_TOKEN_CURRENT);
            // The body is empty with a JSON media type; the token travels only in the query.
            final RequestBody formBody = RequestBody.create(JSON, "");

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            // The caller's context is used because OkHttp calls back on its own thread, possibly
            // after the fragment has detached. The success work is posted to the main looper
            // because it touches the activity.
            RUKApplication.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    FirebaseCrash.report(e);
                    Log.e(TAG, "Failure " + e.getLocalizedMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // isSuccessful covers codes 200 to 299. On any other code, or on failure,
                    // nothing is flagged and the user is not marked as logged in.
                    if (response.isSuccessful()) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Set Token Saved flag to true so we are aware that the token
                                //   registration has been completed successfully for future uses.
                                Utils.storeBoolean(ctx,
                                        MainActivity.FCM_TOKEN_SAVED,
                                        true);
                                Log.d(TAG, "FCM Token Saved successfully. ");

                                // Complete the login once the token is registered
                                loginAfterSaveToken(ctx);
                            }
                        });
                    } else {
                        Log.e(TAG, "Error saving push token Response Code: " + response.code());
                    }
                    // Closing the response releases its body on both branches.
                    response.close();
                }
            });
        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e(TAG, "Error saving push token " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Deletes a Firebase token registered on the API for the member.
     * @param isLogout is true if the method is called after a logout, false for a login.
     */
    private void deletePushNotificationTokenAndLogout(final boolean isLogout) {
        try {
            // Logout deletes the current token; login deletes the previous one before the current
            // one is registered.
            String url = MainActivity.RUK_URL +
                    RUK_API_ENDPOINT_MEMBER_DEVICE +
                    Utils.getStoredString(getContext(), isLogout ?
                            MainActivity.FCM_TOKEN_CURRENT :
                            MainActivity.FCM_TOKEN_PREVIOUS);

            Request request = new Request.Builder()
                    .url(url)
                    .delete()
                    .build();

            final Context ctx = getContext();
            RUKApplication.httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    FirebaseCrash.report(e);
                    Log.e(TAG, "Failure " + e.getLocalizedMessage());
                    // Failure reaches the user only on logout. On login the chain stops here, so
                    // the current token is never posted and loginAfterSaveToken never runs.
                    if (isLogout) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ctx, ctx.getString(R.string.logout_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    if(response.isSuccessful()) {
                        // Results are handled on the UI thread, with the context captured above,
                        // since the fragment may have detached by now. On the login path success
                        // continues into registering the current token.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (isLogout) {
                                    Log.d(TAG, "Delete push token OK");
                                    logoutAfterDeleteToken(ctx);
                                } else {
                                    saveCurrentPushNotificationTokenAndLogin(ctx);
                                }
                            }
                        });
                    } else {
                        Log.e(TAG, "Error deleting push token Response Code: " + response.code());
                        // Unlike the success path, error handling goes through getActivity and is
                        // skipped once the fragment has detached.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isLogout) {
                                        // No error is shown for a 401 (Unauthorized) response
                                        if (response.code() != 401) {
                                            Toast.makeText(getContext(), getString(R.string.logout_error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        }
                    }
                    response.close();
                }
            });
        } catch (Exception e) {
            FirebaseCrash.report(e);
            Log.e(TAG, "Error deleting push token " + e.getLocalizedMessage());
            e.printStackTrace();
            // Building the request can throw, for instance on a malformed URL; only the logout
            // path shows a toast.
            if (isLogout) {
                Toast.makeText(getContext(), getString(R.string.logout_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs on the main thread after the token POST succeeds; the host activity at that moment
     * decides how login completes.
     */
    private void loginAfterSaveToken(Context ctx) {
        // Flag the user as logged in
        Utils.storeBoolean(ctx,
                MainActivity.IS_USER_LOGGED_IN,
                true);

        // If we have initiated a login from an activity
        if (getActivity() instanceof WebActivity) {
            // Return back success and kill login activity
            Intent intent = new Intent();
            // The "login" extra with RESULT_OK goes back to whatever started this WebActivity,
            // such as the request-code-1 call in requestFailedWithStatusCode.
            intent.putExtra("login", true);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
        // If we started a login from the main activity
        else if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showTurbolinks();
        }
    }

    /**
     * ctx must be the host Activity, because it is cast in order to restart it.
     */
    private void logoutAfterDeleteToken(Context ctx) {
        Utils.storeString(ctx, RUKApplication.API_COOKIE_TOKEN, "");
        Utils.storeBoolean(ctx,
                MainActivity.FCM_TOKEN_SAVED,
                false);
        Utils.storeBoolean(ctx,
                MainActivity.IS_USER_LOGGED_IN,
                false);

        // With RUK_URL r, the last visited URL becomes r followed by "/members/login/".
        MainActivity.lastUrlVisited = MainActivity.RUK_URL + RUK_URN_LOGIN + "/";
        Log.v(TAG, "LOGOUT SUCCESS");

        // Restart the activity
        Intent intent = ((Activity) ctx).getIntent();
        ((Activity) ctx).finish();
        // Finishing and then starting the same intent recreates the activity from scratch.
        ctx.startActivity(intent);
    }

    @Override
    public void updateBetSlipCount(final int number) {
        // View changes are posted to the UI thread; the update is dropped when the fragment has no
        // activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A count of 3 shows the button with a badge of 3; a count of 0 or below hides
                    // the button.
                    if (number > 0) {
                        fab.setBadgeCount(number);
                        fab.setVisibility(View.VISIBLE);
                    } else {
                        fab.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void addBetToBetSlip() {
        // Selecting or removing a bet is only logged; the badge changes only through
        // updateBetSlipCount.
        Log.d(TAG, "bet-selected");
    }

    @Override
    public void removeBetFromBetSlip() {
        Log.d(TAG, "bet-removed");
    }

    // Hide keyboard
    private void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View focusedView = activity.getCurrentFocus();

        // When nothing has focus, a new unattached View supplies the window token, so the call
        // runs without a null dereference.
        if (focusedView == null) {
            focusedView = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

}
