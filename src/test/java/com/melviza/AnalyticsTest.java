/*
 * Checks how AnalyticsManager turns parameter maps into Google Analytics hits, read back from the
 * log through hits(). One test covers a screen view for an anonymous user, the other covers events
 * for a logged-in member: which keys are mapped, which are dropped, and how a given dimension
 * overrides the member's own.
 */
package com.melviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melviza.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AnalyticsTest extends AppTest {

    /**
     * Pairs alternate arguments as key then value; an odd count throws on the missing value.
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    private static void assertHit(String hit, String... parts) {
        for (String part : parts) {
            assertTrue(hit, hit.contains(part));
        }
    }

    @Test
    public void screenEventSendsPageDimensionsLocationAndPageview() {
        Map<String, String> params = params("dimension6", "/news", "dimension7", "article", "dimension8", "12",
                "dimension1", "not a page dimension", "location", "https://www.sample-site.example/news/12");
        AnalyticsManager.getInstance(RuntimeEnvironment.getApplication()).sendScreenEvent(params);
        String hit = hits().get(0);
        assertHit(hit, "&cd6=/news", "&cd7=article", "&cd8=12", "&dl=https://www.sample-site.example/news/12",
                "&t=pageview", "&cd9=android", "&cd3=anonymous");
        // dimension1 is not forwarded by a screen event, unlike dimensions 6 to 8.
        assertFalse(hit, hit.contains("&cd1="));
    }

    @Test
    public void eventMapsDimensionAndMetricKeysForMember() throws Exception {
        logIn();
        Map<String, String> params = params("category", "videos", "action", "play_live", "dimension2", "live",
                "metric1", "15", "dimensionX", "skipped", "other", "skipped");
        AnalyticsManager.getInstance(RuntimeEnvironment.getApplication()).logEvent("e", params);
        String hit = hits().get(0);
        // The numeric metric arrives formatted as a decimal, 15 as 15.0, and the member's hit
        // carries cd3=subscriber plus a user id that is not the email.
        assertHit(hit, "&t=event", "&ec=videos", "&ea=play_live", "&cd2=live", "&cm1=15.0", "&cd3=subscriber",
                "&uid=85e20fa15f500fa17c1b6975c6647445094c26d9");
        assertFalse(hit, hit.contains("skipped") || hit.contains("ann@example.com"));

        // A dimension3 in the parameters wins over the member's own value.
        AnalyticsManager.getInstance(RuntimeEnvironment.getApplication())
                .logEvent("e", params("category", "videos", "action", "x", "dimension3", "override"));
        assertHit(hits().get(1), "&cd3=override");
    }
}
