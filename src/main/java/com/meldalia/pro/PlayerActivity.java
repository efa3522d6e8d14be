/*
 * Plays one video stream full screen, with an overlay along the bottom showing the channel logo,
 * name, and current and next programme. onCreate builds the views in code and reads its string
 * extras, turning missing ones into "". It parses the JSON channel list and looks up the starting
 * entry, then calls play to start the stream and fill the overlay. D-pad up and down call zap,
 * which steps through the list with wraparound and calls play again, while OK or Enter shows or
 * hides the overlay. Logos download on a background thread, and the shared logoUrl keeps a late
 * download from replacing a newer channel's logo.
 */
package com.meldalia.pro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;

public class PlayerActivity extends Activity {

    VideoView videoView;
    LinearLayout infoBox;
    ImageView logoView;
    TextView nameText;
    TextView nowText;
    TextView nextText;

    /**
     * Parsed from the "channels_json" extra; zap reads each entry's keys url, name, logo, now, st,
     * en, next, ns and ne, and onCreate matches on sid or url.
     */
    private JSONArray channels;
    /**
     * Index in channels of the entry now playing; it stays -1 when the list can't be parsed or
     * nothing matches, and onKeyDown then never calls zap.
     */
    private int current = -1;
    private String catName;
    /**
     * Logo URL of the latest play call; a finished download sets its bitmap only while its URL
     * still equals this.
     */
    private String logoUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        infoBox = new LinearLayout(this);
        infoBox.setBackgroundColor(0xCC000000);
        infoBox.setPadding(32, 16, 32, 16);
        infoBox.setGravity(Gravity.CENTER_VERTICAL);

        logoView = new ImageView(this);
        infoBox.addView(logoView, new LinearLayout.LayoutParams(120, 120));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(24, 0, 0, 0);
        nameText = addText(texts, 26);
        nowText = addText(texts, 20);
        nextText = addText(texts, 18);
        infoBox.addView(texts);

        root.addView(infoBox, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        Intent in = getIntent();
        String url = extra(in, "url");
        String streamId = extra(in, "stream_id");
        catName = extra(in, "cat_name");

        try {
            // A missing extra gives "", which JSONArray rejects, so control lands in the catch
            // with current at -1.
            channels = new JSONArray(extra(in, "channels_json"));
            // The loop stops at the first match, so for duplicate entries the earliest index wins.
            for (int i = 0; current < 0 && i < channels.length(); i++) {
                JSONObject c = channels.getJSONObject(i);
                // Without a stream id the URL decides; for example url ".../3.ts" and no stream_id
                // select the third entry of a list.
                if (streamId.isEmpty() ? url.equals(c.optString("url")) : streamId.equals(c.optString("sid"))) {
                    current = i;
                }
            }
        } catch (JSONException e) {
            // Keeping current at -1 blocks zap, which would otherwise read a list that failed to
            // parse.
            current = -1;
        }

        play(url, extra(in, "channel_name"), extra(in, "channel_logo"),
                extra(in, "now_title"), extra(in, "start_time"), extra(in, "end_time"),
                extra(in, "next_title"), extra(in, "next_start_time"), extra(in, "next_end_time"));
    }

    private TextView addText(LinearLayout parent, int size) {
        TextView t = new TextView(this);
        t.setTextColor(Color.WHITE);
        t.setTextSize(size);
        t.setSingleLine(true);
        parent.addView(t);
        return t;
    }

    private static String extra(Intent in, String key) {
        String v = in.getStringExtra(key);
        return v == null ? "" : v;
    }

    private static String programme(String start, String end, String title) {
        // For example ("20:00", "22:00", "Futbol") gives "20:00-22:00  Futbol"; an empty start
        // gives only the title and ignores end.
        return start.isEmpty() ? title : start + "-" + end + "  " + title;
    }

    private void play(String url, String name, String logo, String now, String start, String end,
                      String next, String nextStart, String nextEnd) {
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();

        // For example "Cinco" with category "Deportes" shows "Cinco  |  Deportes".
        nameText.setText(catName.isEmpty() ? name : name + "  |  " + catName);
        nowText.setText(programme(start, end, now));
        nextText.setText(programme(nextStart, nextEnd, next));
        // Shown again on each play, so after a zap the new channel's details appear even if OK had
        // hidden them.
        infoBox.setVisibility(View.VISIBLE);

        logoUrl = logo;
        // Cleared first, so the last channel's logo doesn't stay while a new one loads, fails, or
        // isn't fetched.
        logoView.setImageDrawable(null);
        if (logo.startsWith("http")) {
            new Thread(() -> {
                try (InputStream s = new URL(logo).openStream()) {
                    Bitmap bmp = BitmapFactory.decodeStream(s);
                    runOnUiThread(() -> {
                        // Checked on the UI thread, where play writes logoUrl; if the user zapped
                        // during the download, logoUrl has changed and the old bitmap is dropped.
                        if (logo.equals(logoUrl)) logoView.setImageBitmap(bmp);
                    });
                } catch (Exception e) {
                    // no logo shown
                }
            }).start();
        }
    }

    /**
     * Only called when current >= 0, which means the list parsed with at least one entry, so n is
     * never 0.
     */
    private void zap(int step) {
        int n = channels.length();
        // Adding n keeps the remainder positive; stepping -1 from index 0 in a list of 3 gives (0
        // - 1 + 3) % 3 = 2.
        current = (current + step + n) % n;
        // Keys an entry lacks come back as "", so programme then shows only the title, or nothing.
        JSONObject c = channels.optJSONObject(current);
        play(c.optString("url"), c.optString("name"), c.optString("logo"),
                c.optString("now"), c.optString("st"), c.optString("en"),
                c.optString("next"), c.optString("ns"), c.optString("ne"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            infoBox.setVisibility(infoBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        // Zapping needs a matched start index; otherwise the keys go to the default handling
        // below.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) && current >= 0) {
            zap(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
