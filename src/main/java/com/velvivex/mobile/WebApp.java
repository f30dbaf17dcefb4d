/*
 * Hosts a web application inside a WebView placed in a navigation-drawer activity, and lets the
 * loaded page drive the native UI. Pages call the JavaScript bridge named "app" to send drawer
 * entries, toolbar actions, modal state, user and project data. The activity rebuilds the drawer
 * and options menu from that data, and reports menu clicks back through Layout.actionItemClicked.
 * URLs from intents, drawer taps and the help screen all pass through loadUrl or openIntentUrl,
 * where "app:" URLs open native screens. Host checks keep the site's own pages and single sign-on
 * hops in the WebView and hand other links to outside apps. A Google sign-in result is exchanged
 * with the server for a session cookie.
 */
package com.velvivex.mobile;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApp extends AppCompatActivity {
    /**
     * The three request codes tell onActivityResult which started activity is answering.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 10000;
    private static final int HELP_ACTIVITY_REQUEST_CODE = 9999;
    private static final int GOOGLE_SIGN_IN_REQUEST_CODE = 9998;

    /**
     * Built while the activity is constructed on the main thread. Bridge methods post their UI
     * work through it, because WebView runs JavascriptInterface calls on a background thread.
     */
    private final Handler handler = new Handler();

    /**
     * Intent extra key. onCreate reads it into the setup flag, defaulting to false.
     */
    public static String PARAM_SETUP = "setup";
    
    /**
     * Set by the page through setModalDialogVisible and reset to false on every page start. While
     * true, the options menu shows only a Close item.
     */
    private boolean modalDialogVisible;
    private boolean setup;
    /**
     * Negative so these ids can never equal an action item id, since those ids are list indexes
     * 0..n-1. Close (-1) is not handled natively: it falls through to the page as
     * Layout.actionItemClicked(-1).
     */
    private int ACTION_CLOSE_ID = -1;
    private int ACTION_SHARE_ID = -2;

    /**
     * Request code used when a download fails with a SecurityException and write-storage
     * permission is requested.
     */
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 7;
    
    /**
     * Item type codes sent by the page. Types 0-2 are rows in the drawer list. USER and PROJECT
     * are pulled out by setDynamicNavItems into the header text views.
     */
    public static final int NAV_ITEM_TOP=0;
    public static final int NAV_ITEM_BOTTOM=1;
    public static final int NAV_ITEM_SEPARATOR=2;
    public static final int NAV_ITEM_USER=3;
    public static final int NAV_ITEM_PROJECT=4;

    protected FrameLayout webViewPlaceholder;
    private WebView webView;
    private AppWebViewClient webViewClient;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Pending callback from the WebView file chooser. onActivityResult answers it exactly once and
     * then clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Last toast shown through showToast, kept so the next one can cancel it instead of queueing
     * behind it.
     */
    private Toast curToast;

    /**
     * Options-menu entries declared by the page. A menu item's id and order equal its index in
     * this list.
     */
    private ArrayList<ActionItem> actionItems;
    private ArrayList<NavItem> mainNavItems;

    private NavItem userNavItem;
    private TextView userEmailView;
    private View logoutButton;
    private NavItem projectNavItem;
    private TextView projectNameView;
    private View userContainer;
    
    private View drawerView;
    private ListView mainNavList;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private String urlDomain;
    private String refreshUrl;
    private App app;
    private RequestQueue requestQueue;
    
    /**
     * One toolbar action from the page. When isToggle is set, each click flips toggleEnabled and
     * the state is sent back to the page.
     */
    private class ActionItem {
        public String text;
        public int iconId;
        public boolean isToggle;
        public boolean toggleEnabled = false;

        public ActionItem(String text, int iconId, boolean isToggle) {
            this.text = text;
            this.iconId = iconId;
            this.isToggle = isToggle;
        }

        /**
         * Maps the page's icon codes 1-4 to platform menu drawables. Any other non-zero code gets
         * the gallery icon, and code 0 never reaches this method because such items go to the
         * overflow menu.
         */
        public int getIconResource() {
            switch (iconId) {
                case 1: return android.R.drawable.ic_menu_preferences;
                case 2: return android.R.drawable.ic_menu_edit;
                case 3: return android.R.drawable.ic_menu_view;
                case 4: return android.R.drawable.ic_menu_add;
                default: return android.R.drawable.ic_menu_gallery;
            }
        }
    }

    private class NavItem {
        public String text;
        public String url;
        public int itemType;
        
        public NavItem(String text, String url, int itemType) {
            this.text = text;
            this.url = url;

            // Out-of-range types are coerced to TOP, so an item_type of 7 or -1 becomes a top row.
            if (itemType > NAV_ITEM_PROJECT || itemType < NAV_ITEM_TOP) {
                itemType = NAV_ITEM_TOP;
            }

            this.itemType = itemType;
        }
        
        /**
         * USER and PROJECT would fall to the top layout, but setDynamicNavItems never puts them in
         * the list this adapter shows.
         */
        public int getLayoutResource() {
            switch(itemType) {
                case NAV_ITEM_BOTTOM: return R.layout.main_nav_bottom_item;
                case NAV_ITEM_SEPARATOR: return R.layout.main_nav_separator;
                default: return R.layout.main_nav_top_item;
            }
        }
    }

    /**
     * Holds the same list instance given to the adapter, so a clicked position indexes the item
     * that was drawn there.
     */
    private class NavItemClickListener implements AdapterView.OnItemClickListener {
        private ArrayList<NavItem> navItems;

        public NavItemClickListener(ArrayList<NavItem> navItems) {
            this.navItems = navItems;
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            NavItem item = navItems.get(position);

            if (item != null) {
                loadUrl(item.url, item.text);
            }
            
            // The drawer closes on every click, including app: actions that open another activity.
            drawerLayout.closeDrawer(drawerView);
        }
    }

    private class NavItemAdapter extends BaseAdapter {
        private ArrayList<NavItem> items;

        public NavItemAdapter(ArrayList<NavItem> items) {
            this.items = items;
        }

        /**
         * The view type equals itemType. Only types 0-2 reach this list, which matches the count
         * of 3 that ListView needs to keep each type below the count.
         */
        @Override
        public int getItemViewType(int position) {
            NavItem item = items.get(position);
            return item.itemType;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }
        
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // NavItem does not override hashCode, so ids come from object identity and change
            // whenever the list is rebuilt.
            return items.get(position).hashCode();
        }

        /**
         * Separator rows cannot be clicked or checked.
         */
        public boolean isEnabled(int position) {
            return items.get(position).itemType != NAV_ITEM_SEPARATOR;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NavItem item = items.get(position);
            
            // ListView only hands back a recycled view of the same view type, so a reused view
            // already has the right layout for this item.
            if (convertView == null) {
                // inflate the layout
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(item.getLayoutResource(), parent, false);
            }
            
            // Only non-separator layouts are expected to contain a text1 view.
            if (item.itemType != NAV_ITEM_SEPARATOR) {
                TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
                textView.setText(item.text);
            }
            
            return convertView;
        }
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.webapp);
        // Placeholder title until the page's title arrives in onReceivedTitle.
        setTitle(getString(R.string.loading)+"...");
        requestQueue = Volley.newRequestQueue(this);

        app = (App) getApplication();
        // Host of the base URL. isAppUrl and shouldOverrideUrlLoading compare against it.
        urlDomain = Uri.parse(app.getWebAppBaseUrl()).getHost();
        
        setup = getIntent().getBooleanExtra(PARAM_SETUP, false);

        // Before Lollipop, CookieManager needs a CookieSyncManager instance created first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        // An empty list yields the default drawer: Dashboard, Notifications when logged in, and
        // Help. This must run before initUI, because updateMainNav reads mainNavItems.
        setDynamicNavItems(new ArrayList<NavItem>());
        initUI();
    }
    

    
    private void loadUrl(String url, String title) {
        String[] urlParts = url.split(":");

        if (urlParts.length >= 2 && "app".equals(urlParts[0])) {
            String action = urlParts[1];

            if ("notifications".equals(action)) {
                Intent notificationsIntent = new Intent(this, NotificationsActivity.class);
                startActivity(notificationsIntent);
            } else if ("support".equals(action)) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("message/rfc822");
                shareIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@webapp.example"});
                // The email body is the URL of the page currently shown.
                shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());

                startActivity(Intent.createChooser(shareIntent, "Send email with:"));
            } else if ("help".equals(action)) {
                // HelpActivity may return a URL, which onActivityResult feeds back into loadUrl.
                startActivityForResult(new Intent(this, HelpActivity.class), HELP_ACTIVITY_REQUEST_CODE);
            }
        } else {
            if (title != null) {
                setTitle(title);
            }
            webView.loadUrl(url);
        }
    }
    
    /**
     * Called when the drawer finishes closing. Clears the checked and activated highlights set by
     * the click handlers.
     */
    public synchronized void deactivateNavItems() {
        int count = mainNavList.getCount();
        for (int i = 0; i < count; i++) {
            mainNavList.setItemChecked(i, false);
        }
        
        userEmailView.setActivated(false);
        projectNameView.setActivated(false);
        logoutButton.setActivated(false);
    }
    
    /**
     * Highlights the button and closes the drawer half a second later, while the confirmation
     * dialog is shown at once.
     */
    public void logoutClicked(View view) {
        view.setActivated(true);
        
        new Handler().postDelayed(new Runnable() {
            public void run() {
                drawerLayout.closeDrawer(drawerView);
            }
        }, 500);

        confirmLogout();
    }
    
    /**
     * Does nothing when the page sent no USER item.
     */
    public void userNavItemClicked(View view) {
        if (userNavItem != null) {
            view.setActivated(true);
            loadUrl(userNavItem.url, userNavItem.text);
            drawerLayout.closeDrawer(drawerView);
        }

    }
    
    /**
     * Does nothing when the page sent no PROJECT item.
     */
    public void projectNavItemClicked(View view) {
        if (projectNavItem != null) {
            view.setActivated(true);
            loadUrl(projectNavItem.url, projectNavItem.text);
            drawerLayout.closeDrawer(drawerView);
        }
    }
    
    /**
     * Splits page items into list rows and the single user and project header items; a later
     * duplicate replaces an earlier one. For example, [top A, user U, separator] becomes list [A,
     * separator, Notifications if logged in, Help] with U as userNavItem. Only the fields change,
     * so updateMainNav must run afterwards to show the result.
     */
    public synchronized void setDynamicNavItems(ArrayList<NavItem> items) {
        this.mainNavItems = new ArrayList<NavItem>();
        this.userNavItem = null;
        this.projectNavItem = null;
        
        for (NavItem item : items) {
            if (item.itemType == NAV_ITEM_USER) {
                this.userNavItem = item;
            } else if (item.itemType == NAV_ITEM_PROJECT) {
                this.projectNavItem = item;
            } else {
                this.mainNavItems.add(item);
            }
        }
        
        if (mainNavItems.isEmpty()) {
            mainNavItems.add(new NavItem("Dashboard", app.getWebAppBaseUrl() + "/dashboard", NAV_ITEM_TOP));
        }

        if (app.isLoggedIn()) {
            mainNavItems.add(new NavItem("Notifications", "app:notifications", NAV_ITEM_BOTTOM));
        }

        mainNavItems.add(new NavItem("Help", "app:help", NAV_ITEM_BOTTOM));
    }

    /**
     * Rebinds a fresh adapter and listener to the current list, then shows or hides the user,
     * project and logout views to match.
     */
    public synchronized void updateMainNav() {
        mainNavList.setAdapter(new NavItemAdapter(mainNavItems));
        mainNavList.setOnItemClickListener(new NavItemClickListener(mainNavItems));
        
        if (userNavItem != null) {
            userEmailView.setText(userNavItem.text);
            userEmailView.setVisibility(View.VISIBLE);
        } else {
            userEmailView.setVisibility(View.GONE);
        }
        
        if (projectNavItem != null) {
            projectNameView.setText(projectNavItem.text);
            projectNameView.setVisibility(View.VISIBLE);
        } else {
            projectNameView.setVisibility(View.GONE);
        }

        if (app.isLoggedIn()) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Looks up the drawer views and builds the drawer from the current items. It creates and
     * configures the WebView only the first time and then places it in the pull-to-refresh
     * container.
     */
    public void initUI() {
        userContainer = findViewById(R.id.userContainer);
        userEmailView = (TextView) findViewById(R.id.userEmailView);
        projectNameView = (TextView) findViewById(R.id.projectNameView);
        logoutButton = findViewById(R.id.logoutButton);
        
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.left_drawer);
        mainNavList = (ListView) findViewById(R.id.main_nav_top);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        // Pull-to-refresh reloads the page. onPageFinished and onJsBeforeUnload stop the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        updateMainNav();

        // Links the drawer to the action bar's home button. Clearing highlights on close leaves
        // nothing selected the next time the drawer opens.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                
                deactivateNavItems();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Configure the webView
        if (webView == null) {
            webView = new WebView(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            WebSettings webSettings = webView.getSettings();
            webViewClient = new AppWebViewClient();
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(new AppWebChromeClient());
            // Pages reach the bridge as window.app, and every @JavascriptInterface method below is
            // callable from the page.
            webView.addJavascriptInterface(new AppJavaScriptInterface(), "app");
            webView.setDownloadListener(new AppDownloadListener());

            // Appends the app's own agent token to the WebView's default user agent.
            webSettings.setUserAgentString(webSettings.getUserAgentString() + ' '
                    + app.getUserAgent());

            webSettings.setJavaScriptEnabled(true);
            // With multiple windows enabled, target-blank links and window.open arrive at
            // AppWebChromeClient.onCreateWindow.
            webSettings.setSupportMultipleWindows(true);
            
            webSettings.setLoadsImagesAutomatically(true);
            
            webSettings.setSupportZoom(true);
            webSettings.setUseWideViewPort(true);
            
            // Requests focus on touch down and up so page inputs can take keyboard focus.
            // Returning false lets the WebView still handle the touch.
            webView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {                        
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if(!v.hasFocus())
                            {
                                v.requestFocus();
                            }
                            break;
                    }

                    return false;
                }
           });
            
            // Handles the launch intent here, after webView exists, because onNewIntent reads
            // webView.
            onNewIntent(getIntent());
        }

        // Being a child of the refresh layout is what lets a pull gesture trigger onRefresh.
        swipeRefreshLayout.addView(webView);

        webView.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Precedence: a "url" extra wins, then the intent's data URI. With neither, the dashboard
     * loads only if the WebView has nothing loaded yet, so a bare relaunch keeps the current page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            String url = extras.getString("url");

            if (url != null) {
                openIntentUrl(url);
                return;
            }
        }

        Uri data = intent.getData();
        if (data == null) {
            if (webView.getUrl() == null) {
                webView.loadUrl(app.getWebAppBaseUrl() + "/dashboard");
            }
        }
        else {
            openIntentUrl(intent.getDataString());
        }
    }

    /**
     * True for "app:" URLs and for http or https on the base host or the fixed second host. A
     * "mailto:" URI or an https link to any other host gives false.
     */
    private boolean isAppUrl(Uri uri) {
        String scheme = uri.getScheme();
        if ("app".equals(scheme)) {
            return true;
        }
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = uri.getHost();
        return host != null && (host.equals(urlDomain) || host.equals("webapp.example"));
    }

    /**
     * Own URLs load inside the app. Foreign http(s) links go to an external viewer. Other schemes
     * are dropped, except that a blank WebView then falls back to the dashboard.
     */
    private void openIntentUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        if (isAppUrl(uri)) {
            loadUrl(url, null);
        } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else if (webView.getUrl() == null) {
            webView.loadUrl(app.getWebAppBaseUrl() + "/dashboard");
        }
    }

    /**
     * Asks for email, profile and an ID token for the configured web client id.
     * handleGoogleSignInResult posts that token to the server.
     */
    private GoogleSignInClient getGoogleSignInClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(getString(R.string.google_oauth_web_client_id))
                .build();

        return GoogleSignIn.getClient(this, gso);
    }

    public void onConfigurationChanged(
            Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle icon consistent after rotation and other configuration changes.
        drawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle with the drawer's restored open or closed state once creation has
        // finished.
        drawerToggle.syncState();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward history with the activity state, so
        // onRestoreInstanceState can restore it.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                break;
        }
    }

    /**
     * While a page modal is open, the menu shows only Close. Otherwise each action item is added
     * with id and order equal to its index. Items with iconId 0 go to the overflow menu, and an
     * active toggle shows the close icon. Share uses order 99, so it sorts after action items with
     * indexes below 99.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (modalDialogVisible) {
            MenuItem menuItem = menu.add(Menu.NONE, ACTION_CLOSE_ID, Menu.NONE, "Close");
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        } else {
            if (actionItems != null) {
                for (int i = 0; i < actionItems.size(); i++) {
                    ActionItem actionItem = actionItems.get(i);
                    MenuItem menuItem = menu.add(Menu.NONE, i, i, actionItem.text);
                    if (actionItem.iconId != 0) {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        if (actionItem.isToggle && actionItem.toggleEnabled) {
                            menuItem.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                        } else {
                            menuItem.setIcon(actionItem.getIconResource());
                        }
                    }
                }
            }
            menu.add(Menu.NONE, ACTION_SHARE_ID, 99, "Share link");

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button before any page action is considered.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int itemId=item.getItemId();

        if (itemId == ACTION_SHARE_ID)
        {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, "Share Link"));
            
            return true;
        }

        // The value sent to the page is the item id, plus the new state for toggles. Turning on
        // the toggle at index 2 runs "Layout.actionItemClicked(2,true);", and a plain item at
        // index 0 runs "Layout.actionItemClicked(0);".
        String itemValue = "" + item.getItemId();

        if (itemId >= 0 && itemId < actionItems.size()) {
            ActionItem actionItem = actionItems.get(item.getItemId());
            if (actionItem != null && actionItem.isToggle) {
                actionItem.toggleEnabled = !actionItem.toggleEnabled; 
                itemValue += actionItem.toggleEnabled ? ",true" : ",false";

                // Rebuilds the menu so the toggle's icon matches its new state.
                invalidateOptionsMenu();
            }
        }
        
        webView.evaluateJavascript("Layout.actionItemClicked(" + itemValue + ");", null);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Signs out of Google, then posts to the logout endpoint. Only on success are cookies cleared
     * and the activity finished. On error a network error is shown and the activity stays open.
     */
    public void doLogout()
    {
        getGoogleSignInClient().signOut();

        SessionJsonObjectRequest apiRequest = new SessionJsonObjectRequest(app,
                Request.Method.POST,
                app.getWebAppBaseUrl() + "/app/logout",
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // No data in successful response we need to do anything with
                        CookieManager.getInstance().removeAllCookie();
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        app.showNetworkError("Error logging out: ", error);
                    }
                });
        requestQueue.add(apiRequest);
    }

    public void confirmLogout()
    {
        // Logging out happens only after the positive button is pressed.
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.confirm_logout))
            .setPositiveButton(getString(R.string.logout),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      doLogout();
                    }
                })
            .setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      dialog.dismiss();
                }
              }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == HELP_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                loadUrl(data.getDataString(), null);
            }
        } else if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
            // Parsed whatever the result code was. A cancelled or failed sign-in surfaces as an
            // ApiException in handleGoogleSignInResult.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        } else if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (filePathCallback != null) {
                // An empty array tells the WebView no file was chosen. The callback must be
                // answered once and then nulled, or the page's file input would not accept a later
                // request.
                Uri[] result = new Uri[0];
                if(resultCode == RESULT_OK) {
                    if (data != null) {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            result = new Uri[]{ Uri.parse(dataString) };
                        }
                    }
                }

                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }
        }
    }

    /**
     * Cancels the previous toast so rapid messages replace each other instead of queueing.
     */
    private void showToast(Toast toast) {
        if (curToast != null) {
            curToast.cancel();
        }

        toast.show();
        curToast = toast;
    }

    /**
     * Sends the Google ID token to the login endpoint. A returned session_id is stored as the
     * sessid cookie for the base URL, and then the dashboard loads with that session.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            showToast(Toast.makeText(this, "Logging in...", Toast.LENGTH_SHORT));

            JSONObject params = new JSONObject();
            params.put("token", account.getIdToken());

            SessionJsonObjectRequest apiRequest = new SessionJsonObjectRequest(
                    app,
                    Request.Method.POST,
                    app.getWebAppBaseUrl() + "/app/login_google",
                    params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A response without session_id is ignored silently: no cookie, no
                            // navigation, no toast.
                            String sessionId = response.optString("session_id", null);

                            if (sessionId != null) {
                                CookieManager cookieManager = CookieManager.getInstance();

                                // The Secure flag is added only when the base URL uses https, so a
                                // plain-http base still gets its cookie.
                                String secure = app.getWebAppBaseUrl().contains("https://") ? "; Secure" : "";

                                String newCookie = "sessid=" + sessionId + "; path=/; HttpOnly" + secure;

                                cookieManager.setCookie(app.getWebAppBaseUrl(), newCookie);

                                webView.loadUrl(app.getWebAppBaseUrl() + "/dashboard");

                                showToast(Toast.makeText(WebApp.this, "Logged in", Toast.LENGTH_SHORT));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any server failure also signs out of Google before the error is
                            // reported.
                            getGoogleSignInClient().signOut();

                            NetworkResponse response = error.networkResponse;
                            // When the error body is JSON with an "error" field, that text is
                            // shown as the message. Otherwise, or if the body does not parse, the
                            // generic network error is used.
                            if (response != null && response.data != null) {
                                String jsonString = new String(response.data);

                                try {
                                    JSONObject jsonResponse = new JSONObject(jsonString);
                                    String accountError = jsonResponse.optString("error", null);
                                    if (accountError != null) {
                                        showToast(Toast.makeText(WebApp.this, accountError, Toast.LENGTH_LONG));
                                        return;
                                    }
                                } catch (JSONException e) {}
                            }

                            app.showNetworkError("Error logging in: ", error);
                        }
                    }
            );

            requestQueue.add(apiRequest);
        } catch (JSONException e) {
             app.logError(e);
        } catch (ApiException e) {
            int errorCode = e.getStatusCode();

            // A user-cancelled sign-in is silent. Other status codes show the code and sign out of
            // Google.
            if (errorCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                // pass
            } else {
                Toast.makeText(this, "Google sign-in failed (error " + errorCode + ")", Toast.LENGTH_LONG).show();
                getGoogleSignInClient().signOut();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        ArrayList<String> mimetypes = new ArrayList<String>();

        for (String acceptType : params.getAcceptTypes()) {
            for (String mimetype : acceptType.split(",")) {
                if (mimetype.contains("/")) {
                    mimetypes.add(mimetype);
                }
            }
        }

        String[] fileChooserMimetypes = mimetypes.toArray(new String[mimetypes.size()]);

        // Stored until onActivityResult delivers the picked file.
        this.filePathCallback = filePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserMimetypes);

        startActivityForResult(Intent.createChooser(intent, "Upload File"), FILE_CHOOSER_REQUEST_CODE);
    }

    private class AppWebViewClient extends WebViewClient {
        long counter = 0;
        /**
         * Host adopted during a single sign-on redirect. Once set, navigations to it and away from
         * it stay in the WebView.
         */
        private String loginDomain;

        @Override
        public void onLoadResource(WebView view, String url) {
            if (url != null && url.contains("/cometd")) {
                counter++;
            }
       }
       
       @Override
       public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            // A hierarchical URL whose "aa" query parameter is "logout" closes the activity.
            counter++;
            
            Uri uri = Uri.parse(url);

            if (uri.isHierarchical()) {
                WebApp.this.refreshUrl = url;
                String action = uri.getQueryParameter("aa");
                
                if (action != null && "logout".equals(action)) {
                    finish();
                    return;
                }
            }

            // Each new page starts with no action items and no modal, so the menu shows only what
            // the new page declares.
            WebApp.this.actionItems = new ArrayList<ActionItem>();            
            WebApp.this.modalDialogVisible = false;
            invalidateOptionsMenu();
        }
         
        @Override
        public void onPageFinished(WebView view, String url)
        {
            counter++;

            // Ends the pull-to-refresh spinner once the page has loaded.
            swipeRefreshLayout.setRefreshing(false);
        }
        

        /**
         * Exactly one of the two messages must be sent, so both dialog buttons answer the WebView.
         */
        @Override
        public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {

            new AlertDialog.Builder(WebApp.this)
            .setTitle(getString(R.string.areyousure))
            .setMessage("Reloading this page might cause any action you took to be repeated. Do you want to continue?")
            .setPositiveButton(getString(R.string.yes),
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    resend.sendToTarget();
                  }
              })
            .setNegativeButton(getString(R.string.cancel),
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    dontResend.sendToTarget();
            }
          }).show();
        }

        /**
         * Returning false lets the WebView load the URL, and true means the app handled it.
         * Own-domain pages stay, except /pg/login_google, which starts native Google sign-in. URLs
         * with no host, such as "mailto:", fall through to an external intent.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            if (host != null) {
                if (host.equals(loginDomain)) {
                    // loading login page
                    return false;
                }

                if (host.equals(urlDomain) || host.equals("webapp.example")) {
                    String path = uri.getPath();
                    if (path != null && path.equals("/pg/login_google")) {
                        GoogleSignInClient googleSignInClient = getGoogleSignInClient();
                        Intent signInIntent = googleSignInClient.getSignInIntent();
                        startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE);
                        return true;
                    }
                    return false;
                }

                // Leaving our login page for another domain is treated as a
                // single sign-on redirect: that domain is remembered as the
                // login domain and stays inside the app.
                String priorUrl = view.getUrl();
                if (priorUrl != null) {
                    Uri priorUri = Uri.parse(priorUrl);
                    String priorHost = priorUri.getHost();
                    String priorPath = priorUri.getPath();

                    if (priorHost != null) {
                        if (priorHost.equals(loginDomain)) {
                            // any transition from the login domain to another
                            // domain is allowed
                            return false;
                        }

                        // Only a jump from the site's /login or /pg/login_saml page adopts the new
                        // host as the login domain. A link from any other own page opens
                        // externally.
                        if (priorHost.equals(urlDomain) && priorPath != null &&
                                (priorPath.equals("/login") || priorPath.equals("/pg/login_saml"))) {
                            loginDomain = host;
                            return false;
                        }
                    }
                }
            }

            // Everything not kept above is handed to the system as a VIEW intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            
            return true;
        }
    }

    /**
     * Methods here run on a WebView background thread. Work that builds views or dialogs is posted
     * through handler to the main thread.
     */
    public class AppJavaScriptInterface {
        @JavascriptInterface
        public void setModalDialogVisible(boolean modalDialogVisible) {
            WebApp.this.modalDialogVisible = modalDialogVisible;
            invalidateOptionsMenu();
        }

        /**
         * The argument is not read. The call passes the current Firebase instance token to
         * app.maybeUpdateToken.
         */
        @JavascriptInterface
        public void setSessionId(String sessionId) {
            app.maybeUpdateToken(FirebaseInstanceId.getInstance().getToken());
        }
        
        /**
         * Expects JSON with "id" and "name". Only the first visit to a project is recorded, and
         * only if notifications are not already on for it is the user asked whether to enable
         * them.
         */
        @JavascriptInterface
        public void setProject(String project) {
            try {
                JSONObject projectData = new JSONObject(project);
                String projectId = projectData.getString("id");
                
                SharedPreferences settings = app.getUserSettings();
                if (settings == null) {
                    app.log("userSettings is null");
                    return;
                }
                
                Set<String> visitedProjects = settings.getStringSet("visited_projects", new HashSet<String>());
    
                if (projectId != null && !visitedProjects.contains(projectId)) {
                    // Sets returned by getStringSet must not be modified, so a copy is edited and
                    // written back.
                    Set<String> newVisitedProjects = new HashSet<String>();
                    newVisitedProjects.addAll(visitedProjects);
    
                    newVisitedProjects.add(projectId);
    
                    settings.edit().putStringSet("visited_projects", newVisitedProjects).apply();
                
                    final Set<String> notificationProjectIds = settings.getStringSet("notification_projects", new HashSet<String>());
    
                    if (!notificationProjectIds.contains(projectId)) {
                        final SharedPreferences userSettings = settings;
    
                        // Only the positive button changes anything. It adds the project to
                        // notification_projects, saves the set and syncs notifications to the
                        // server.
                        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Set<String> newNotificationProjectIds = new HashSet<String>();
                                newNotificationProjectIds.addAll(notificationProjectIds);
                                newNotificationProjectIds.add(projectId);
    
                                userSettings.edit().putStringSet("notification_projects", newNotificationProjectIds).apply();
    
                                app.saveNotificationsToServer();
    
                                break;
    
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                            }
                        }
                    };
    
                    // Read only when a prompt is needed. A missing name throws JSONException,
                    // which is logged, after the project was already marked visited.
                    final String projectName = projectData.getString("name");
    
                    // Dialogs must be built on the main thread, not the bridge thread this method
                    // runs on.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(WebApp.this);
                            builder.setMessage("Enable notifications for " + projectName + "?").setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener).show();
                        }
                    });
                    }
                }
            } catch (JSONException ex) {
                app.logError(ex);
            }

        }
        
        @JavascriptInterface
        public void setUser(String obj) {
            String userId;

            try {
                JSONObject params = new JSONObject(obj);
                // A missing "id" throws before setCurrentUserId, so the current user stays
                // unchanged.
                userId = params.getString("id");

                app.setCurrentUserId(userId);
            } catch (JSONException ex) {
                app.logError(ex);
            }
        }

        @JavascriptInterface
        public void setMainNavItems(String mainNavItems) {
            // Parsed on the bridge thread. Missing fields become "" and type 0, which is a top
            // row. If the JSON breaks partway, the items parsed so far are still applied.
            final ArrayList<NavItem> items = new ArrayList<NavItem>();
            
            try {
                JSONArray data = new JSONArray(mainNavItems);
                
                for (int i=0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    items.add(new NavItem(obj.optString("text"), obj.optString("url"), obj.optInt("item_type")));
                }
            } catch (JSONException ex) {
                app.logError(ex);
            }
            
            // The drawer is rebuilt on the main thread, because ListView and TextView updates are
            // not allowed from the bridge thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setDynamicNavItems(items);
                    updateMainNav();
                }
            });
        }
        
        @JavascriptInterface
        public void setActionItems(final String actionItems) {
            // Parsing happens on the main thread. "text" is required, so a missing one stops the
            // loop and keeps the items already added. A missing icon_id gives 0, which places the
            // item in the overflow menu.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray data = new JSONArray(actionItems);
                        WebApp.this.actionItems = new ArrayList<ActionItem>();
                        
                        for (int i=0; i < data.length(); i++) {
                            JSONObject obj = data.getJSONObject(i);
                            WebApp.this.actionItems.add(new ActionItem(
                                    obj.getString("text"), obj.optInt("icon_id"), obj.optBoolean("toggle")));
                        }
                    } catch (JSONException ex) {
                        app.logError(ex);
                    }
                    
                    invalidateOptionsMenu();
                }
            });
        }

        @JavascriptInterface
        public int getVersionCode() {
            // Lets the page read the app's versionCode.
            return app.getPackageInfo().versionCode;
        }
        
    }
    
    private class AppPictureListener implements WebView.PictureListener {
        @Override
        public void onNewPicture(WebView view, Picture picture) {
            
        }
    }
    
    private class AppWebChromeClient extends WebChromeClient
    {
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);

            // The bar is hidden at 100 percent and shown for any lower value.
            if (newProgress == 100) {
                // Hide the progress bar
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            showFileChooser(filePathCallback, fileChooserParams);

            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            // Stop the refresh indicator when the page asks before unloading
            swipeRefreshLayout.setRefreshing(false);
            // Returning false leaves the beforeunload prompt to the WebView's default handling.
            return false;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The link's URL is read from the hit test and run through the same override rules. An
            // own URL loads in the current WebView, and a foreign one opens externally. Returning
            // false means no new window is created.
            WebView.HitTestResult result = view.getHitTestResult();
            if (result != null) {
                String data = result.getExtra();

                if (data != null && !webViewClient.shouldOverrideUrlLoading(view, data))
                    webView.loadUrl(data);
            }

            return false;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            String url = view.getUrl();

            if (url != null && title != null && title.equals(url.replace("http://", ""))) {
                // ignore page title if it matches site URL
                return;
            }
            
            setTitle(title);
        }
    }
  
    public class AppDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimeType,
                                    long contentLength) {
            // Hands the download to the system DownloadManager, with the WebView's cookies and
            // user agent so the request carries the same session. The file name is guessed from
            // the URL, content disposition and MIME type. The file goes to public Downloads, with
            // a notification when done.
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));

            request.setMimeType(mimeType);
            String cookies = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("Cookie", cookies);
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading file...");
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            try {
                dm.enqueue(request);
            } catch (SecurityException e) {
                Toast.makeText(WebApp.this, e.getMessage(), Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(WebApp.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return;
            }

            Toast.makeText(WebApp.this, "Downloading file", Toast.LENGTH_LONG).show();
        }
    }
}
