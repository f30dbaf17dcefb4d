package com.velvivex.mobile;

import android.content.Intent;

import org.junit.Test;

/**
 * The start, not a test (mvn test leaves it out): runs WebApp in Robolectric, the app's host here,
 * against the web-app stand-in, and prints what the screen shows. README says how to run it.
 */
public class Start extends WebAppFixture {
    @Test
    public void start() {
        WebApp activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        System.out.println("Web app stand-in: " + server.url());
        System.out.println("Title: " + activity.getTitle());
        System.out.println("WebView: " + loadedUrl(activity));
        System.out.println("Drawer: " + navItems(activity));
    }
}
