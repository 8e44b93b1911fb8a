package com.syvino.android.poker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class DataCommTest {
    private static final String HOST = "localhost";
    private static final String DROPPED = "'IO Failure: socked disconnected/closed')";

    private GameServer mServer;
    private ActivityController<ScriptRunner> mController;
    private WebView mWebView;
    private DataComm mDataComm;

    @Before
    public void startPage() throws Exception {
        mServer = new GameServer();
        mController = Robolectric.buildActivity(ScriptRunner.class).setup();
        mWebView = mController.get().mWebView;
        mDataComm = (DataComm) shadowOf(mWebView).getJavascriptInterface("DataComm");
    }

    @After
    public void stop() throws Exception {
        mController.destroy();
        mServer.close();
    }

    /** Runs the main looper's tasks one by one until the page has been given the call, for at most 10 s. */
    private void awaitJS(String call) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        while (!("javascript:" + call).equals(shadowOf(mWebView).getLastLoadedUrl())) {
            if (System.currentTimeMillis() > deadline) {
                assertEquals("javascript:" + call, shadowOf(mWebView).getLastLoadedUrl());
            }
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
    }

    private int connect() throws InterruptedException {
        int handle = mDataComm.doConnect(HOST, mServer.getPort());
        awaitJS("socketConnected_callback(" + handle + ", true)");
        return handle;
    }

    @Test
    public void echoesMessagesEscapedAndClosesOnRequest() throws Exception {
        int handle = connect();

        mDataComm.doSend(handle, "hello");
        mDataComm.doSend(handle, "it's a \\ at 100% \"off\"");
        mDataComm.doSend(handle, "Caf\u00e9 \u2660 10\u20ac");
        awaitJS("socketData_callback(" + handle + ",'hello')");
        awaitJS("socketData_callback(" + handle + ",'it\\'s a \\\\ at 100\\u0025 \\u0022off\\u0022')");
        awaitJS("socketData_callback(" + handle + ",'Caf\u00e9 \u2660 10\u20ac')");

        mDataComm.doClose(handle);
        awaitJS("socketClosed_callback(" + handle + ", true)");
    }

    @Test
    public void closingBeforeTheSocketIsOpenIsStillAClose() throws Exception {
        int handle = mDataComm.doConnect(HOST, mServer.getPort());
        mDataComm.doClose(handle);
        awaitJS("socketClosed_callback(" + handle + ", true)");
    }

    @Test
    public void serverGoingAwayIsAnUnexpectedClose() throws Exception {
        int handle = connect();
        mServer.close();
        awaitJS("socketUnexpectedClose_callback(" + handle + ", " + DROPPED);
    }

    @Test
    public void connectingWhereNothingListensFails() throws Exception {
        ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = unused.getLocalPort();
        unused.close();

        int handle = mDataComm.doConnect(HOST, port);
        awaitJS("socketConnected_callback(" + handle + ", false)");
    }

    @Test
    public void sendingOnAHandleThatIsNotOpenChangesNothing() throws Exception {
        int handle = connect();
        mDataComm.doClose(handle);
        awaitJS("socketClosed_callback(" + handle + ", true)");

        mDataComm.doSend(handle, "late");
        mDataComm.doSend(handle + 1, "never opened");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:socketClosed_callback(" + handle + ", true)", shadowOf(mWebView).getLastLoadedUrl());
    }
}
