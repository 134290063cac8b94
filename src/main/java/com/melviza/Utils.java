/*
 * Static helpers for the app: dp-to-pixel conversion, fragment swaps, preference storage, member
 * profile caching, cookie lookup, connectivity checks and turning share links into stream API
 * URLs. Every preference helper uses the default SharedPreferences. Because of that, the member
 * keys written by storeMember are the ones removeMember clears and isMemberInfoPresent reads.
 * Login state joins the stored API cookie token with a flag stored under
 * MainActivity.IS_USER_LOGGED_IN, and isUserLoggedIn writes that flag as a side effect.
 */
package com.melviza;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.melviza.activity.MainActivity;

import java.net.URLDecoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Math.round rounds halves up, so 3 dp at density 1.5 (4.5 px) becomes 5 px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // This uses the logical density. For example, xhdpi has density 2, so 10 dp becomes 20 px.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Puts the new fragment in containerId in place of the current one and tags it with its simple
     * class name, so it can be looked up by tag later; commitAllowingStateLoss lets the swap run
     * even after the activity saved its state, though the change may then be lost on restore.
     */
    public static void replaceFragmentInContainer(AppCompatActivity activity, Fragment fragment, int containerId) {
        FragmentManager manager = activity.getSupportFragmentManager();
        String fragmentName = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(containerId, fragment, fragmentName);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Works like the three-argument form but sets enter and exit animation resources first;
     * setCustomAnimations has to come before replace to apply to that operation.
     */
    public static void replaceFragmentInContainer(AppCompatActivity activity, Fragment fragment, int containerId, int transitionIn, int transitionOut) {
        FragmentManager manager = activity.getSupportFragmentManager();
        String fragmentName = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(transitionIn,transitionOut);
        transaction.replace(containerId, fragment, fragmentName);
        transaction.commitAllowingStateLoss();
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so an
     * immediate read sees the new value.
     */
    public static void storeString(Context context, String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(key, value).apply();
    }

    public static String getStoredString(Context context, String key) {
        // A null context gives an empty string rather than an exception; a missing key also gives
        // an empty string, so callers cannot tell these cases from a stored empty value.
        if (null == context) {
            return "";
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, "");
    }

    public static void storeBoolean(Context context, String key, Boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key reads as false.
     */
    public static Boolean getStoredBoolean(Context context, String key) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }

    /**
     * Copies the server member object into member_-prefixed keys with a single editor. Each listed
     * field must be present with the right type, or getString or getBoolean throws JSONException.
     * Since apply is reached only after every read succeeds, a failing field means nothing is
     * written.
     */
    public static void storeMember(Context context, JSONObject member) throws JSONException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit()
                .putString("member_email", member.getString("email"))
                .putString("member_username", member.getString("username"))
                .putString("member_odds_display", member.getString("odds_display"))
                .putString("member_racecard_display", member.getString("racecard_display"))
                .putBoolean("member_timeform_display", member.getBoolean("timeform_display"))
                .putBoolean("member_oddschecker_display", member.getBoolean("oddschecker_display"))
                .putBoolean("member_daily_tips_notifications", member.getBoolean("daily_tips_notifications"))
                .putBoolean("member_latest_offers_notifications", member.getBoolean("latest_offers_notifications"))
                .putBoolean("member_marketing_gdpr_notified", member.getBoolean("marketing_gdpr_notified"))
                .putBoolean("member_free_bets_notifications", member.getBoolean("free_bets_notifications"))
                .putBoolean("member_has_active_contract", member.getBoolean("has_active_contract"))
                .apply();
    }

    /**
     * Clears every key that storeMember writes, so isMemberInfoPresent returns false afterwards.
     */
    public static void removeMember(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit()
                .remove("member_email")
                .remove("member_username")
                .remove("member_odds_display")
                .remove("member_odds_display")
                .remove("member_timeform_display")
                .remove("member_oddschecker_display")
                .remove("member_racecard_display")
                .remove("member_daily_tips_notifications")
                .remove("member_latest_offers_notifications")
                .remove("member_marketing_gdpr_notified")
                .remove("member_free_bets_notifications")
                .remove("member_has_active_contract")
                .apply();
    }

    /**
     * Presence depends only on a non-empty stored email.
     */
    public static Boolean isMemberInfoPresent(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String member_email = preferences.getString("member_email", "");
        return !member_email.isEmpty();
    }

    public static boolean isUserLoggedIn(Context context) {
        // isNotBlank treats a whitespace-only token as absent.
        boolean tokenExists = StringUtils.isNotBlank(Utils.getStoredString(context, RUKApplication.API_COOKIE_TOKEN));

        //if we have token then let's assume user is logged in
        if (tokenExists) {
            // apply updates memory at once, so the read below sees true whenever a token exists,
            // and the result equals tokenExists; a blank token gives false even if the flag was
            // stored true earlier.
            Utils.storeBoolean(context, MainActivity.IS_USER_LOGGED_IN, true);
        }

        return tokenExists &&
                Utils.getStoredBoolean(context, MainActivity.IS_USER_LOGGED_IN);
    }

    /**
     * Show/hide action bar and system UI
     * @param activity activity whose bars are changed
     * @param showBar true to show, false to hide
     */
    public static void setToolbarVisible(AppCompatActivity activity, boolean showBar){
        // Any exception is printed and swallowed, such as a null support action bar in an activity
        // without one, and changes already made stay in place.
        try {
            View decorView = activity.getWindow().getDecorView();
            if (showBar){
                // Zero clears all system UI flags, bringing the status bar back.
                decorView.setSystemUiVisibility(0);
                activity.getSupportActionBar().show();
            } else {
                // Hides the status bar and lets content lay out beneath it; the navigation bar is
                // left unchanged.
                int hideFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(hideFlags);
                activity.getSupportActionBar().hide();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static String getCookieFromUrl(String url, String cookieName ){
        String result = "";
        // The lookbehind needs cookieName right after ? or &, and the group runs up to the next &;
        // for example, a?x=1&id=42&y=3 with name id gives 42.
        Pattern pattern = Pattern.compile("(?<=[?&]"+cookieName+"=)([^&]*)");
        Matcher m = pattern.matcher(url);

        // Only the first match is used; with no match the result stays an empty string.
        while (m.find()) {
            result = m.group(1);
            break;
        }
        return result;
    }

    /**
     * Reads the WebView cookie store for siteName and returns null when the site has no cookies or
     * no cookie has that name.
     */
    public static String getCookie(String siteName, String cookieName) {
        String returnCookie = null;
        final String cookieString = CookieManager.getInstance().getCookie(siteName);
        if (cookieString == null) {
            return null;
        }
        final String[] cookies = cookieString.split(";");
        for (String cookie : cookies) {
            // The limit of 2 keeps any = inside the value, so token=a=b splits into token and a=b.
            final String[] cookieParts = cookie.split("=", 2);
            if (cookieParts[0].trim().equals(cookieName)) {
                try {
                    // The value is URL-decoded; if decoding throws, the error is printed and null
                    // is returned, because the loop still breaks.
                    returnCookie = URLDecoder.decode(cookieParts[1], "UTF-8");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
        return returnCookie;
    }

    /**
     * Returns the current state at once. When offline, it also schedules a second check 10 seconds
     * later on a Handler for the calling thread, and that check shows a toast and a dialog only if
     * the device is still offline. The dialog needs a context that can host windows, such as an
     * activity.
     */
    public static boolean isConnected(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if(!connected){
            // need to wait to see if data comes in the grace period.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                        // The check runs again here because connectivity may have come back during
                        // the delay.
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        boolean connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                        if(!connected){
                            Toast.makeText(context, context.getString(R.string.no_internet_description), Toast.LENGTH_LONG).show();
                            new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.no_internet_title))
                                    .setMessage(context.getString(R.string.no_internet_description))
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton(R.string.ocm_preferences, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The negative button opens the system Wi-Fi settings
                                            // instead of only closing the dialog.
                                            context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                }
            }, 1000 * 10);
        }
        return connected;
    }

    /**
     * Builds the stream API URL from the path after /watch/, where the first segment is the
     * content type and the optional second is the slug. For example,
     * .../watch/horse_racing_replays/abc?x=1 becomes RUK_URL +
     * /members/api/videos/replay/abc/stream. A link without /watch/ gives null, and any exception,
     * such as one from a null shareUrl, also gives null.
     */
    public static String getVideoUrlAPICall(String shareUrl) {
        try {

            if (!shareUrl.contains("/watch/")){
                return null;
            }

            String token = shareUrl.substring(shareUrl.indexOf("/watch/") + "/watch/".length());
            String typeAndVideoSlug[] = token.split("/");
            String type = typeAndVideoSlug[0];
            // The share-link type horse_racing_replays maps to the API type replay.
            if (type.equals("horse_racing_replays")) {
                type = "replay";
            }
            String slug = null;
            if (typeAndVideoSlug.length > 1) {
                slug = typeAndVideoSlug[1];

                // Query text is cut from the slug only for replays, while other types keep it
                // whole; for example, live/x?y keeps the slug x?y.
                if (type.equals("replay") && slug.contains("?")) {
                    String slugPart[] = slug.split("\\?");
                    if (slugPart.length >= 1) {
                        slug = slugPart[0];
                    }
                }
            }

            StringBuilder sb = new StringBuilder(BuildConfig.RUK_URL);
            sb.append("/members/api/videos/");
            sb.append(type);
            if (null != slug) {
                sb.append("/");
                sb.append(slug);
            }
            sb.append("/stream");

            // The short-clip flag is carried over when the link contains ?clip_type=short, that
            // is, as the first query parameter.
            if (shareUrl.contains("?clip_type=short")){
                sb.append("?clip_type=short");
            }

            return sb.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Converts a string key/value map into a Bundle.
     * @param params map to convert, may be null
     * @return bundle holding the map's entries
     */
    public static Bundle convertMap(Map<String, String> params) {

        // The Bundle is sized to the map, and a null map gives an empty Bundle; each entry is
        // stored as a string under its key.
        Bundle bundle = new Bundle(params != null ? params.size() : 0);
        if (params != null) {
            for (Map.Entry<String, String> pair : params.entrySet()) {
                bundle.putString(pair.getKey(), pair.getValue());
            }
        }
        return bundle;
    }

    /**
     * Compare two urls
     * @param url1 - first url
     * @param url2 - second url
     * @return true if urls are the same, otherwise false.
     */
    public static boolean compareUrls(String url1, String url2) {

        // Removes one trailing slash from each URL, so a/b/ matches a/b but a/b// does not;
        // otherwise the comparison is exact and case-sensitive, and a null argument throws
        // NullPointerException.
        if(url1.endsWith("/")){
            url1 = url1.substring(0,url1.length()-1);
        }
        if(url2.endsWith("/")){
            url2 = url2.substring(0,url2.length()-1);
        }
        return url1.equals(url2);
    }
}
