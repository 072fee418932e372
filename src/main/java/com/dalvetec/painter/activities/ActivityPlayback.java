/*
 * Plays a project's recorded video segments one after another in a VideoView and lets the user
 * export them as a single clip. onCreate fills one shared list with only the segments that are not
 * corrupted and have a positive duration. The thumbnail adapter, the background thumbnail loader
 * and the export task all read that same list. currentSegment is the single index shared by
 * thumbnail taps, the play/pause button and the completion listener. Each of these loads a new
 * path, and the prepared listener starts it, while the paused flag kept by updatePlayPause stops
 * the completion listener from advancing.
 */
package com.dalvetec.painter.activities;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityExport;
import com.dalvetec.infinitestudio.activities.ActivityMaster;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.painter.PlaybackManager;
import com.dalvetec.painter.R;
import com.dalvetec.painter.ShareManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityPlayback extends ActivityMaster {

    /**
     * Binds one thumbnail per segment in a horizontal strip; its list is the activity's segments
     * list, so toggling ignore here changes the same objects that the completion listener and the
     * export task receive.
     */
    private class ThumbAdapter extends RecyclerView.Adapter<ViewHolder> {

        private List<PlaybackManager.PlaybackSegment> segments;

        public ThumbAdapter(List<PlaybackManager.PlaybackSegment> segments) {
            this.segments = segments;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.thumb_playback, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            View view = holder.getView();

            final PlaybackManager.PlaybackSegment segment = segments.get(position);

            View selectedBorder = view.findViewById(R.id.selected_border);
            View lock = view.findViewById(R.id.ref_lock_stripes);
            final ImageView image = ((ImageView) view.findViewById(R.id.ref_image));

            View overButton = view.findViewById(R.id.ref_over_button);

            //loads the view
            image.setImageBitmap(segment.thumb);

            UIManager.setPressAction(overButton);

            //when the view is clicked
            overButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap selects the tapped index, then the loop moves forward to the first
                    // segment at or after it that is not ignored. Example: with segments 0 to 3
                    // and segment 2 ignored, tapping 2 selects 3. If every later segment is
                    // ignored, the tapped index stays selected and still plays. Nothing happens
                    // when the tapped index is already selected.
                    int previousSegment = currentSegment;
                    currentSegment = position;

                    if(currentSegment != previousSegment) {

                        for(int i=currentSegment;i<segments.size();i++) {
                            PlaybackManager.PlaybackSegment playbackSegment = segments.get(i);
                            if(!playbackSegment.ignore) {
                                currentSegment = i;
                                break;
                            }
                        }

                        // A non-null segment switches to play state and redraws the old and new
                        // borders. It then swaps the path on the view's queue, so the prepared
                        // listener starts the new clip.
                        PlaybackManager.PlaybackSegment nextSegment = currentSegment >= 0 && currentSegment < segments.size() ? segments.get(currentSegment) : null;

                        if(nextSegment != null) {
                            updatePlayPause(true);
                            adapter.notifyItemChanged(previousSegment);
                            adapter.notifyItemChanged(currentSegment);
                            final String nextPath = nextSegment.filePath;
                            videoView.post(new Runnable() {
                                @Override
                                public void run() {
                                    videoView.stopPlayback();
                                    videoView.setVideoPath(nextPath);
                                }
                            });
                        }
                    }
                }
            });

            // A long press toggles ignore, and the rebind below dims the thumbnail and shows the
            // lock stripes. Forward searches from taps, the play button and the completion
            // listener skip ignored segments.
            overButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    segment.ignore = !segment.ignore;
                    adapter.notifyItemChanged(position);
                    return true;
                }
            });

            if(segment.ignore) {
                lock.setVisibility(View.VISIBLE);
                image.setAlpha(0.25f);
            } else {
                lock.setVisibility(View.GONE);
                image.setAlpha(1f);
            }

            //highlight the currently selected segment
            if(currentSegment == position) {
                selectedBorder.setBackgroundColor(Main.res.getColor(R.color.highlight));
            } else {
                selectedBorder.setBackgroundColor(Color.DKGRAY);
            }

        }

        @Override
        public int getItemCount() {
            return segments.size();
        }
    }

    /**
     * Holds the inflated thumbnail row; onBindViewHolder finds its child views again through
     * getView on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View view;
        public ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            imageView = (ImageView) view.findViewById(R.id.preview);
        }

        public View getView() {
            return view;
        }
    }

    /**
     * Index into segments of the clip currently loaded; onCreate loads segment 0 first, matching
     * this starting value.
     */
    int currentSegment = 0;
    /**
     * Filled only in onCreate and never replaced; the adapter and both tasks hold this same list
     * object.
     */
    List<PlaybackManager.PlaybackSegment> segments = new ArrayList<>();
    ThumbAdapter adapter = new ThumbAdapter(segments);

    /**
     * True while the button shows the play icon; only updatePlayPause sets it, and the completion
     * listener reads it before advancing.
     */
    boolean paused = false;

    /**
     * Set while the pause button holds a clip part way through, so play goes on from there.
     */
    boolean clipPaused = false;

    @Override
    protected String getTitleText() {
        return Strings.get(R.string.playback);
    }

    VideoView videoView;
    RecyclerView recyclerView;
    ImageView playPause;

    /**
     * Export progress indicator, shown by CreatePlaybackTask while the clip is built and hidden
     * when it finishes.
     */
    private static View progress;

    @Override
    protected int getMainContent() {
        return R.layout.activity_playback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progress = findViewById(R.id.progress);

        List<String> files = PlaybackManager.getVideoList();

        for(String filePath : files) {
            PlaybackManager.PlaybackSegment segment = new PlaybackManager.PlaybackSegment(filePath);
            // Segments that report corruption or a duration of zero or less never enter the list,
            // so the strip and playback only see the rest.
            if(!segment.corrupted && Integer.valueOf(segment.duration) > 0) {
                segments.add(segment);
            }
        }

        int color = ColorUtils.getTransparentColor(ThemeManager.getBackgroundColor(), 200);

        ImageView share = new ImageView(this);
        UIManager.setPressAction(share);
        share.setImageResource(R.drawable.export);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export first stops auto-advance: updatePlayPause(false) sets paused and the play
                // icon, though the video itself keeps playing to the end of its clip.
                updatePlayPause(false);

                List<MenuOption> options = new ArrayList<>();
                final CustomDialog d = new CustomDialog(ActivityPlayback.this);
                // Each option runs CreatePlaybackTask with a length in seconds that is passed on
                // to PlaybackManager.createPlayback; the original option passes -1 instead.
                options.add(new MenuOption("15s", 0) {
                    @Override
                    public void onClicked() {
                        new CreatePlaybackTask(segments, 15, progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        d.dismiss();
                    }
                });
                options.add(new MenuOption("30s", 0) {
                    @Override
                    public void onClicked() {
                        new CreatePlaybackTask(segments, 30, progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        d.dismiss();
                    }
                });
                options.add(new MenuOption("60s", 0) {
                    @Override
                    public void onClicked() {
                        new CreatePlaybackTask(segments, 60, progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        d.dismiss();
                    }
                });
                options.add(new MenuOption(Strings.get(R.string.original), 0) {
                    @Override
                    public void onClicked() {
                        new CreatePlaybackTask(segments, -1, progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        d.dismiss();
                    }
                });
                d.showDropDown(ActivityPlayback.this, share, options);
            }
        });
        share.setColorFilter(ThemeManager.getTopBarIconColor());

        playPause = new ImageView(this);
        UIManager.setPressAction(playPause);
        playPause.setImageResource(R.drawable.pause);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A clip held by the pause button goes on from where it stopped. Otherwise
                // stopping and then resuming reopens the current video path, so a clip that
                // already finished plays from its start. The posting keeps this on the view's
                // message queue.
                if(!videoView.isPlaying() && clipPaused) {
                    clipPaused = false;
                    videoView.start();
                    updatePlayPause(true);
                } else if(!videoView.isPlaying()) {

                    // With no clip held, search forward from currentSegment for a segment that is
                    // not ignored, the same way a thumbnail tap does.
                    for(int i=currentSegment;i<segments.size();i++) {
                        PlaybackManager.PlaybackSegment playbackSegment = segments.get(i);
                        if(!playbackSegment.ignore) {
                            currentSegment = i;
                            break;
                        }
                    }

                    PlaybackManager.PlaybackSegment nextSegment = currentSegment >= 0 && currentSegment < segments.size() ? segments.get(currentSegment) : null;

                    if(nextSegment != null) {
                        videoView.post(new Runnable() {
                            @Override
                            public void run() {
                                videoView.stopPlayback();
                                videoView.resume();
                            }
                        });
                        updatePlayPause(true);
                    }
                } else {
                    // While playing, the button pauses in place and sets clipPaused, so the next
                    // press takes the first branch and resumes from there.
                    videoView.pause();
                    clipPaused = true;
                    updatePlayPause(false);
                }
            }
        });
        playPause.setColorFilter(ThemeManager.getTopBarIconColor());

        // Both title-bar buttons share one square size and replace everything the title bar held
        // before.
        int buttonSize = (int) getResources().getDimension(R.dimen.button_size);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);

        ViewGroup titleBarContent = (ViewGroup) findViewById(R.id.title_bar_content);
        titleBarContent.removeAllViews();
        titleBarContent.addView(playPause, params);
        titleBarContent.addView(share, params);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setBackgroundColor(color);
        LinearLayoutManager llm = new LinearLayoutManager(ActivityPlayback.this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);

        recyclerView.setAdapter(adapter);

        //scroll the thumbnail strip with the mouse wheel
        recyclerView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent event) {
                // Only mouse events with action 8, MotionEvent.ACTION_SCROLL, scroll the strip.
                // The horizontal axis value is multiplied by 32, so a value of 1.5 scrolls 48
                // pixels. Returning true consumes every generic motion event, including ones from
                // other tools.
                int toolType = event.getToolType(0);
                if(toolType == MotionEvent.TOOL_TYPE_MOUSE) {
                    if(event.getAction() == 8) {
                        float delta = (event.getAxisValue(MotionEvent.AXIS_HSCROLL) * 32f);
                        recyclerView.scrollBy((int) delta, 0);
                    }
                }
                return true;
            }
        });

        videoView = (VideoView) findViewById(R.id.video_view);

        // Every setVideoPath in this activity ends in onPrepared, which starts playback, so
        // loading a path is enough to play it.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });

        // With no segments, no path is loaded and no completion listener is set.
        if(!segments.isEmpty()) {
            videoView.stopPlayback();
            videoView.setVideoPath(segments.get(0).filePath);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // After a clip ends, unless paused, advance to the next later segment that is
                    // not ignored. If none follows and the current one is the last, wrap to 0
                    // without checking ignore; for example, with 3 segments, index 2 finishing
                    // restarts at 0. If all later segments are ignored and the current one is not
                    // last, the index stays and playback stops.
                    if(!paused) {
                        int previousSegment = currentSegment;
                        for(int i=currentSegment+1;i<segments.size();i++) {
                            PlaybackManager.PlaybackSegment playbackSegment = segments.get(i);
                            if(!playbackSegment.ignore) {
                                currentSegment = i;
                                break;
                            }
                        }
                        if(currentSegment == previousSegment && currentSegment == segments.size() - 1) {
                            currentSegment = 0;
                        }

                        if(currentSegment != previousSegment) {
                            adapter.notifyItemChanged(previousSegment);
                            adapter.notifyItemChanged(currentSegment);
                            videoView.post(new Runnable() {
                                @Override
                                public void run() {
                                    videoView.stopPlayback();
                                    videoView.setVideoPath(segments.get(currentSegment).filePath);
                                }
                            });
                            // Scrolls the strip so the newly selected thumbnail is in view.
                            llm.scrollToPosition(currentSegment);
                        }
                    }
                }
            });
        }

        // Thumbnails load after the strip is set up, and each row redraws as soon as its own
        // thumbnail is ready.
        new ProcessVideosTask(segments).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads each segment's thumbnail on a pool thread in list order. After each one it posts a
     * redraw of that row to the RecyclerView, so thumbnails appear one by one.
     */
    private class ProcessVideosTask extends AsyncTask<int[], Void, Void> {

        List<PlaybackManager.PlaybackSegment> segments;

        ProcessVideosTask(List<PlaybackManager.PlaybackSegment> segments) {
            this.segments = segments;
        }

        @Override
        protected Void doInBackground(int[]... integers) {
            for(int i=0;i<segments.size();i++) {
                PlaybackManager.PlaybackSegment segment = segments.get(i);
                segment.loadThumb();

                final int index = i;
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemChanged(index);
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Builds one export clip off the main thread with the progress view shown, then copies the
     * result into the export folder under an unused name.
     */
    private class CreatePlaybackTask extends AsyncTask<Void, Void, Void> {

        List<PlaybackManager.PlaybackSegment> segments;
        int duration;
        View progress;

        CreatePlaybackTask(List<PlaybackManager.PlaybackSegment> segments, int duration, View progress) {
            this.segments = segments;
            this.duration = duration;
            this.progress = progress;
        }

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Receives the shared segments list and the chosen seconds, or -1 for the original
            // option; onPostExecute then copies playback/playback.mp4 from the temp project path.
            PlaybackManager.createPlayback(segments, duration);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progress.setVisibility(View.GONE);
            final String name = getNewPlaybackName(".mp4", true).toString();

            // If the copy or gallery update throws an IOException, the trace is printed and no
            // dialog is shown; the progress view is already hidden by then.
            try {
                FileManager.copy(FileManager.getTempProjectPath() + File.separator + "playback", "playback.mp4",
                        FileManager.getExportPath(), name);

                FileManager.updateGallery(ActivityPlayback.this, FileManager.getFilePath(FileManager.getExportPath(), name));

                //tell user file was saved
                final CustomDialog dialog = new CustomDialog(ActivityPlayback.this);
                dialog.show();

                dialog.setMessage(Strings.get(R.string.file_saved_to) + ": \n\n" + FileManager.getFilePath(FileManager.getExportPath(), name));

                dialog.setPositiveButton(
                        Strings.get(R.string.share),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ShareManager.launchShareOptions(ActivityPlayback.this,
                                        new File(FileManager.getFilePath(FileManager.getExportPath(), name)),
                                        Main.projectName,
                                        false
                                );

                            }
                        }
                );

                dialog.setNeutralButton(
                        Strings.get(R.string.manage_exports),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ActivityPlayback.this, ActivityExport.class);
                                startActivity(intent);
                            }
                        }
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Finds the first export name not yet taken, adding _1, _2 and so on. Example: project
         * Sketch gives playback_Sketch.mp4, or playback_Sketch_1.mp4 if that file exists; with
         * withExtension false the second case returns playback_Sketch_1. A null project name uses
         * Untitled.
         */
        protected CharSequence getNewPlaybackName(String fileExtension, boolean withExtension) {

            String baseName = Main.projectName == null ? "Untitled" : Main.projectName;

            String modifiedFileName;
            String appliedExtension;

            int tryNum = 0;
            do {

                modifiedFileName = tryNum == 0 ? "" : "_" + tryNum;
                modifiedFileName = baseName + modifiedFileName;

                //used for finding out whether the file name is already used
                appliedExtension = modifiedFileName;

                appliedExtension = "playback_" + appliedExtension + fileExtension;

                tryNum++;

            } while(FileManager.fileExists(FileManager.getExportPath(), appliedExtension));

            CharSequence name;
            if(withExtension) {
                name = appliedExtension;
            } else {
                name = "playback_" + modifiedFileName;
            }

            return name;
        }

    }

    /**
     * Keeps the icon and the paused flag in step; play true shows the pause icon and clears
     * paused.
     */
    private void updatePlayPause(boolean play) {
        if(play) {
            playPause.setImageResource(R.drawable.pause);
        } else {
            playPause.setImageResource(R.drawable.play);
        }
        paused = !play;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when the activity is finishing does it pause the video on the view's queue and hide
        // the view; an ordinary pause does nothing here beyond the superclass call.
        if(isFinishing()) {
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    videoView.pause();
                    updatePlayPause(false);
                }
            });
            videoView.setVisibility(View.GONE);
        }
    }

}
