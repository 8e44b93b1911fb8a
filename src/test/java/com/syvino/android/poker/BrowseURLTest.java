package com.syvino.android.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BrowseURLTest {
    private static final String PAGE = "http://localhost:8080/connect.html";

    /**
     * setup() takes the activity through create, start and resume, so the page is loaded and the
     * WebViewClient set before any test looks.
     */
    private BrowseURL start(int requestCode, boolean advancedFeatures) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowseURL.class);
        intent.putExtra("loadURL", PAGE);
        intent.putExtra("advancedFeatures", advancedFeatures);
        intent.putExtra("requestcode", requestCode);
        return Robolectric.buildActivity(BrowseURL.class, intent).setup().get();
    }

    /** Follows the link as the page would, through the WebViewClient that BrowseURL set. */
    private boolean follow(BrowseURL activity, String url) {
        return shadowOf(activity.mWebView).getWebViewClient().shouldOverrideUrlLoading(activity.mWebView, url);
    }

    /**
     * getStringExtra gives null for an extra that was never put, so passing null checks that it is
     * absent.
     */
    private static void assertResult(BrowseURL activity, String result, String extra) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(result, shadow.getResultIntent().getStringExtra("result"));
        assertEquals(extra, shadow.getResultIntent().getStringExtra("extra"));
    }

    @Test
    public void loadsThePageAndLeavesOrdinaryLinksToIt() {
        BrowseURL activity = start(BrowseURL.BROWSEURL_REQUEST, true);
        assertEquals(PAGE, shadowOf(activity.mWebView).getLastLoadedUrl());
        assertTrue(activity.mWebView.getSettings().supportZoom());
        assertTrue(activity.mWebView.isVerticalScrollBarEnabled());

        // false means the WebView loads the link itself, and the activity stays open.
        assertFalse(follow(activity, "http://localhost:8080/next.html"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void advancedFeaturesOffTurnsZoomAndScrollBarsOff() {
        BrowseURL activity = start(BrowseURL.BROWSEURL_REQUEST, false);
        assertFalse(activity.mWebView.getSettings().supportZoom());
        assertFalse(activity.mWebView.getSettings().getBuiltInZoomControls());
        assertFalse(activity.mWebView.isVerticalScrollBarEnabled());
        assertFalse(activity.mWebView.isHorizontalFadingEdgeEnabled());
    }

    @Test
    public void fbconnectHandsBackItsAnswerForFbconnectRequests() {
        BrowseURL success = start(BrowseURL.FBCONNECT_REQUEST, false);
        // The host, success or cancel, becomes result, and the auth_token value, 3f2a9c, becomes
        // extra.
        assertTrue(follow(success, "fbconnect://success?auth_token=3f2a9c"));
        assertResult(success, "success", "3f2a9c");

        BrowseURL cancel = start(BrowseURL.FBCONNECT_REQUEST, false);
        assertTrue(follow(cancel, "fbconnect://cancel"));
        assertResult(cancel, "cancel", null);
    }

    @Test
    public void fbconnectAndSyvinoLinksEndBrowsingWithNoResult() {
        BrowseURL browse = start(BrowseURL.BROWSEURL_REQUEST, true);
        assertTrue(follow(browse, "fbconnect://success?auth_token=3f2a9c"));
        assertTrue(browse.isFinishing());
        // A null result intent means no result was set before finishing.
        assertNull(shadowOf(browse).getResultIntent());

        BrowseURL syvino = start(BrowseURL.BROWSEURL_REQUEST, true);
        assertTrue(follow(syvino, "syvino://done"));
        assertTrue(syvino.isFinishing());
        assertNull(shadowOf(syvino).getResultIntent());
    }

    @Test
    public void remoteviewdoneHandsBackTheApiCall() {
        BrowseURL withArgument = start(BrowseURL.BROWSEURL_REQUEST, true);
        // The path loses its leading slash, has %20 decoded to spaces, and is wrapped in single
        // quotes after the host: seat%203%20of%209 gives tableJoined('seat 3 of 9').
        assertTrue(follow(withArgument, "remoteviewdone://tableJoined/seat%203%20of%209"));
        assertResult(withArgument, "tableJoined('seat 3 of 9')", null);

        BrowseURL withoutArgument = start(BrowseURL.BROWSEURL_REQUEST, true);
        // With no path the call gets empty parentheses.
        assertTrue(follow(withoutArgument, "remoteviewdone://refreshLobby"));
        assertResult(withoutArgument, "refreshLobby()", null);
    }
}
