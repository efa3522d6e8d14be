/*
 * Hosts a full-screen WebView that shows a remote panel page and turns remote-control Enter
 * presses into player launches. onCreate sets up the WebView, sends .apk links to the system,
 * exposes a JavaScript bridge, and loads either the stored panel address or the default one.
 * dispatchKeyEvent runs a script that reads data- attributes from the focused or active row and
 * packs them into a ###PZ###-separated payload. abrirPlayer splits that payload into Intent extras
 * for PlayerActivity. lastEnterUrl and lastEnterTime carry state between key presses so a double
 * press on a row can be detected.
 */
package com.meldalia.pro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    private WebView webView;

    /**
     * Fallback when no "panel_url" preference is stored. It already has a query string, which is
     * why onCreate appends its cache-buster with "&".
     */
    private static final String PANEL_URL =
            "http://203.0.113.10/MELDALIA_PANEL/preview.php?apk_tv=1&epg_refresh=1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        // Starts the page at 75 percent scale.
        webView.setInitialScale(75);

        webView.setWebChromeClient(new WebChromeClient());

        // Pages loaded in this WebView can call abrirFullscreen through the global object
        // MeldaliaAndroid.
        webView.addJavascriptInterface(new AndroidBridge(), "MeldaliaAndroid");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only URLs that literally end in ".apk" go to the system viewer; returning true
                // stops the WebView from loading them. For example, ".../app.apk?x=1" does not
                // match and loads in the WebView.
                if (url != null && url.endsWith(".apk")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Every other link loads in this same WebView rather than in an external browser.
                view.loadUrl(url);
                return true;
            }
        });

        // Cache, history and form data are cleared before the first load so the panel is fetched
        // fresh.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();

        String panelUrl = getSharedPreferences("settings", MODE_PRIVATE).getString("panel_url", PANEL_URL);
        // The millisecond timestamp makes each launch request a distinct URL. This relies on the
        // stored URL already containing "?", as the default does.
        webView.loadUrl(panelUrl + "&v=" + System.currentTimeMillis());
    }

    /**
     * Opens PlayerActivity with just the url extra, unlike abrirPlayer, which also sends channel
     * and guide details.
     */
    public class AndroidBridge {
        @JavascriptInterface
        public void abrirFullscreen(String url) {
            Intent i = new Intent(MainActivity.this, PlayerActivity.class);
            i.putExtra("url", url);
            startActivity(i);
        }
    }

    private void abrirPlayer(String payload) {
        // A limit of -1 keeps trailing empty fields, so every field stays at its position. The
        // order must match the script in dispatchKeyEvent: url, name, logo, now, next, start, end,
        // next start, next end, stream id, channel list JSON, category.
        String[] parts = payload.split("###PZ###", -1);

        String url = parts.length > 0 ? Uri.decode(parts[0]) : "";
        String name = parts.length > 1 ? Uri.decode(parts[1]) : "Canal";
        String logo = parts.length > 2 ? Uri.decode(parts[2]) : "";
        String now = parts.length > 3 ? Uri.decode(parts[3]) : "No information";
        String next = parts.length > 4 ? Uri.decode(parts[4]) : "No information";
        String start = parts.length > 5 ? Uri.decode(parts[5]) : "";
        String end = parts.length > 6 ? Uri.decode(parts[6]) : "";
        String nextStart = parts.length > 7 ? Uri.decode(parts[7]) : "";
        String nextEnd = parts.length > 8 ? Uri.decode(parts[8]) : "";
        String streamId = parts.length > 9 ? Uri.decode(parts[9]) : "";
        String channelsJson = parts.length > 10 ? Uri.decode(parts[10]) : "";
        String catName = parts.length > 11 ? Uri.decode(parts[11]) : "";

        // A payload whose URL is empty or does not start with "http" opens nothing.
        if (!url.startsWith("http")) return;

        Intent i = new Intent(MainActivity.this, PlayerActivity.class);

        i.putExtra("url", url);
        i.putExtra("channel_name", name);
        i.putExtra("channel_logo", logo);
        i.putExtra("now_title", now);
        i.putExtra("next_title", next);
        i.putExtra("start_time", start);
        i.putExtra("end_time", end);
        i.putExtra("next_start_time", nextStart);
        i.putExtra("next_end_time", nextEnd);
        i.putExtra("stream_id", streamId);
        i.putExtra("channels_json", channelsJson);
        i.putExtra("cat_name", catName);

        startActivity(i);
    }

    /**
     * Double-press state, updated only by ROW results from dispatchKeyEvent.
     */
    private String lastEnterUrl = "";
    private long lastEnterTime = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();

            // Only ACTION_DOWN of Enter or D-pad center is intercepted, and it is consumed so the
            // WebView never sees it.
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {

                // The script returns "FULL:" plus the payload when the video box has focus, using
                // the active row. It returns "ROW:" plus the payload after clicking a focused row,
                // "CLICK" after clicking the active element, or an empty string. The channel list
                // covers every .row36 or .row element that has data-play.
                String js =
                        "(function(){"
                        + "var f=document.querySelector('.focus');"
                        + "var r=null;"
                        + "if(f&&f.classList.contains('videoBox')) r=document.querySelector('.row.active');"
                        + "else if(f&&f.classList.contains('row')) r=f;"
                        + "else r=document.querySelector('.row.active');"
                        + "if(!r){ if(document.activeElement){document.activeElement.click();return 'CLICK';} return ''; }"

                        + "var u=r.getAttribute('data-play')||'';"
                        + "var n=r.getAttribute('data-name')||'Canal';"
                        + "var l=r.getAttribute('data-logo')||'';"
                        + "var sid=r.getAttribute('data-stream-id')||'';"
                        + "var a=r.getAttribute('data-now')||'No information';"
                        + "var nx=r.getAttribute('data-next')||'No information';"
                        + "var ns=r.getAttribute('data-next-start')||'';"
                        + "var ne=r.getAttribute('data-next-end')||'';"
                        + "var st=r.getAttribute('data-start')||'';"
                        + "var en=r.getAttribute('data-end')||'';"
                        + "var cat=(document.body&&document.body.getAttribute('data-cat-name'))||r.getAttribute('data-cat-name')||'Canales';"

                        + "var rows=Array.from(document.querySelectorAll('.row36,.row')).filter(function(x){return x.getAttribute('data-play');});"
                        + "var list=rows.map(function(x,i){return {url:x.getAttribute('data-play')||'',name:x.getAttribute('data-name')||'Canal',logo:x.getAttribute('data-logo')||'',sid:x.getAttribute('data-stream-id')||'',now:x.getAttribute('data-now')||'',next:x.getAttribute('data-next')||'',st:x.getAttribute('data-start')||'',en:x.getAttribute('data-end')||'',ns:x.getAttribute('data-next-start')||'',ne:x.getAttribute('data-next-end')||'',idx:i};});"
                        + "var cj=JSON.stringify(list);"

                        + "var p=encodeURIComponent(u)"
                        + "+'###PZ###'+encodeURIComponent(n)"
                        + "+'###PZ###'+encodeURIComponent(l)"
                        + "+'###PZ###'+encodeURIComponent(a)"
                        + "+'###PZ###'+encodeURIComponent(nx)"
                        + "+'###PZ###'+encodeURIComponent(st)"
                        + "+'###PZ###'+encodeURIComponent(en)"
                        + "+'###PZ###'+encodeURIComponent(ns)"
                        + "+'###PZ###'+encodeURIComponent(ne)"
                        + "+'###PZ###'+encodeURIComponent(sid)"
                        + "+'###PZ###'+encodeURIComponent(cj)"
                        + "+'###PZ###'+encodeURIComponent(cat);"

                        + "if(f&&f.classList.contains('videoBox')) return 'FULL:'+p;"

                        + "if(f&&f.classList.contains('row')){f.click(); return 'ROW:'+p;}"

                        + "if(document.activeElement){document.activeElement.click(); return 'CLICK';}"
                        + "return '';"
                        + "})()";

                // evaluateJavascript delivers the script's return value as a JSON string literal,
                // so the quotes are stripped before the prefixes are checked.
                webView.evaluateJavascript(js, value -> {
                    if (value == null) return;

                    String clean = value.replace("\"", "").replace("\\\"", "");

                    // With the video box focused, a single press opens the player immediately.
                    if (clean.startsWith("FULL:")) {
                        abrirPlayer(clean.substring(5));
                        return;
                    }

                    // In the ROW case the script has already clicked the row, so the first press
                    // only selects it.
                    if (clean.startsWith("ROW:")) {
                        String payload = clean.substring(4);
                        String[] parts = payload.split("###PZ###", -1);
                        String url = parts.length > 0 ? Uri.decode(parts[0]) : "";

                        // Example: a press at 1000 ms stores the row URL. A press on the same row
                        // at 1500 ms gives 500 < 800 and opens the player, whereas a press at 1900
                        // ms gives 900 and does not.
                        long now = System.currentTimeMillis();

                        // A second Enter on the same row within 800 ms opens the player
                        if (url.startsWith("http") && url.equals(lastEnterUrl) && (now - lastEnterTime) < 800) {
                            abrirPlayer(payload);
                        }

                        // The URL and time are recorded after every ROW press, even one that
                        // opened the player, so a third quick press opens it again.
                        lastEnterUrl = url;
                        lastEnterTime = now;
                    }
                });

                return true;
            }
        }

        // Other keys and all key-up events get the default dispatch.
        return super.dispatchKeyEvent(event);
    }
}
