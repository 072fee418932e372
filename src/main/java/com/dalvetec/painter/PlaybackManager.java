/*
 * Turns painting playback into video files. Numbered jpg frames in the temp project's playback
 * folder are encoded by ffmpeg, through VideoKit, into queued mp4 segments, and the newest frame
 * is set aside as last_frame. createPlayback joins the segments and a five-second clip of that
 * last frame into playback.mp4, and may speed it up with setpts. getVideoList returns the queued
 * segments in numeric order, and PlaybackSegment wraps one file with its metadata, thumbnail and
 * frame access. init loads enabled and style from the default shared preferences, and setStyle
 * pushes the style into PainterLib and PainterGraphicsRenderer.
 */
package com.dalvetec.painter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.utils.Debugger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import processing.ffmpeg.videokit.VideoKit;

public class PlaybackManager {

    public static boolean needsFrame = false;
    public static boolean record = false;

    /**
     * Set by init from PREF_PLAYBACK_ENABLED, which is false when the preference is missing.
     */
    public static boolean enabled = false;
    public final static String PREF_PLAYBACK_ENABLED = "PREF_PLAYBACK_ENABLED";

    /**
     * Set by setStyle, which also applies the navigation flag and playback rate that go with the
     * style.
     */
    public static int style;
    public final static String PREF_PLAYBACK_STYLE = "PREF_PLAYBACK_STYLE";
    public final static int STYLE_TIMELAPSE = 0;
    public final static int STYLE_WORKFLOW = 1;

    public final static String PREF_PLAYBACK_SAMPLE_RATE = "PREF_PLAYBACK_SAMPLE_RATE";
    public final static String PREF_PLAYBACK_SHOW_USER_NAVIGATION = "PREF_PLAYBACK_SHOW_USER_NAVIGATION";

    /**
     * Concat list for ffmpeg; createPlayback writes it into the playback folder and deletes it
     * after the join.
     */
    private final static String FILE_LIST = "fileList.txt";
    private final static String VIDEO_EXTENSION = "mp4";
    /**
     * Name with no extension given to the newest jpg, so it survives frame cleanup; createPlayback
     * encodes it to last_frame.mp4, and getVideoList skips any name starting with it.
     */
    private final static String LAST_FRAME = "last_frame";
    /**
     * Prefix of segment names; the getVideoList comparator strips it before reading the number.
     */
    private final static String QUEUED_NAME = "queued";

    private static final String FOLDER = "playback";

    public static void init(Activity activity){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        enabled = settings.getBoolean(PREF_PLAYBACK_ENABLED, false);
        setStyle(settings.getInt(PREF_PLAYBACK_STYLE, PlaybackManager.STYLE_TIMELAPSE));


    }

    /**
     * Encodes the numbered jpg frames in the playback folder into a new queued mp4. If the encode
     * succeeds, the newest frame is kept as last_frame, and the other frames are deleted.
     */
    public static void createPlaybackSegments(){
        String myPlaybackPath = FileManager.getFilePath(FileManager.getTempProjectPath(), FOLDER);
        String pathToMP4File = getPlaybackFolder();
        String[] fileNames = FileManager.getFiles(getPlaybackFolder(), false);
        List<String> frames = new ArrayList<String>();
        for(int i = 0; i < fileNames.length; i++){
            String s = fileNames[i];
            if(s.endsWith("jpg")){
                frames.add(s);
            }
        }
        // A plain string sort is enough because frames match the %04d pattern, so 0009.jpg sorts
        // before 0010.jpg and the newest frame ends up last.
        Collections.sort(frames);
        VideoKit vk = new VideoKit();
        // Needs at least two frames; a lone jpg is left in the folder untouched.
        if(frames.size() > 1) {
            String framesName = FileManager.getNewFileName(pathToMP4File, QUEUED_NAME, ".mp4");
            int playbackFramerate = PainterLib.getPlaybackFramerate();
            String destinationPath = myPlaybackPath + File.separator + framesName;
            // The image2 demuxer reads consecutively numbered files from this pattern, so a gap in
            // the numbering ends the input sequence.
            String pathSource = myPlaybackPath + File.separator + "%04d.jpg";
            String playbackFramerateString = "" + playbackFramerate;
            // -r before -i sets the input rate and -r after it the output rate; with both equal,
            // each jpg becomes one video frame, so 30 frames at 10 fps give 3 seconds.
            int res = vk.process(new String[]{"ffmpeg", "-r", playbackFramerateString,"-f", "image2", "-i", pathSource, "-c:v", "mpeg4", "-r", playbackFramerateString, destinationPath});

            // VideoKit returns 0 on success; on any other result every jpg stays on disk.
            if(res == 0) {
                //pop off the last frame so that it displays at the end of the workflow video
                String mostRecentFrame = frames.remove(frames.size()-1);
                FileManager.rename(pathToMP4File, mostRecentFrame, LAST_FRAME);
                // Only the frames that went into the encode, minus the newest one, are deleted.
                for(String frame : frames){
                    FileManager.delete(pathToMP4File, frame);
                }
            }

        }
    }

    /**
     * Segments flagged ignore are dropped. When rotation is not -1, the joined video is sped up by
     * rotation divided by the number of kept segments.
     */
    public static void createPlayback(List<PlaybackSegment> segmentsList, int rotation){
        String pathToMP4File = getPlaybackFolder();
        VideoKit vk = new VideoKit();
        List<PlaybackSegment> segments = new ArrayList<PlaybackSegment>();
        for(PlaybackSegment ps : segmentsList) {
            if(!ps.ignore) {
                segments.add(ps);
            }
        }
        if(segments.size() > 0) {
            // Uses the count before last_frame.mp4 is added; for example, rotation 3 over 6
            // segments gives 0.5, and rotation at or above the count gives a ratio of 1 or more,
            // so the speed stays the same.
            float rotationRatio = (float) rotation / (float) segments.size();
            // -1 forces a ratio of 1, which skips the speed pass.
            if(rotation == -1){
                rotationRatio = 1;
            }
            if(FileManager.fileExists(pathToMP4File, LAST_FRAME)){
                //Process final frame
                String myPlaybackPath = FileManager.getFilePath(FileManager.getTempProjectPath(), FOLDER);
                int playbackFramerate = PainterLib.getPlaybackFramerate();
                String playbackFramerateString = "" + playbackFramerate;
                String sourcePath = myPlaybackPath + File.separator + LAST_FRAME;
                String destinationPath = sourcePath + ".mp4";
                // -loop 1 repeats the single image and -t 5 limits it to five seconds; -y lets it
                // overwrite an earlier last_frame.mp4.
                String[] cmds = new String[]{"ffmpeg", "-y",
                        "-loop", "1",
                        "-r", playbackFramerateString,
                        "-vb", "20M",
                        "-i", sourcePath,
                        "-c:v", "mpeg4",
                        "-t", "5", // 5 seconds
                        "-vb", "20M",
                        "-r", playbackFramerateString,
                        destinationPath};
                int res = vk.process(cmds);
                if(res == 0) {
                    // Appended after the kept segments, so the still frame plays at the very end
                    // of the joined video.
                    segments.add(new PlaybackSegment(LAST_FRAME + "." + VIDEO_EXTENSION));
                }
            }
            boolean playbackExists = FileManager.fileExists(pathToMP4File, "playback.mp4");
            String fullDestinationPath = FileManager.getFilePath(pathToMP4File, "playback.mp4");
            // segments holds at least one entry here, so get(0) is in range; a single segment with
            // no existing playback.mp4 is copied as is, with no ffmpeg run.
            if(segments.size() <= 1 && !playbackExists){
                try {
                    FileManager.copy(pathToMP4File, segments.get(0).fileName, "playback.mp4");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                //write list of video files to file
                String fileListPath = FileManager.getFilePath(pathToMP4File, FILE_LIST);
                // Each segment becomes a line such as file 'queued_3.mp4'; the concat demuxer
                // resolves these names relative to the list file's folder.
                try {
                    File file = new File(fileListPath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    String newLine = System.getProperty("line.separator");
                    // Opening FileWriter without append truncates the file, so entries from an
                    // earlier run do not remain.
                    FileWriter fileWritter = new FileWriter(file);
                    for (int i = 0; i < segments.size(); i++) {
                        String segmentFileName = segments.get(i).fileName;
                        fileWritter.append("file '" + segmentFileName + "'");
                        if (i < segments.size() - 1) {
                            fileWritter.append(newLine);
                        }
                    }
                    fileWritter.flush();
                    fileWritter.close();
                }catch(IOException e){
                    e.printStackTrace();
                }

                String list = "";
                List<String> cmds = new ArrayList<String>();
                cmds.add("ffmpeg");
                cmds.add("-y");
                cmds.add("-f");
                cmds.add("concat");
                cmds.add("-i");
                cmds.add(fileListPath);
                cmds.add("-c");
                // Stream copy joins without re-encoding, which needs matching codec settings; the
                // segments made in this class are all mpeg4.
                cmds.add("copy");
                cmds.add(fullDestinationPath);
                segments.add(new PlaybackSegment(FILE_LIST));
                String[] _cmds = new String[cmds.size()];
                for (int i = 0; i < _cmds.length; i++) {
                    _cmds[i] = cmds.get(i);
                    list += (_cmds[i] + " ");
                }
                int res = vk.process(_cmds);
                // The list is deleted whatever ffmpeg returned.
                FileManager.delete(pathToMP4File, FILE_LIST);

                // adjust video speed based off of rotation
                if(rotationRatio < 1){
                    // ffmpeg cannot write to its own input file, so the sped-up result goes to
                    // temp.mp4 and then replaces playback.mp4.
                    String origPath = FileManager.getFilePath(pathToMP4File, "temp.mp4");

                    res = vk.process(new String[]{"ffmpeg",
                            "-i", fullDestinationPath,
                            "-vb", "20M",
                            "-filter:v", "setpts=" + rotationRatio + "*PTS",
                            origPath});
                    FileManager.delete(pathToMP4File, "playback.mp4");
                    FileManager.rename(pathToMP4File, "temp.mp4", "playback.mp4");
                    Debugger.print("ffmpeg result = " + res);
                }
            }
        }
    }

    public static List<String> getVideoList(){
        String pathToMP4File = getPlaybackFolder();
        String[] fileNames = FileManager.getFiles(pathToMP4File, false);
        List<String> videos = new ArrayList<String>();
        for(int i = 0; i < fileNames.length; i++){
            String s = fileNames[i];
            // Keeps segment videos only, leaving out the joined playback.mp4 and the last_frame
            // clip.
            if(s.endsWith(VIDEO_EXTENSION) && s.compareTo("playback.mp4") != 0 && !s.startsWith(LAST_FRAME)){
                videos.add(s);
            }
        }
        if(!videos.isEmpty()) {
            if(videos.size() > 1) {
                // Sorts by the number left after stripping the queued prefix, underscores and
                // .mp4, so queued_10.mp4 comes after queued_9.mp4; a name that is empty or not
                // numeric after stripping counts as 0 and sorts first.
                Collections.sort(videos, new Comparator<String>() {
                    @Override
                    public int compare(String f1, String f2) {
                        f1 = f1.replace(QUEUED_NAME, "");
                        f2 = f2.replace(QUEUED_NAME, "");
                        f1 = f1.replace("_", "");
                        f2 = f2.replace("_", "");
                        f1 = f1.replace(".mp4", "");
                        f2 = f2.replace(".mp4", "");
                        int n1 = 0, n2 = 0;
                        if(f1.length() > 0){
                            try {
                                n1 = Integer.parseInt(f1);
                            } catch (Exception e) {}
                        }
                        if(f2.length() > 0) {
                            try {
                                n2 = Integer.parseInt(f2);
                            } catch (Exception e){}
                        }
                        return n1 - n2;
                    }
                });
            }
        }
        return videos;
    }

    public static String getPlaybackFolder() {
        // All file operations in this class resolve to this folder under the temp project.
        return FileManager.getTempProjectPath() + File.separator + FOLDER;
    }

    public static void setStyle(int style){
        PlaybackManager.style = style;
        // Timelapse hides user navigation at rate 5, and workflow shows it at rate 2; any other
        // value changes style only.
        switch(style){
            case STYLE_TIMELAPSE:
                PainterLib.setPlaybackShowUserNavigation(false);
                PainterGraphicsRenderer.playbackRate = 5;
                break;

            case STYLE_WORKFLOW:
                PainterLib.setPlaybackShowUserNavigation(true);
                PainterGraphicsRenderer.playbackRate = 2;
                break;
        }
    }

    /**
     * Wraps one file in the playback folder; the constructor opens it with MediaMetadataRetriever
     * and reads its metadata right away.
     */
    public static class PlaybackSegment{
        public String fileName;
        public String filePath;
        public Bitmap thumb;

        public String bitrate;
        /**
         * Defaults to "0" so a corrupted segment still reports a duration; the other metadata
         * fields stay null for such a segment, and extractMetadata also returns null for a key the
         * file lacks.
         */
        public String duration = "0";
        public String hasAudio;
        public String hasVideo;
        public String mimeType;
        public String numTracks;
        public String height;
        public String rotation;
        public String width;
        public String framerate;
        public boolean corrupted;
        public boolean ignore;

        /**
         * Kept open for the segment's lifetime so loadThumb and getFrame can reuse it.
         */
        private MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        public PlaybackSegment(String fileName){
            this.fileName = fileName;
            this.filePath = FileManager.getFilePath(PlaybackManager.getPlaybackFolder(), fileName);
            try {
                // Any exception marks the segment corrupted, and populateInfo and loadThumb then
                // return without touching the retriever.
                retriever.setDataSource(filePath);
            } catch(java.lang.Exception e){
                corrupted = true;
            }
            populateInfo();
        }

        //TODO make this thing load asynchronously...?
        private void populateInfo(){
            if(corrupted){
                return;
            }
            bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            numTracks = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            framerate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            Debugger.print("playback - file name: " + fileName);
            Debugger.print("playback - bitrate: " + bitrate);
            Debugger.print("playback - duration: " + duration);
            Debugger.print("playback - hasVideo: " + hasVideo);
            Debugger.print("playback - mimetype: " + mimeType);
            Debugger.print("playback - numTracks: " + numTracks);
            Debugger.print("playback - width: " + width);
            Debugger.print("playback - height: " + height);
            Debugger.print("playback - framerate: " + framerate);


        }

        public void loadThumb(){
            if(corrupted){
                return;
            }
            // getFrameAtTime takes microseconds, so 0 asks for a frame at the start of the clip.
            thumb = retriever.getFrameAtTime(0L);
            if(thumb != null) {
                float maxSize = 128;
                //noinspection SuspiciousNameCombination
                float ratio = maxSize / Math.max(thumb.getWidth(), thumb.getHeight());
                if (ratio < 1) {
                    int newWidth = (int) (thumb.getWidth() * ratio);
                    int newHeight = (int) (thumb.getHeight() * ratio);
                    thumb = Bitmap.createScaledBitmap(thumb, newWidth, newHeight, true);
                }
            }
        }

        public Bitmap getFrame(long ms){
            return retriever.getFrameAtTime(ms);
        }

    }
}
