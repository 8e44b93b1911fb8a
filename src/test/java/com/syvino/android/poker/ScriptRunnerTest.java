/*
 * A Robolectric test that ScriptRunner shows its WebView as the content view, turns JavaScript on,
 * loads the start_url page and exposes a DataComm as the page's DataComm interface. It then checks
 * that execJS, called from another thread, reaches the WebView.
 */
package com.syvino.android.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptRunnerTest {

    @Test
    public void startsThePageWithDataCommAndRunsCallbacksFromOtherThreads() throws Exception {
        final ScriptRunner activity = Robolectric.buildActivity(ScriptRunner.class).setup().get();
        WebView webView = activity.mWebView;

        assertSame(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(webView.isShown());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(activity.getString(R.string.start_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("DataComm") instanceof DataComm);

        Thread socketThread = new Thread() {
            public void run() {
                activity.execJS("javascript:socketConnected_callback(1, true)");
            }
        };
        socketThread.start();
        socketThread.join();
        // execJS only posts to the UI thread, so nothing loads until the main looper is idled
        // after the thread has joined.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:socketConnected_callback(1, true)", shadowOf(webView).getLastLoadedUrl());
    }
}
