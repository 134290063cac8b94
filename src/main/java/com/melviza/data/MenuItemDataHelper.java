/*
 * Loads the navigation menu as groups of MenuItemSaved. It requests the menu endpoint through the
 * shared OkHttp client and falls back to a built-in list. getMenus stores the listener, then
 * either returns the local list at once or enqueues an asynchronous request. A parsed response
 * goes straight to onMenuReturnList on OkHttp's callback thread. A network failure, a non-success
 * status, an empty body or a parse error goes through onFailure instead, which posts the local
 * list to the main thread.
 */
package com.melviza.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melviza.RUKApplication;
import com.melviza.activity.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItemDataHelper {

    private static final String TAG = MenuItemDataHelper.class.getSimpleName();

    public interface OnMenuLoaded {
        void onMenuReturnList(List<List<MenuItemSaved>> items);
        void onMenuError(String errorMessage);
    }

    /**
     * Shared by every request from this helper: a second getMenus call before the first completes
     * replaces it, and the first response then goes to the new listener.
     */
    private OnMenuLoaded listener;

    public void getMenus(boolean forceCachedData, OnMenuLoaded listener) {
        this.listener = listener;
        // When cached data is forced, the result is delivered synchronously on the calling thread
        // and no request is made.
        if (forceCachedData){
            try {
                this.listener.onMenuReturnList(this.getMenuDataLocal());
            }catch (Exception x) {
                this.listener.onMenuError(x.getLocalizedMessage());
            }
            return;
        }
        Request request = new Request.Builder()
                .url(MainActivity.RUK_URL_MENU)
                .get()
                .build();

        RUKApplication.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //fall back to the hard coded menu data
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MenuItemDataHelper.this.listener.onMenuReturnList(MenuItemDataHelper.this.getMenuDataLocal());
                        }catch (Exception x) {
                            MenuItemDataHelper.this.listener.onMenuError(x.getLocalizedMessage());
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // If reading the body fails, jsonData stays empty, and the check below routes to
                // onFailure with the response message.
                String jsonData = "";
                try {
                    jsonData = response.body().string();
                }catch (Exception x) {
                    Log.e(TAG, "Server is down... "+x.getLocalizedMessage());
                }
                if (response.isSuccessful() && StringUtils.isNotEmpty(jsonData)) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        // Expects {"menu_item_groups": [{"items": [{"icon_name", "path",
                        // "title"}]}]}. Each group becomes one inner list and keeps its order. A
                        // missing key throws JSONException, which leads to the local fallback.
                        JSONArray menuArray = jsonObject.getJSONArray("menu_item_groups");
                        // Counts items across all groups and is used only in the log line.
                        int counter = 0;
                        List<List<MenuItemSaved>> data = new ArrayList<>();
                        for (int i=0;i < menuArray.length(); i++) {
                            JSONObject menuSecObject = menuArray.getJSONObject(i);
                            JSONArray menuItemArray = menuSecObject.getJSONArray("items");
                            List<MenuItemSaved> mItemList = new ArrayList<>();
                            for(int j=0; j< menuItemArray.length(); j++) {
                                JSONObject mItemObject = menuItemArray.getJSONObject(j);
                                String icon = mItemObject.getString("icon_name");
                                String path = mItemObject.getString("path");
                                String ttl = mItemObject.getString("title");
                                mItemList.add(new MenuItemSaved(icon, path, ttl));
                                counter++;
                            }
                            data.add(mItemList);
                        }
                        // Delivered on OkHttp's callback thread, not posted to the main looper as
                        // the fallback is.
                        MenuItemDataHelper.this.listener.onMenuReturnList(data);
                        Log.w(TAG, "Menu Data loaded from API with "+ counter +" items.");
                    }catch (Exception x) {
                        x.printStackTrace();
                        // Any exception in this block, including one thrown by the listener call
                        // above, reuses the fallback path, so the listener receives the local
                        // menu.
                        onFailure(call, new IOException(x.getLocalizedMessage()));
                    }
                } else {
                    // A non-2xx status or an empty body is treated as a network failure.
                    onFailure(call, new IOException(response.message()));
                }
            }
        });
    }

    /**
     * Returns two groups in fixed order: eight main entries, then five member entries. A fresh
     * list is built on each call.
     */
    private List<List<MenuItemSaved>> getMenuDataLocal() {

        List<List<MenuItemSaved>> menus = new ArrayList<>();


        List<MenuItemSaved> mainMenuItems = new ArrayList<>();
        mainMenuItems.add(new MenuItemSaved("horse","/","Home"));
        mainMenuItems.add(new MenuItemSaved("location", "/meetings", "Races"));
        mainMenuItems.add(new MenuItemSaved("results", "/results", "Results"));
        mainMenuItems.add(new MenuItemSaved("light_bulb", "/tips", "Tips"));
        mainMenuItems.add(new MenuItemSaved("hand_catch", "/offers", "Free Bets"));
        mainMenuItems.add(new MenuItemSaved("news", "/news","News"));
        mainMenuItems.add(new MenuItemSaved("video", "/videos","Watch"));
        mainMenuItems.add(new MenuItemSaved("racecourses", "/racecourses","Racecourses"));
        menus.add(mainMenuItems);

        List<MenuItemSaved> memberMenuItems = new ArrayList<>();
        memberMenuItems.add(new MenuItemSaved("members", "/members/account","Members"));
        memberMenuItems.add(new MenuItemSaved("notifications", "/members/notifications","Notifications"));
        memberMenuItems.add(new MenuItemSaved("grid_squares", "/members/account/bookmakers","Betting Accounts"));
        memberMenuItems.add(new MenuItemSaved("crown", "/members/club_days","Club Days"));
        memberMenuItems.add(new MenuItemSaved("settings", "/members/preferences","Preferences."));
        menus.add(memberMenuItems);


        // Logged at error level on every fallback, which shows when the remote menu was not used.
        Log.e(TAG, "Menu data Hard Coded since August 2017");
        return menus;
    }
}
