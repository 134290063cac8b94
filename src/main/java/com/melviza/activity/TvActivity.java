/*
 * Shows a full-screen web page that keeps the screen on and can't be touched. It loads the site's
 * TV page with JavaScript and DOM storage enabled, and keeps every navigation inside the view. The
 * Menu and Back keys are passed to the page's script, so input comes only from keys.
 */
package com.melviza.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melviza.RUKApplication;

public class TvActivity extends Activity {

    WebView webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must come before setContentView, which runs last in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        webview = new WebView(this);

        WebSettings webSettings = webview.getSettings();
        // Lets page media start without a user gesture, since touch input is blocked below.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(RUKApplication.USERAGENT);

        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public Bitmap getDefaultVideoPoster() {
                // A blank 10×10 bitmap replaces the default poster, so video elements show no
                // placeholder image.
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }
        });

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                // Loads every link in this view instead of handing it to another app.
                webview.loadUrl(url);
                return true;
            }
        });

        webview.setClickable(false);
        webview.setLongClickable(false);
        webview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch event means the page reacts only to keys.
                return true;
            }
        });
        webview.loadUrl("https://www.sample-site.example/tv/android");
        setContentView(webview);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and Back call the page's focusController through javascript: URLs and are consumed,
        // so Back never closes the activity; other keys get default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                webview.loadUrl("javascript:window.app.focusController.menuPressed();");
                return true;
            case KeyEvent.KEYCODE_BACK:
                webview.loadUrl("javascript:window.app.focusController.backPressed();");
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
