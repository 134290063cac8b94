package com.melviza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melviza.UI.MenuItemLayout;
import com.melviza.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as Android does (Application, then the launcher MainActivity),
 * lets the drawer menu load and prints the main screen's state. Not part of the test run:
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View loading = activity.findViewById(R.id.ocm_loading_indicator);
        for (int i = 0; i < 500 && loading.getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("User agent: " + RUKApplication.USERAGENT);
        LinearLayout list = activity.findViewById(R.id.ocm_list_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof MenuItemLayout) {
                System.out.println("Drawer row: " + ((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText());
            }
        }
        ViewGroup page = activity.currentFragment.getView().findViewById(R.id.turbolinks_view_fragment);
        System.out.println("Page URL: " + ((WebView) page.getChildAt(0)).getUrl());
    }
}
