package com.dalvetec.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileManager.init(activity, "Painter");
        Strings.init(activity);
        Main.res = activity.getResources();
    }

    /** Saves frames 0001.jpg.. into the playback folder as the renderer does; the last one blue. */
    static void record(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(i == count ? Color.BLUE : Color.RED);
            FileOutputStream out = FileManager.getFileOutputStream(PlaybackManager.getPlaybackFolder(), String.format(Locale.US, "%04d.jpg", i));
            frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        }
    }

    /** The video's length in seconds, as ffprobe reads it. */
    static double length(File video) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", video.getPath()).start();
        InputStream in = p.getInputStream();
        String out = new String(in.readAllBytes()).trim();
        assertEquals(0, p.waitFor());
        return Double.parseDouble(out);
    }

    @Test
    public void recordedFramesBecomeAQueuedSegment() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PlaybackManager.PREF_PLAYBACK_ENABLED, true).commit();
        PlaybackManager.init(activity);
        assertTrue(PlaybackManager.enabled);
        int framerate = PainterLib.getPlaybackFramerate();
        // the renderer packs the frames once there are more than a second's worth
        record(framerate + 1);

        PlaybackManager.createPlaybackSegments();

        File folder = new File(PlaybackManager.getPlaybackFolder());
        String[] left = folder.list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"last_frame", "queued.mp4"}, left);
        assertEquals((framerate + 1) / (double) framerate, length(new File(folder, "queued.mp4")), 0.05);
        // the newest frame is the one kept
        Bitmap last = BitmapFactory.decodeFile(new File(folder, "last_frame").getPath());
        int pixel = last.getPixel(32, 24);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }
}
