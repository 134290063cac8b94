/*
 * Builds one horizontal drawer row in code: a 24 dp icon followed by a text label, with 12 dp
 * padding around the row and between icon and label. Clicking the row calls the listener with the
 * type string, which is also the label, and then the path.
 */
package com.melviza.UI;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melviza.Utils;
import com.melviza.activity.MainActivity;

/**
 * One drawer row: the drawable named by the icon and the title. A tap hands the title and the
 * path to the listener.
 */
public class MenuItemLayout extends LinearLayout {

    public MenuItemLayout(Context context, String icon, final String path, final String type,
                          boolean selected, final MainActivity.MenuItemSelectedListener listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Utils.dpToPx(context, 12);
        setPadding(padding, padding, padding, padding);

        ImageView image = new ImageView(context);
        // The icon is looked up by resource name at run time, so it must name a drawable of this
        // package; getIdentifier gives 0 for an unknown name.
        image.setImageResource(getResources().getIdentifier(icon, "drawable", context.getPackageName()));
        int size = Utils.dpToPx(context, 24);
        addView(image, new LayoutParams(size, size));

        TextView title = new TextView(context);
        title.setText(type);
        title.setPadding(padding, 0, 0, 0);
        addView(title);

        setSelected(selected);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemSelectedListener(type, path);
            }
        });
    }
}
