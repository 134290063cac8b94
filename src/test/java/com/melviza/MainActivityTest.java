package com.melviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melviza.UI.MenuItemLayout;
import com.melviza.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    private MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.ocm_loading_indicator).getVisibility() == View.GONE);
        return activity;
    }

    private static String rowTitle(LinearLayout list, int index) {
        return ((TextView) ((MenuItemLayout) list.getChildAt(index)).getChildAt(1)).getText().toString();
    }

    @Test
    public void drawerHoldsBuiltInMenuWhenMenuApiFails() throws Exception {
        MainActivity activity = start();
        LinearLayout list = activity.findViewById(R.id.ocm_list_layout);
        // loading indicator, 8 main rows, spacer, 5 member rows, spacer
        assertEquals(16, list.getChildCount());
        assertEquals(13, activity.menuItems.size());
        assertEquals("Home", rowTitle(list, 1));
        assertEquals("Preferences.", rowTitle(list, 14));
    }
}
