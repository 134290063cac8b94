/*
 * Sends Google Analytics screen views and events through one shared Tracker. A single instance per
 * process is built by setup or getInstance from the first Context passed; later contexts are
 * ignored. Every hit gets the "android" device-variant dimension plus member info: a user id and a
 * user-type dimension chosen from stored member data. sendScreenEvent copies up to three page
 * dimensions from its params, and logEvent takes category and action from its params and maps the
 * remaining "dimensionN" and "metricN" keys to custom slots. Both methods remove keys from the
 * caller's map.
 */
package com.melviza.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.hash.Hashing;
import com.melviza.Utils;

import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AnalyticsManager {

    private GoogleAnalytics sAnalytics;
    private Tracker sTracker;
    private Context ctx;

    /**
     * Guarded by the class lock through the synchronized static methods, so concurrent callers
     * share a single instance.
     */
    private static AnalyticsManager instance = null;

    private AnalyticsManager(Context ctx) {
        sAnalytics = GoogleAnalytics.getInstance(ctx);
        // GA's local dispatch period is in seconds, so queued hits are sent about every 30
        // seconds.
        sAnalytics.setLocalDispatchPeriod(30);
        sTracker = sAnalytics.newTracker("UA-XXXXXXXX-X");
        // Kept for the singleton's lifetime and used to read stored member values for each hit.
        this.ctx = ctx;
    }

    /**
     * Same lazy creation as getInstance, without returning the instance.
     */
    public synchronized static void setup(Context ctx) {
        if (instance == null) {
            instance = new AnalyticsManager(ctx);
        }
    }

    public synchronized static AnalyticsManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new AnalyticsManager(ctx);
        }
        return instance;
    }

    /**
     * Gets the default tracker instance to be used to send events to GA.
     *
     * @return The default {@link Tracker} instance.
     */
    public synchronized Tracker getDefaultTracker() {
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker("UA-XXXXXXXX-X");
        }
        return sTracker;
    }

    /**
     * Produces a lowercase hex SHA-1 of the stored member email. The bytes come from the device's
     * default charset, which only matters for non-ASCII characters.
     */
    private String extractEmailHash() {
        return Hashing.sha1()
                .hashString(Utils.getStoredString(ctx, "member_email"), Charset.defaultCharset())
                .toString();
    }

    public void sendScreenEvent(Map<String, String> params) {

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

        // Slot 9 is set on every screen view.
        builder.setCustomDimension(Dimensions.DEVICE_VARIANT.getValue(), "android");

        // Looks up the keys "dimension6", "dimension7" and "dimension8"; for example
        // {"dimension6": "/news"} sets slot 6 to "/news". Absent keys are skipped.
        if (params.containsKey(Dimensions.PAGE_ROUTE.getStringValue())) {
            builder.setCustomDimension(
                    Dimensions.PAGE_ROUTE.getValue(),
                    params.get(Dimensions.PAGE_ROUTE.getStringValue()));
        }

        if (params.containsKey(Dimensions.PAGE_OBJECT_TYPE.getStringValue())) {
            builder.setCustomDimension(
                    Dimensions.PAGE_OBJECT_TYPE.getValue(),
                    params.get(Dimensions.PAGE_OBJECT_TYPE.getStringValue()));
        }

        if (params.containsKey(Dimensions.PAGE_OBJECT_ID.getStringValue())) {
            builder.setCustomDimension(
                    Dimensions.PAGE_OBJECT_ID.getValue(),
                    params.get(Dimensions.PAGE_OBJECT_ID.getStringValue()));
        }

        setMemberInfoInBuilder(builder);
        builder.set("&t", "pageview");
        // The location is removed from the caller's map and stored on the shared tracker, so it
        // also applies to later hits until it is set again.
        sTracker.setLocation(params.remove("location"));
        sTracker.send(builder.build());
    }

    /**
     * Sends an event to GA
     *
     * @param eventName The name of the event. Not used.
     * @param params    The params for the GA hit. Must always contain category and action.
     */
    public void logEvent(String eventName, Map<String, String> params) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // Removing category and action leaves only extra keys for the loop below; a missing key
        // gives null.
        builder.setCategory(params.remove("category"));
        builder.setAction(params.remove("action"));

        builder.setCustomDimension(Dimensions.DEVICE_VARIANT.getValue(), "android");
        setMemberInfoInBuilder(builder);

        // For example, "dimension1" sets custom dimension 1 and "metric1" sets metric 1 from the
        // parsed float; keys with any other prefix are ignored.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            setKeyValueInBuilder(builder, entry.getKey(), entry.getValue());
        }

        sTracker.send(builder.build());
    }

    private void setMemberInfoInBuilder(HitBuilders.HitBuilder builder) {
        // Members get their email hash as the user id, with the type set to subscriber or prospect
        // from the stored contract flag.
        if (Utils.isMemberInfoPresent(ctx)) {
            builder.set("&uid", extractEmailHash());
            if (Utils.getStoredBoolean(ctx, "member_has_active_contract")) {
                builder.setCustomDimension(Dimensions.USER_TYPE.getValue(), UserType.SUBSCRIBER.getStringValue());
            } else {
                builder.setCustomDimension(Dimensions.USER_TYPE.getValue(), UserType.PROSPECT.getStringValue());
            }

        } else {
            // Without stored member info, the user type is anonymous.
            builder.set("&uid", Utils.getStoredString(ctx, null));
            builder.setCustomDimension(Dimensions.USER_TYPE.getValue(), UserType.ANONYMOUS.getStringValue());
        }
    }

    private void setKeyValueInBuilder(HitBuilders.HitBuilder builder, String key, String value) {
        // The prefix is stripped and the rest must be digits, so "dimension12" goes to slot 12 and
        // "dimensionX" is skipped.
        if (key.startsWith("dimension")) {
            String slot = key.replaceFirst("dimension", "");
            if (StringUtils.isNumeric(slot)) {
                builder.setCustomDimension(Integer.parseInt(slot), value);
            }

        } else if (key.startsWith("metric")) {
            String slot = key.replaceFirst("metric", "");
            if (StringUtils.isNumeric(slot)) {
                // A metric value that is not a number makes parseFloat throw; that propagates out
                // of logEvent, and the hit is not sent.
                builder.setCustomMetric(Integer.parseInt(slot), Float.parseFloat(value));
            }
        }
    }
}
