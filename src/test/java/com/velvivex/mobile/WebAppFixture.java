/*
 * Base class for the app tests, run under Robolectric. Its helpers launch WebApp and reach its
 * WebView, the page's "app" interface and the drawer list. waitFor handles results that arrive
 * later by running the main looper until a condition holds. The server is created and stopped
 * around each test.
 */
package com.velvivex.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivex.webapp.WebAppServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the web-app stand-in for each test and points the app's webapp_base_url setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebAppFixture {
    protected WebAppServer server;
    protected App app;

    @Before
    public void startServer() throws IOException {
        // A new server per test, so sessions and device records do not carry from one test to the
        // next.
        server = new WebAppServer();
        app = (App) RuntimeEnvironment.getApplication();
        // Saved before any test launches WebApp, so each launch loads from this test's server.
        app.saveStringSetting("webapp_base_url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens a session at the stand-in and sets its cookie, as a login in the WebView does. */
    protected String logIn() {
        String sessionId = server.openSession();
        // Uses sessid, the name that ScreensTest expects App to report by default.
        CookieManager.getInstance().setCookie(server.url(), "sessid=" + sessionId);
        return sessionId;
    }

    protected static WebApp launch(Intent intent) {
        return Robolectric.buildActivity(WebApp.class, intent).setup().get();
    }

    /**
     * Looks through the swipe container's direct children for the WebView; throws AssertionError
     * if there is none.
     */
    protected static WebView webView(WebApp activity) {
        SwipeRefreshLayout container = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) {
                return (WebView) container.getChildAt(i);
            }
        }
        throw new AssertionError("no WebView");
    }

    /** The object the page calls as "app". */
    protected static WebApp.AppJavaScriptInterface page(WebApp activity) {
        return (WebApp.AppJavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("app");
    }

    protected static String loadedUrl(WebApp activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The drawer's list as it shows, "-" for a separator. */
    protected static List<String> navItems(WebApp activity) {
        ListView list = (ListView) activity.findViewById(R.id.main_nav_top);
        ListAdapter adapter = list.getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view comes from the adapter; a row that is not a TextView is a separator
            // and is listed as "-".
            View view = adapter.getView(i, null, list);
            items.add(view instanceof TextView ? ((TextView) view).getText().toString() : "-");
        }
        return items;
    }

    protected static void clickNavItem(WebApp activity, String text) {
        ListView list = (ListView) activity.findViewById(R.id.main_nav_top);
        // The position comes from the rendered list, so text must match an item exactly as shown.
        int position = navItems(activity).indexOf(text);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /** Runs the main looper until done holds, as the app's calls to the stand-in come back there. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Fails with "timed out" after 10 seconds. The first idle runs pending main-thread work
        // before the first check, so a condition that already holds returns without sleeping.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping 10 ms between checks gives the server's replies time to arrive before the
            // looper is run again.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
