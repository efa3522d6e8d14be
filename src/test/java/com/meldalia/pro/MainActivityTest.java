/*
 * Robolectric tests for MainActivity, which shows a configured panel page in a WebView. Before
 * each test, a panel URL goes into the "settings" preferences, and the activity is built and set
 * up. The WebView is then taken as the first child of the content view, and shadows let the tests
 * check page loads, script callbacks and started activities. The tests cover the WebView's
 * settings and first load, link routing, the JavaScript bridge, and how the script answer on an OK
 * press decides whether PlayerActivity starts. pressOk and payload build that answer: twelve
 * Uri-encoded fields joined by "###PZ###" behind a FULL: or ROW: prefix.
 */
package com.meldalia.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Stored as panel_url; the first load is expected to be this URL followed by "&v=" and digits.
     */
    private static final String PANEL = "http://127.0.0.1:8080/panel.php?apk_tv=1";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private ShadowActivity shadowActivity;

    @Before
    public void start() {
        // commit writes before the activity is built, so its onCreate can read the stored URL.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("panel_url", PANEL).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Relies on the WebView being the first child of the content view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = shadowOf(webView);
        shadowActivity = shadowOf(activity);
    }

    @Test
    public void startShowsPanelInConfiguredWebView() {
        WebSettings s = webView.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertFalse(s.getMediaPlaybackRequiresUserGesture());
        assertTrue(s.getUseWideViewPort());
        assertTrue(s.getLoadWithOverviewMode());
        assertFalse(s.supportZoom());
        assertNotNull(web.getWebChromeClient());
        assertTrue(web.getJavascriptInterface("MeldaliaAndroid") instanceof MainActivity.AndroidBridge);
        assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled() && web.wasClearFormDataCalled());
        // Pattern.quote makes the "?" and "." in the panel URL match literally; only the digits
        // after "&v=" may vary.
        assertTrue(web.getLastLoadedUrl().matches(java.util.regex.Pattern.quote(PANEL + "&v=") + "\\d+"));
    }

    @Test
    public void apkLinkGoesToSystemOtherLinksStay() {
        String apk = "http://127.0.0.1:8080/update.apk";
        // An .apk link returns true and starts an ACTION_VIEW intent for that URI.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, apk));
        Intent view = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(apk), view.getData());

        String page = "http://127.0.0.1:8080/guide.php";
        // An ordinary page also returns true, but it loads in the same WebView and no activity
        // starts.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, page));
        assertEquals(page, web.getLastLoadedUrl());
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void bridgeOpensPlayer() {
        ((MainActivity.AndroidBridge) web.getJavascriptInterface("MeldaliaAndroid"))
                .abrirFullscreen("http://127.0.0.1:8080/live/1.ts");
        Intent i = shadowActivity.getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/live/1.ts", i.getStringExtra("url"));
    }

    /** Presses OK and hands the page script's answer, as a JSON string, to the callback. */
    private void pressOk(String answer) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // The answer is wrapped in quotes because the callback gets a JSON string value; the
        // answers here hold no quotes or backslashes, since each field is Uri-encoded.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + answer + "\"");
    }

    private static String[] fields(String url) {
        return new String[] {url, "Canal Uno", "http://127.0.0.1:8080/logo.png", "Noticias", "Cine",
                "20:00", "21:00", "21:00", "23:00", "101", "[{\"url\":\"" + url + "\",\"sid\":\"101\"}]", "Deportes"};
    }

    private static String payload(String url) {
        StringBuilder p = new StringBuilder();
        // There is no separator before the first field, and Uri.encode escapes any characters in a
        // field that could break the split.
        for (String s : fields(url)) p.append(p.length() == 0 ? "" : "###PZ###").append(Uri.encode(s));
        return p.toString();
    }

    @Test
    public void okOnVideoBoxOpensPlayerWithChannel() {
        String url = "http://127.0.0.1:8080/live/101.ts";
        pressOk("FULL:" + payload(url));
        Intent i = shadowActivity.getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        // Same order as fields(); note that now_title and next_title come before the four times.
        String[] keys = {"url", "channel_name", "channel_logo", "now_title", "next_title", "start_time",
                "end_time", "next_start_time", "next_end_time", "stream_id", "channels_json", "cat_name"};
        String[] values = fields(url);
        for (int k = 0; k < keys.length; k++) assertEquals(keys[k], values[k], i.getStringExtra(keys[k]));

        // The same payload with an rtmp URL starts nothing.
        pressOk("FULL:" + payload("rtmp://127.0.0.1/live/101"));
        assertNull(shadowActivity.getNextStartedActivity());
    }

    @Test
    public void secondOkOnSameRowOpensPlayer() {
        String url = "http://127.0.0.1:8080/live/7.ts";
        // A single ROW answer only selects; nothing starts.
        pressOk("ROW:" + payload(url));
        assertNull(shadowActivity.getNextStartedActivity());
        // A different row on the next press starts nothing either; a second press on that same row
        // then starts the player with its URL.
        pressOk("ROW:" + payload("http://127.0.0.1:8080/live/8.ts"));
        assertNull(shadowActivity.getNextStartedActivity());
        pressOk("ROW:" + payload("http://127.0.0.1:8080/live/8.ts"));
        assertEquals("http://127.0.0.1:8080/live/8.ts", shadowActivity.getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void okElsewhereOpensNothing() {
        // An answer with no FULL: or ROW: prefix starts nothing.
        pressOk("CLICK");
        assertNull(shadowActivity.getNextStartedActivity());
    }
}
