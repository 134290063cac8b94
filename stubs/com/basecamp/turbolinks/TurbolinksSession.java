/*
 * Drives one WebView: visit() loads the first location in full, then calls Turbolinks.visit for
 * later locations until resetToColdBoot() is called. adapter() must be called before any page
 * event, since every callback uses the adapter without a null check.
 */
package com.basecamp.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Stand-in for Turbolinks Android's TurbolinksSession (the library is not served). One WebView per
 * session: a cold boot loads the page in full, later visits ask the page's Turbolinks to visit.
 * Page events reach the adapter through the WebViewClient, and the page proposes visits through
 * the "TurbolinksNative" JavaScript bridge.
 */
public class TurbolinksSession {

    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TurbolinksAdapter adapter;
    private boolean coldBootRequired = true;

    private TurbolinksSession(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                adapter.onPageFinished();
                adapter.visitCompleted();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                adapter.onReceivedError(errorCode);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    adapter.requestFailedWithStatusCode(errorResponse.getStatusCode());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                adapter.visitProposedToLocationWithAction(url, "advance");
                return true;
            }
        });
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void visitProposedToLocationWithAction(final String location, final String action) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.visitProposedToLocationWithAction(location, action);
                    }
                });
            }
        }, "TurbolinksNative");
    }

    public static TurbolinksSession getNew(Context context) {
        return new TurbolinksSession(context);
    }

    /**
     * The activity is ignored in this stub, unlike Turbolinks Android, which keeps it for the
     * session.
     */
    public TurbolinksSession activity(Activity activity) {
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public TurbolinksSession view(TurbolinksView view) {
        view.addView(webView);
        return this;
    }

    public WebView getWebView() {
        return webView;
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void visit(String location) {
        if (coldBootRequired) {
            coldBootRequired = false;
            webView.loadUrl(location);
        } else {
            webView.evaluateJavascript("Turbolinks.visit(" + JSONObject.quote(location) + ")", null);
        }
    }

    public void resetToColdBoot() {
        coldBootRequired = true;
    }
}
