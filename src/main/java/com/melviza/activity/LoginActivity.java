package com.melviza.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melviza.RUKApplication;
import com.melviza.Utils;
import com.melviza.fragment.TurbolinksFragment;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the login page given as "loginUrl". When the page moves on to the login success URL with
 * a member token, returns that token as "cookie" and the member JSON as "member".
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(RUKApplication.USERAGENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                String token = Utils.getCookieFromUrl(url, TurbolinksFragment.COOKIE);
                if (url.contains(TurbolinksFragment.RUK_URN_LOGIN_SUCCESS) && StringUtils.isNotBlank(token)) {
                    Intent result = new Intent();
                    result.putExtra("cookie", token);
                    result.putExtra("member", Utils.getCookie(url, "member"));
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("loginUrl"));
    }
}
