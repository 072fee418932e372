/*
 * Tests the playback pipeline under Robolectric with real bitmaps. JPEG frames in the playback
 * folder are packed by PlaybackManager.createPlaybackSegments into MP4 segments, which
 * ActivityPlayback lists, plays, skips and exports. Frames come either from record, which writes
 * them directly, or from paint, which taps a running ActivityMain canvas. length asks the external
 * ffprobe tool for real durations, so ffprobe must be on the PATH. setUp must run before every
 * test because FileProvider, FileManager, Strings and Main.res hold static state that would
 * otherwise point at an earlier test's folders.
 */
package com.dalvetec.painter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityExport;
import com.dalvetec.painter.activities.ActivityMain;
import com.dalvetec.painter.activities.ActivityPlayback;
import com.dalvetec.painter.activities.ActivitySettingsTest;
import com.dalvetec.painter.activities.MainScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Native graphics mode makes Bitmap.compress and BitmapFactory.decodeFile work on real pixels,
 * which the blue-pixel check on last_frame depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots from the first use; each test has new folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is read by reflection; if the library renamed
        // it, getDeclaredField would throw and every test would fail here in setUp.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FileManager must be initialised before any call to getPlaybackFolder or getExportPath.
        FileManager.init(activity, "Painter");
        Strings.init(activity);
        Main.res = activity.getResources();
    }

    /** Saves frames 0001.jpg.. into the playback folder as the renderer does; the last one blue. */
    static void record(int count) throws Exception {
        // Frames are numbered from 1 and zero-padded to four digits, so i = 7 gives 0007.jpg.
        for (int i = 1; i <= count; i++) {
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Only the last frame is blue, so a test can tell which frame was kept as last_frame.
            frame.eraseColor(i == count ? Color.BLUE : Color.RED);
            FileOutputStream out = FileManager.getFileOutputStream(PlaybackManager.getPlaybackFolder(), String.format(Locale.US, "%04d.jpg", i));
            // Quality 100 keeps the colours close enough for the channel thresholds used in the
            // assertions.
            frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        }
    }

    /** The video's length in seconds, as ffprobe reads it. */
    static double length(File video) throws Exception {
        // The options nw=1:nk=1 make ffprobe print only the bare duration value, with no key and
        // no section wrapper.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", video.getPath()).start();
        InputStream in = p.getInputStream();
        String out = new String(in.readAllBytes()).trim();
        // A nonzero exit code means ffprobe could not read the file, so the test fails before
        // parsing.
        assertEquals(0, p.waitFor());
        // The output is in seconds, so 31 frames at 30 fps read as about 1.033.
        return Double.parseDouble(out);
    }

    @Test
    public void recordedFramesBecomeAQueuedSegment() throws Exception {
        // The preference is committed before init because init is where PlaybackManager.enabled is
        // read from it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PlaybackManager.PREF_PLAYBACK_ENABLED, true).commit();
        PlaybackManager.init(activity);
        assertTrue(PlaybackManager.enabled);
        int framerate = PainterLib.getPlaybackFramerate();
        // the renderer packs the frames once there are more than a second's worth
        record(framerate + 1);

        // Packing consumes the numbered JPEGs. Only the newest frame is kept, as last_frame.
        PlaybackManager.createPlaybackSegments();

        File folder = new File(PlaybackManager.getPlaybackFolder());
        String[] left = folder.list();
        Arrays.sort(left);
        // The listing is sorted so that the comparison does not depend on the file system's order.
        assertArrayEquals(new String[]{"last_frame", "queued.mp4"}, left);
        // With a framerate of 30, 31 frames give 31/30 ≈ 1.033 s. This is checked within 0.05 s.
        assertEquals((framerate + 1) / (double) framerate, length(new File(folder, "queued.mp4")), 0.05);
        // the newest frame is the one kept
        Bitmap last = BitmapFactory.decodeFile(new File(folder, "last_frame").getPath());
        int pixel = last.getPixel(32, 24);
        // The thresholds allow for JPEG colour drift while still telling the blue last frame apart
        // from the red ones.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }

    @Test
    public void framesAreKeptWhenTheEncodeFails() throws Exception {
        // frames from 0006 on: ffmpeg finds no first frame, so the encode fails
        record(40);
        // Deleting 0001 to 0005 leaves 0006 to 0040 in the folder.
        for (int i = 1; i <= 5; i++) new File(PlaybackManager.getPlaybackFolder(), String.format(Locale.US, "%04d.jpg", i)).delete();
        PlaybackManager.createPlaybackSegments();
        // 40 recorded minus the 5 deleted gives 35, so a failed encode removed no frames.
        assertEquals(35, frames());
    }

    @Test
    public void skippedSegmentIsLeftOutOfTheExport() throws Exception {
        // Each batch has 31 frames. Later arithmetic (31 / 30.0) takes the framerate to be 30.
        record(31);
        PlaybackManager.createPlaybackSegments();
        record(31);
        PlaybackManager.createPlaybackSegments();
        List<String> videos = PlaybackManager.getVideoList();
        assertEquals(2, videos.size());
        // the device's retriever reads each segment's length
        for (String video : videos) {
            File file = new File(PlaybackManager.getPlaybackFolder(), video);
            // The retriever wants milliseconds as text, so 1.033 s becomes "1033". The shadow only
            // knows metadata added to it this way.
            ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + Math.round(length(file) * 1000));
        }
        // AsyncTasks run inline on the calling thread, so an export has finished when performClick
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The export file name is built from this project name: playback_Sketch.mp4.
        Main.projectName = "Sketch";

        ActivityPlayback playback = Robolectric.buildActivity(ActivityPlayback.class).setup().visible().get();
        // Idling the main looper runs the posted work that fills the thumbnail strip.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = playback.findViewById(R.id.recycler_view);
        assertEquals(2, strip.getAdapter().getItemCount());
        // a tapped thumbnail plays its own clip; pause holds it and play goes on with it
        ShadowVideoView video = shadowOf((VideoView) playback.findViewById(R.id.video_view));
        // Clicking the second thumbnail's overlay button selects that clip for playback.
        strip.getChildAt(1).findViewById(R.id.ref_over_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.getVideoPath().endsWith(videos.get(1)));
        // The shadow VideoView never prepares by itself, so the prepared callback is fired by hand
        // before pausing.
        video.getOnPreparedListener().onPrepared(null);
        ViewGroup titleBar = playback.findViewById(R.id.title_bar_content);
        // The first title bar child toggles between pause and play, so two clicks go PAUSE then
        // START.
        titleBar.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        titleBar.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // A long click on the first thumbnail marks it as skipped, which is shown by its lock
        // stripes becoming visible.
        strip.getChildAt(0).findViewById(R.id.ref_over_button).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, strip.getChildAt(0).findViewById(R.id.ref_lock_stripes).getVisibility());

        // The second title bar child opens the length popup. Its first option is 15 s.
        titleBar.getChildAt(1).performClick();
        ViewGroup options = shadowOf(playback.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.container);
        options.getChildAt(0).performClick();   // 15s
        shadowOf(Looper.getMainLooper()).idle();

        // one segment and the last frame held for 5 seconds
        File exported = new File(FileManager.getExportPath(), "playback_Sketch.mp4");
        // Only the second segment is kept, at 31/30 ≈ 1.033 s, plus the 5 s hold, for about 6.03
        // s. A 15 s target does not stretch a shorter export.
        assertEquals(31 / 30.0 + 5, length(exported), 0.1);
        Dialog saved = ShadowDialog.getLatestDialog();
        saved.findViewById(R.id.positive_button).performClick();
        Intent share = shadowOf(playback).getNextStartedActivity();
        assertEquals("video/*", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // The neutral button opens ActivityExport.
        saved.findViewById(R.id.neutral_button).performClick();
        Intent next = shadowOf(playback).getNextStartedActivity();
        assertEquals(ActivityExport.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void shorterLengthSpeedsUpAndALaterExportReplacesIt() throws Exception {
        List<PlaybackManager.PlaybackSegment> segments = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            record(31);
            PlaybackManager.createPlaybackSegments();
        }
        for (String video : PlaybackManager.getVideoList()) {
            segments.add(new PlaybackManager.PlaybackSegment(video));
        }
        File playback = new File(PlaybackManager.getPlaybackFolder(), "playback.mp4");
        // Two 31-frame segments plus the 5 s hold: 2 × 1.033 + 5 ≈ 7.07 s.
        double full = 2 * 31 / 30.0 + 5;

        // 1 second over 2 segments: twice as fast
        PlaybackManager.createPlayback(segments, 1);
        // A 1 s target plays the two segments twice as fast, so the length is about 3.53 s.
        assertEquals(full / 2, length(playback), 0.1);
        // -1 asks for the original speed. The same playback.mp4 is overwritten and returns to the
        // full length.
        PlaybackManager.createPlayback(segments, -1);
        assertEquals(full, length(playback), 0.1);
    }

    /** Finger dots on the running canvas. */
    private static void paint(ActivityMain main, int dots) {
        // The canvas is taken to be the first child of the inking container.
        View canvas = ((ViewGroup) main.findViewById(R.id.inking_container)).getChildAt(0);
        // Each dot is one pixel to the right of the previous one, so every tap lands on a distinct
        // point and yields a frame.
        for (int i = 0; i < dots; i++) MainScreen.tapAt(canvas, 100 + i, 100);
    }

    private static int frames() {
        // Only names ending in jpg are counted, so last_frame and the .mp4 segments are left out.
        return new File(PlaybackManager.getPlaybackFolder()).list((dir, name) -> name.endsWith("jpg")).length;
    }

    @Test
    public void strokesRecordedOnceSettingsTurnsItOnArePlayedBackAndExported() throws Exception {
        ActivityMain main = MainScreen.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The preference starts off in this test, so clicking the checkbox in settings turns
        // recording on.
        ActivitySettingsTest.change(main, settings -> settings.findViewById(R.id.playback_check).performClick());
        // a frame a dot; more than a second's worth become a segment
        paint(main, PainterLib.getPlaybackFramerate() + 2);
        List<String> videos = PlaybackManager.getVideoList();
        // Framerate + 2 dots exceed one second's worth of frames, so exactly one segment is
        // packed.
        assertEquals(1, videos.size());
        File segment = new File(PlaybackManager.getPlaybackFolder(), videos.get(0));
        // The segment's real length is registered so that ActivityPlayback can read its duration.
        ShadowMediaMetadataRetriever.addMetadata(segment.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + Math.round(length(segment) * 1000));

        ActivityPlayback playback = Robolectric.buildActivity(ActivityPlayback.class).setup().visible().get();
        // The single recorded segment is the only thumbnail shown.
        assertEquals(1, ((RecyclerView) playback.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        ((ViewGroup) playback.findViewById(R.id.title_bar_content)).getChildAt(1).performClick();
        ViewGroup options = shadowOf(playback.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.container);
        options.getChildAt(3).performClick();   // original
        shadowOf(Looper.getMainLooper()).idle();
        // the segment and the last frame held for 5 seconds
        File exported = new File(FileManager.getExportPath()).listFiles((dir, name) -> name.startsWith("playback_"))[0];
        // At original length the export equals the segment plus the 5 s hold on the last frame.
        assertEquals(length(segment) + 5, length(exported), 0.1);
    }

    @Test
    public void nothingIsRecordedOnceSettingsTurnsItOff() {
        // Recording is enabled first, so the settings click turns it off.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PlaybackManager.PREF_PLAYBACK_ENABLED, true).commit();
        ActivityMain main = MainScreen.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivitySettingsTest.change(main, settings -> settings.findViewById(R.id.playback_check).performClick());
        // This is the baseline count taken before painting. An equal count afterwards means no
        // taps were recorded.
        int recorded = frames();
        paint(main, 5);
        assertEquals(recorded, frames());
    }
}
