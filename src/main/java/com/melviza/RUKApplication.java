/*
 * Sets up process-wide state when the application starts: the UI mode service, analytics, a
 * user-agent string and a shared OkHttp client with a request interceptor. All of these live in
 * public static fields, so other code can read them only after onCreate has run.
 */
package com.melviza;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.melviza.analytics.AnalyticsManager;
import com.melviza.data.RequestInterceptor;

import okhttp3.OkHttpClient;

public class RUKApplication extends Application {
    public static UiModeManager uiModeManager;
    public static final String API_COOKIE_TOKEN = "ruk_api_cookie_token";
    public static String USERAGENT;
    public static Analytics analytics;

    public static OkHttpClient httpClient;

    @Override
    public void onCreate() {
        super.onCreate();

        uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        AnalyticsManager.setup(this);
        analytics = new Analytics(getApplicationContext());

        // Television mode gets a user agent ending in TV, and every other mode ends in
        // [BETTINGFREE]; for version 4.1.5 and code 34 the tail reads "4.1.5 (34) TV".
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            USERAGENT = "Gallop Media ANDROID " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ") TV";
        } else {
            USERAGENT = "Gallop Media ANDROID " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ") [BETTINGFREE]";
        }

        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new RequestInterceptor(getApplicationContext()))
                .build();

    }

}
