/*
 * Tests the main WebApp screen: what it loads at launch and from intents, the drawer and menu
 * built from the page's JavaScript calls, link handling, and file upload and download. Pages are
 * driven through the "app" interface and the WebView's shadow clients. Page calls post their
 * effect to the main looper, so tests idle it before checking views or menus. Menus are rebuilt
 * through onCreateOptionsMenu on a fresh RoboMenu, which is how a changed icon is seen.
 */
package com.velvivex.mobile;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebAppTest extends WebAppFixture {
    /**
     * The intent a launcher start sends.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    /**
     * A fresh menu built the way the options menu is, so each call reflects WebApp's state at that
     * moment.
     */
    private static RoboMenu menu(WebApp activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * The drawable resource the item's icon was created from, as Robolectric records it.
     */
    private static int iconOf(RoboMenu menu, int id) {
        return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
    }

    @Test
    public void mainScreenLoadsTheDashboard() {
        WebApp activity = launch(LAUNCHER);

        // "Loading..." is the title before any page reports one.
        assertEquals("Loading...", activity.getTitle().toString());
        assertEquals(server.url() + "/dashboard", loadedUrl(activity));
        // The user agent must end with the app name, version 1.0, SDK level, maker and model. The
        // expected level is fixed at 35, so this holds only when tests run at that level.
        assertTrue(webView(activity).getSettings().getUserAgentString().endsWith(
                " Velvivex/1.0 (Android; SDK 35; " + Build.MANUFACTURER + "; " + Build.MODEL + ")"));
        // With no page calls yet, the drawer holds only Dashboard and Help.
        assertEquals(asList("Dashboard", "Help"), navItems(activity));
    }

    @Test
    public void intentUrlsOpenInTheirPlace() {
        // A "url" extra on the starting intent is loaded instead of the dashboard.
        ActivityController<WebApp> controller = Robolectric.buildActivity(WebApp.class,
                new Intent().putExtra("url", server.url() + "/projects/7")).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        assertEquals(server.url() + "/projects/7", loadedUrl(controller.get()));

        // newIntent with a VIEW URI on the web app loads it in the same activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "/messages/3")));
        assertEquals(server.url() + "/messages/3", loadedUrl(controller.get()));

        // app: URIs open the app's own screens, whether given as data or as the url extra.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app:help")));
        assertEquals(HelpActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        controller.newIntent(new Intent().putExtra("url", "app:notifications"));
        assertEquals(NotificationsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // A URL off the web app goes to another app through ACTION_VIEW, and the WebView keeps its
        // last page.
        controller.newIntent(new Intent().putExtra("url", "https://elsewhere.example/page"));
        Intent outside = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/page", outside.getDataString());
        assertEquals(server.url() + "/messages/3", loadedUrl(controller.get()));
    }

    @Test
    public void pageFillsTheDrawerAndTappingAnItemLoadsIt() {
        logIn();
        WebApp activity = launch(LAUNCHER);
        String base = server.url();

        // Types 0 and 1 become list entries and 2 a separator; 3 fills the user email view and 4
        // the project name view, and neither shows in the list. The resulting list also gains
        // Notifications between Settings and Help.
        page(activity).setMainNavItems("[{\"text\":\"Projects\",\"url\":\"" + base + "/projects\",\"item_type\":0},"
                + "{\"item_type\":2},"
                + "{\"text\":\"Settings\",\"url\":\"" + base + "/settings\",\"item_type\":1},"
                + "{\"text\":\"ann@example.com\",\"url\":\"" + base + "/profile\",\"item_type\":3},"
                + "{\"text\":\"Apollo\",\"url\":\"" + base + "/projects/1\",\"item_type\":4}]");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(asList("Projects", "-", "Settings", "Notifications", "Help"), navItems(activity));
        assertEquals("ann@example.com", ((android.widget.TextView) activity.findViewById(R.id.userEmailView)).getText().toString());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open before the click.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        clickNavItem(activity, "Settings");
        // Idling for two seconds runs the drawer's close animation before it is checked as shut.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        drawer.computeScroll(); // the draw pass that settles the drawer's slide
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(base + "/settings", loadedUrl(activity));
        // The title follows the clicked item's text.
        assertEquals("Settings", activity.getTitle().toString());
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        activity.findViewById(R.id.projectNameView).performClick();
        assertEquals(base + "/projects/1", loadedUrl(activity));
    }

    @Test
    public void pageActionItemsShowAndToggle() {
        WebApp activity = launch(LAUNCHER);
        // Items get ids by position, Edit 0 and Star 1; the menu holds one entry beyond the two
        // page items, so its size is 3.
        page(activity).setActionItems("[{\"text\":\"Edit\",\"icon_id\":2},{\"text\":\"Star\",\"icon_id\":1,\"toggle\":true}]");
        shadowOf(Looper.getMainLooper()).idle();

        RoboMenu menu = menu(activity);
        assertEquals(3, menu.size());
        assertEquals("Star", menu.findItem(1).getTitle().toString());
        // icon_id 1 shows the preferences icon. Toggling it reports the item index and the new
        // state to the page, and the rebuilt menu then shows the close icon.
        assertEquals(android.R.drawable.ic_menu_preferences, iconOf(menu, 1));

        activity.onOptionsItemSelected(menu.findItem(1));
        assertEquals("Layout.actionItemClicked(1,true);", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        assertEquals(android.R.drawable.ic_menu_close_clear_cancel, iconOf(menu(activity), 1));

        // A plain item reports only its index.
        activity.onOptionsItemSelected(menu.findItem(0));
        assertEquals("Layout.actionItemClicked(0);", shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void modalShowsOnlyCloseAndShareLinkSharesTheUrl() {
        WebApp activity = launch(LAUNCHER);
        page(activity).setActionItems("[{\"text\":\"Edit\",\"icon_id\":2}]");
        shadowOf(Looper.getMainLooper()).idle();

        // While a modal dialog is showing, the menu holds only Close.
        page(activity).setModalDialogVisible(true);
        RoboMenu menu = menu(activity);
        assertEquals(1, menu.size());
        assertEquals("Close", menu.getItem(0).getTitle().toString());

        page(activity).setModalDialogVisible(false);
        // With the modal gone, the entry after the single page item is share; it starts a chooser
        // wrapping an ACTION_SEND with the loaded URL.
        activity.onOptionsItemSelected(menu(activity).getItem(1));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(server.url() + "/dashboard", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linksStayOnTheWebAppOrTheLoginDomain() {
        WebApp activity = launch(LAUNCHER);
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Web app URLs stay in the WebView; another host goes to an outside app while a web app
        // page is loaded.
        assertFalse(client.shouldOverrideUrlLoading(webView, server.url() + "/projects"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://sso.example/auth"));
        assertEquals("https://sso.example/auth", shadowOf(activity).getNextStartedActivity().getDataString());

        // Going by these checks, the host followed from the login page stays in the WebView
        // afterwards, even from the dashboard. A host reached from that host is kept only while it
        // is the current page.
        webView.loadUrl(server.url() + "/login");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://sso.example/auth"));
        webView.loadUrl("https://sso.example/auth");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://idp.example/mfa"));
        webView.loadUrl(server.url() + "/dashboard");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://sso.example/auth"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://idp.example/mfa"));
        assertEquals("https://idp.example/mfa", shadowOf(activity).getNextStartedActivity().getDataString());

        // A new-window request opens the hit-test link outside, and the WebView stays on the
        // dashboard.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://news.example/"));
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null);
        assertEquals("https://news.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(server.url() + "/dashboard", loadedUrl(activity));
    }

    @Test
    public void uploadsPickAFileAndDownloadsAreEnqueued() {
        String sessionId = logIn();
        WebApp activity = launch(LAUNCHER);
        WebView webView = webView(activity);
        final Uri[][] picked = new Uri[1][];

        // The accept types mix MIME types with a file extension, and only the MIME types reach
        // EXTRA_MIME_TYPES of the wrapped GET_CONTENT intent. The single picked data URI comes
        // back to the callback as a one-element array.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, new FileChooser("image/png,image/jpeg", ".pdf"));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"image/png", "image/jpeg"}, getContent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, picked[0]);

        // A download from the web app is queued with DownloadManager as one request, and a toast
        // says so.
        shadowOf(webView).getDownloadListener().onDownloadStart(server.url() + "/files/report.pdf", "agent",
                "attachment; filename=report.pdf", "application/pdf", 10);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Downloading file", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Minimal chooser parameters: only the mode and the accept types carry values, and the other
     * methods return null or false.
     */
    private static class FileChooser extends WebChromeClient.FileChooserParams {
        private final String[] acceptTypes;

        FileChooser(String... acceptTypes) {
            this.acceptTypes = acceptTypes;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return acceptTypes; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
