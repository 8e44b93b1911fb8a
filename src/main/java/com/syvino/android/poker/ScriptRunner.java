/*
 * Hosts one WebView as the whole screen, turns JavaScript on, hands the page a DataComm built with
 * this activity under the name DataComm, and loads the page named by the start_url string
 * resource. execJS is the way back from DataComm into the page. onDestroy stops DataComm before it
 * stops and destroys the WebView.
 */
package com.syvino.android.poker;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ScriptRunner extends Activity {
    WebView mWebView;
    DataComm mDataComm;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        setContentView(mWebView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mDataComm = new DataComm(this);
        mWebView.addJavascriptInterface(mDataComm, "DataComm");

        String url = getString(R.string.start_url);
        Log.d(LOG_TAG, "load start page " + url);
        mWebView.loadUrl(url);
    }

    /** Runs a javascript: URL in the page; DataComm calls it from its socket threads. */
    public void execJS(final String js) {
        // WebView calls belong on the UI thread, so the javascript: URL is posted there and execJS
        // returns before it runs.
        runOnUiThread(new Runnable() {
            public void run() {
                mWebView.loadUrl(js);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDataComm.doStop();
        mWebView.stopLoading();
        mWebView.destroy();
    }

    private static final String LOG_TAG = "jsshell-scriptrunner";
}
