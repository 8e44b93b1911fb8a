/*
 * Shows a full-screen WebView for the URL in the "loadURL" extra and finishes when the page
 * navigates to one of three custom schemes. Ordinary links load in place, while "fbconnect",
 * "remoteviewdone" and "syvino" URLs end the activity through exitBrowseURL, which returns a
 * result only when it has one. The "advancedFeatures" extra turns zoom, scrollbars and fading
 * edges on or off. The "requestcode" extra decides whether fbconnect URLs are parsed or just close
 * the page.
 */
package com.syvino.android.poker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BrowseURL extends Activity {
    WebView mWebView;
    /**
     * Chooses how fbconnect URLs are handled; replaced by the "requestcode" extra whenever extras
     * are present.
     */
    int requestCode = BROWSEURL_REQUEST;

    static final int BROWSEURL_REQUEST = 1337357;

    static final int FBCONNECT_REQUEST = 1337358;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = "";
        boolean advancedFeatures = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("loadURL");
            advancedFeatures = extras.getBoolean("advancedFeatures");
            requestCode = extras.getInt("requestcode");
        }

        // Window features must be requested before setContentView, so these calls have to stay
        // ahead of it.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        if (!advancedFeatures) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        mWebView = new WebView(this);
        setContentView(mWebView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(advancedFeatures);
        webSettings.setBuiltInZoomControls(advancedFeatures);
        mWebView.setHorizontalFadingEdgeEnabled(advancedFeatures);
        mWebView.setVerticalFadingEdgeEnabled(advancedFeatures);
        mWebView.setHorizontalScrollBarEnabled(advancedFeatures);
        mWebView.setHorizontalScrollbarOverlay(true);
        mWebView.setVerticalScrollBarEnabled(advancedFeatures);
        mWebView.setVerticalScrollbarOverlay(true);

        final Activity activity = this;
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100 while the window progress bar runs from 0
                // to 10000, so 100 becomes 10000 and fills the bar.
                activity.setProgress(progress * 100);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading the URL; only URLs matching none of
            // the three prefixes return false and load normally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("fbconnect")) {
                    if (requestCode == BROWSEURL_REQUEST) {
                        exitBrowseURL(null, null);
                    } else {
                        String[] strArray = url
                                .split("(fbconnect:/*)|([?]auth_token=)");
                        // Fewer than two pieces means nothing follows the scheme, so the activity
                        // closes without a result.
                        if (strArray.length < 2) {
                            // fbconnect://
                            exitBrowseURL(null, null);
                        } else if (strArray[1].startsWith("success")) {
                            exitBrowseURL(strArray[1],
                                    strArray.length > 2 ? strArray[2] : null);
                        } else {
                            exitBrowseURL(strArray[1], null);
                        }
                    }
                    return true;
                } else if (url.startsWith("remoteviewdone")) {
                    String apiStr = "";
                    int colonLoc = url.indexOf("://");
                    if (colonLoc + 3 < url.length()) {
                        String[] splitApiStr = url.substring(colonLoc + 3)
                                .split("/", 2);
                        if (splitApiStr.length > 1) {
                            try {
                                apiStr = splitApiStr[0]
                                        + "('"
                                        + URLDecoder
                                                .decode(splitApiStr[1], "UTF-8")
                                        + "')";
                            } catch (UnsupportedEncodingException e) {
                                apiStr = "";
                            }
                        } else {
                            apiStr = splitApiStr[0] + "()";
                        }

                    }
                    // remoteviewdone://apiMethodName/encodedArgument
                    exitBrowseURL(apiStr, null);
                } else if (url.startsWith("syvino")) {
                    exitBrowseURL(null, null);
                } else {
                    Log.d(LOG_TAG, "load browseURL " + url);
                    return false;
                }
                return true;
            }
        });

        Log.d(LOG_TAG, "load browseURL " + url);
        mWebView.loadUrl(url);
    }

    /**
     * A null result skips setResult, so the caller gets the activity's default canceled result;
     * otherwise both strings go back under "result" and "extra".
     */
    public void exitBrowseURL(String result, String extra) {
        if (result != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result", result);
            resultIntent.putExtra("extra", extra);
            setResult(Activity.RESULT_OK, resultIntent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any page load in progress before destroying the WebView, so it releases its
        // resources with the activity.
        mWebView.stopLoading();
        mWebView.destroy();
    }


    private static final String LOG_TAG = "jsshell-browseurl";
}
