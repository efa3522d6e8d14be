/*
 * Robolectric tests that start PlayerActivity with intents and press D-pad keys, then read its
 * package-private views and the URI held by the VideoView shadow. LIST has three channels whose
 * programme fields differ, so each zap target checks a different overlay line. The logo test
 * serves a generated PNG from a local HttpServer and polls the main looper until the background
 * download posts the bitmap.
 */
package com.meldalia.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;


import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * The first entry has current-programme times, the second only a name, and the third
     * next-programme times.
     */
    private static final String LIST = "["
            + "{\"url\":\"http://127.0.0.1/1.ts\",\"name\":\"Uno\",\"sid\":\"1\",\"now\":\"Misa\",\"st\":\"08:00\",\"en\":\"09:00\",\"idx\":0},"
            + "{\"url\":\"http://127.0.0.1/2.ts\",\"name\":\"Dos\",\"sid\":\"2\",\"idx\":1},"
            + "{\"url\":\"http://127.0.0.1/3.ts\",\"name\":\"Tres\",\"sid\":\"3\",\"next\":\"Cine\",\"ns\":\"10:00\",\"ne\":\"12:00\",\"idx\":2}]";

    private static PlayerActivity open(Intent i) {
        i.setClass(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        // setup runs the activity through creation to resumed, so onCreate has already called
        // play.
        return Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
    }

    private static String playing(PlayerActivity p) {
        // The VideoView shadow reports the URI last given to setVideoURI.
        return shadowOf(p.videoView).getVideoURIString();
    }

    private static void press(PlayerActivity p, int keyCode) {
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void playsUrlAndShowsChannelInformation() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 8x8 PNG, so BitmapFactory decodes a bitmap rather than returning null.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 picks a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            try (OutputStream o = ex.getResponseBody()) {
                o.write(png.toByteArray());
            }
        });
        server.start();
        try {
            PlayerActivity p = open(new Intent()
                    .putExtra("url", "http://127.0.0.1/live/5.ts")
                    .putExtra("channel_name", "Cinco")
                    .putExtra("channel_logo", "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png")
                    .putExtra("cat_name", "Deportes")
                    .putExtra("now_title", "Futbol").putExtra("start_time", "20:00").putExtra("end_time", "22:00")
                    .putExtra("next_title", "Noticias").putExtra("next_start_time", "22:00").putExtra("next_end_time", "23:00"));
            assertEquals("http://127.0.0.1/live/5.ts", playing(p));
            assertEquals("Cinco  |  Deportes", p.nameText.getText().toString());
            assertEquals("20:00-22:00  Futbol", p.nowText.getText().toString());
            assertEquals("22:00-23:00  Noticias", p.nextText.getText().toString());

            // The bitmap is posted from a background thread to the main looper, which the test has
            // to idle. The loop waits 50 ms and idles, up to 100 times (about 5 s), until a
            // drawable is set.
            for (int t = 0; t < 100 && p.logoView.getDrawable() == null; t++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(p.logoView.getDrawable());

            press(p, KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(View.GONE, p.infoBox.getVisibility());
            press(p, KeyEvent.KEYCODE_DPAD_CENTER);
            assertEquals(View.VISIBLE, p.infoBox.getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void upAndDownZapThroughTheListAndWrap() {
        // Stream id "2" matches index 1, so DOWN moves to index 2, "Tres".
        PlayerActivity p = open(new Intent().putExtra("url", "http://127.0.0.1/2.ts")
                .putExtra("stream_id", "2").putExtra("channels_json", LIST).putExtra("cat_name", "Cine"));
        press(p, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("http://127.0.0.1/3.ts", playing(p));
        assertEquals("Tres  |  Cine", p.nameText.getText().toString());
        assertEquals("10:00-12:00  Cine", p.nextText.getText().toString());

        // Wraps from index 2 to (2 + 1 + 3) % 3 = 0.
        press(p, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("http://127.0.0.1/1.ts", playing(p));
        assertEquals("08:00-09:00  Misa", p.nowText.getText().toString());

        // Two UP presses go from index 0 to 2, then to 1.
        press(p, KeyEvent.KEYCODE_DPAD_UP);
        press(p, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("http://127.0.0.1/2.ts", playing(p));
        assertEquals("Dos  |  Cine", p.nameText.getText().toString());
    }

    @Test
    public void withoutStreamIdTheUrlFindsTheChannel() {
        // With no stream_id, the URL matches index 2, so UP moves to index 1.
        PlayerActivity p = open(new Intent().putExtra("url", "http://127.0.0.1/3.ts").putExtra("channels_json", LIST));
        press(p, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("http://127.0.0.1/2.ts", playing(p));
    }

    @Test
    public void unreadableListLeavesChannelPlaying() {
        // The list can't be parsed, so current stays -1, both keys fall through, and the first
        // stream keeps playing.
        PlayerActivity p = open(new Intent().putExtra("url", "http://127.0.0.1/9.ts").putExtra("channels_json", "not json"));
        press(p, KeyEvent.KEYCODE_DPAD_DOWN);
        press(p, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("http://127.0.0.1/9.ts", playing(p));
    }
}
