/*
 * Forwards events and screen names to Firebase Analytics through one instance obtained in the
 * constructor; event parameters are turned into a Bundle by Utils.convertMap before sending.
 */
package com.melviza;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Wrapper around Firebase Analytics.
 */
public class Analytics {

    private FirebaseAnalytics firebase;

    Analytics(Context context) {
        firebase = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String name, Map<String,String> params){
        firebase.logEvent(name, Utils.convertMap(params));
    }

    public void logScreen(String screenName, Activity activity) {
        firebase.setCurrentScreen(activity, screenName, null);
    }
}
