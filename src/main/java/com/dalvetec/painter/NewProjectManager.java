/*
 * Builds the new-project dialog: a panel of preset canvas sizes in three grids, and a custom-size
 * view with width and height fields, an aspect-ratio preview and a size slider. Either path writes
 * the chosen width, height and pattern flag into PainterLib's new-project settings, dismisses the
 * dialog and calls the caller's listener. The custom view keeps its widgets and the derived ratio,
 * minSize and maxSize in static fields, so prepareSlider must run before updateSlider or
 * sliderValueChanged use those limits, and a second custom view would overwrite them. isValid
 * separately checks a project name against existing folders and path characters.
 */
package com.dalvetec.painter;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TypefaceTextView;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.painter.ui.AspectRatioView;

import java.util.ArrayList;
import java.util.List;

public class NewProjectManager {

    /**
     * Widgets of the most recent custom-size view, set by showCustom and read by the slider
     * helpers.
     */
    private static EditText width;
    private static EditText height;
    private static AspectRatioView aspectRatioView;
    private static CustomSeekBar slider;

    /**
     * Display size in pixels, refreshed by show and showCustom; prepareSlider derives its upper
     * bound from it.
     */
    private static int screen_w;
    private static int screen_h;

    /**
     * Long side over short side of the current size, so at least 1 for positive sizes;
     * sliderValueChanged divides by it to keep the shape.
     */
    private static float ratio;
    /**
     * Slider range in pixels of the long side: minSize is 64 scaled by ratio, maxSize the capped
     * upper limit, and the slider's max is their difference.
     */
    private static int minSize;
    private static int maxSize;

    /**
     * Shows the preset panel, anchored to v when v is given, otherwise as a plain dialog; picking
     * a preset stores its size and pattern flag, dismisses the panel and calls listener with v.
     */
    public static void show(final Activity activity, View v, final View.OnClickListener listener) {
        final CustomDialog dialog = new CustomDialog(activity);
        View layout = activity.getLayoutInflater().inflate(R.layout.project_templates_panel, null);

        if(v != null){
            dialog.popup(activity, layout, v);
        } else {
            dialog.show();
            dialog.setView(layout);
        }

        int w;
        int h;
        boolean portrait;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screen_w = metrics.widthPixels;
        screen_h = metrics.heightPixels;
        // Orders the screen size so h is the long side. On a 1080x2340 portrait screen, Screen
        // Size is built as 2340x1080 and then rotated back to 1080x2340.
        if(screen_h > screen_w){
            h = screen_h;
            w = screen_w;
            portrait = true;
        } else {
            h = screen_w;
            w = screen_h;
            portrait = false;
        }

        final List<ProjectTemplate> importedTemplates = new ArrayList<ProjectTemplate>();
        // Current Size is not rotatable, so it keeps the open image's orientation and pattern
        // mode.
        importedTemplates.add(new ProjectTemplate("Current Size", PainterLib.getImageWidth(), PainterLib.getImageHeight(), false, PainterLib.isPatternMode()));
        importedTemplates.add(new ProjectTemplate("Screen Size", h, w, true, false));

        final List<ProjectTemplate> videoTemplates = new ArrayList<ProjectTemplate>();
        videoTemplates.add(new ProjectTemplate("720p", 1280, 720, false, false));
        videoTemplates.add(new ProjectTemplate("1080p", 1920, 1080, false, false));
        videoTemplates.add(new ProjectTemplate("4K", 4096, 2160, false, false));
        videoTemplates.add(new ProjectTemplate("Instagram", 1080, 1080, false, false));

        final List<ProjectTemplate> standardTemplates = new ArrayList<ProjectTemplate>();
        standardTemplates.add(new ProjectTemplate("A4", 3508, 2480, true, false));
        standardTemplates.add(new ProjectTemplate("US Letter", 3300, 2550, true, false));
        standardTemplates.add(new ProjectTemplate("Pattern", 1024, 1024, true, true));

        // rotate only swaps templates marked rotatable, so the video presets and Current Size stay
        // as given.
        if(portrait){
            for(ProjectTemplate t : importedTemplates) t.rotate();
            for(ProjectTemplate t : videoTemplates) t.rotate();
            for(ProjectTemplate t : standardTemplates) t.rotate();
        }

        ProjectTemplateAdapter importedAdapter = new ProjectTemplateAdapter(activity, importedTemplates);
        ProjectTemplateAdapter videoAdapter = new ProjectTemplateAdapter(activity, videoTemplates);
        ProjectTemplateAdapter standardAdapter = new ProjectTemplateAdapter(activity, standardTemplates);

        final GridView importedGrid = (GridView) layout.findViewById(R.id.imported_grid);
        importedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                ProjectTemplate temp = (ProjectTemplate)parent.getItemAtPosition(position);
                int width = temp.width;
                int height = temp.height;

                PainterLib.setNewProjectIsPattern(temp.pattern);

                // Pattern templates hold half the canvas size, so the 1024x1024 Pattern preset
                // creates a 2048x2048 canvas.
                if(temp.pattern){
                    width *= 2;
                    height *= 2;
                }

                PainterLib.setNewProjectWidth(width);
                PainterLib.setNewProjectHeight(height);

                dialog.dismiss();
                // listener receives v, the anchor passed to show, which may be null.
                listener.onClick(v);
            }
        });

        final GridView videoGrid = (GridView) layout.findViewById(R.id.video_grid);
        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                ProjectTemplate temp = (ProjectTemplate)parent.getItemAtPosition(position);
                PainterLib.setNewProjectWidth(temp.width);
                PainterLib.setNewProjectHeight(temp.height);
                // Video presets never carry the pattern flag, so it is cleared rather than read.
                PainterLib.setNewProjectIsPattern(false);

                dialog.dismiss();
                listener.onClick(v);
            }
        });

        final GridView standardGrid = (GridView) layout.findViewById(R.id.standard_grid);
        standardGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                ProjectTemplate temp = (ProjectTemplate)parent.getItemAtPosition(position);
                int width = temp.width;
                int height = temp.height;

                PainterLib.setNewProjectIsPattern(temp.pattern);

                // Same doubling as the first grid; here the Pattern preset reaches it.
                if(temp.pattern){
                    width *= 2;
                    height *= 2;
                }

                PainterLib.setNewProjectWidth(width);
                PainterLib.setNewProjectHeight(height);

                dialog.dismiss();
                listener.onClick(v);
            }
        });

        // The add icon and the positive button both swap this dialog's content to the custom-size
        // view.
        ImageView add = (ImageView) layout.findViewById(R.id.add);
        add.setColorFilter(ThemeManager.getIconColor());
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustom(activity, dialog, listener);
            }
        });
        UIManager.setPressAction(add);

        TypefaceTextView btn = (TypefaceTextView) layout.findViewById(R.id.positive_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustom(activity, dialog, listener);
            }
        });
        UIManager.setPressAction(btn);

        importedGrid.setAdapter(importedAdapter);
        videoGrid.setAdapter(videoAdapter);
        standardGrid.setAdapter(standardAdapter);

        // limit the panel height
        layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // When 40% of the measured height exceeds the help_dialog dimension, the panel height is
        // capped at that dimension; with a 400 px limit, a 1200 px panel gives 480 and is cut to
        // 400, while shorter panels keep wrap_content.
        int min = (int) Main.res.getDimension(R.dimen.help_dialog);
        if(layout.getMeasuredHeight() / 2.5 > min){
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, min));
        }
    }

    /**
     * Replaces d's content with the custom-size view and wires the fields and slider so that
     * editing one updates the other. The positive button commits the typed size with pattern mode
     * off, calls listener, then dismisses d.
     */
    public static void showCustom(final Activity activity, final CustomDialog d, final View.OnClickListener listener){

        //get device specs
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screen_w = metrics.widthPixels;
        screen_h = metrics.heightPixels;

        // Custom view
        View view = activity.getLayoutInflater().inflate(R.layout.new_project, null);

        d.setView(view);

        aspectRatioView = (AspectRatioView) view.findViewById(R.id.aspect_ratio_view);
        aspectRatioView.setBackgroundColor(ThemeManager.getIconColor());

        width = (EditText) view.findViewById(R.id.edit_width);
        height = (EditText) view.findViewById(R.id.edit_height);

        // Initialize width and height to the device's screen resolution
        PainterLib.setNewProjectWidth(screen_w);
        PainterLib.setNewProjectHeight(screen_h);
        width.setText("" + String.format("%d", PainterLib.getNewProjectWidth()));
        height.setText("" + String.format("%d", PainterLib.getNewProjectHeight()));

        slider = (CustomSeekBar) view.findViewById(R.id.canvas_size_seek);

        new AccelInterpolator(1.1f);
        new DecelInterpolator(1.1f);

        //change slider progress on width/height input changed
        width.setOnFocusChangeListener(new EditText.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean focused){
                if(!focused) NewProjectManager.widthHeightTextChanged();
            }
        });
        width.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int i, KeyEvent keyEvent) {
                // Releasing Back or Enter commits the typed value; returning false lets the key
                // keep its default handling.
                if((keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && keyEvent.getAction() == KeyEvent.ACTION_UP) NewProjectManager.widthHeightTextChanged();
                return false;
            }
        });
        height.setOnFocusChangeListener(new EditText.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean focused){
                if(!focused) NewProjectManager.widthHeightTextChanged();
            }
        });
        height.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int i, KeyEvent keyEvent) {
                if((keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && keyEvent.getAction() == KeyEvent.ACTION_UP) NewProjectManager.widthHeightTextChanged();
                return false;
            }
        });

        slider.setMiddlePivot(true);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags rewrite the fields; setProgress calls from updateSlider report
                // fromUser false, so they don't loop back here.
                if (fromUser) sliderValueChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Recomputes the limits from the text currently in the fields at the start of a
                // drag, so ratio matches any shape typed since.
                NewProjectManager.sliderDown();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        width.setEnabled(true);
        height.setEnabled(true);
        aspectRatioView.setBackgroundColor(Color.WHITE);
        TypefaceTextView tv = (TypefaceTextView) view.findViewById(R.id.positive_button);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Commits whatever is typed before the listener reads PainterLib's new-project
                // size.
                NewProjectManager.widthHeightTextChanged();
                PainterLib.setNewProjectIsPattern(false);//when selecting a custom size, the pattern mode must turn off
                listener.onClick(view);
                d.dismiss();
            }
        });
        UIManager.setPressAction(tv);
        aspectRatioView.lock(0);

        // Overwrites the screen-size text set above with the open image's size and sizes the
        // slider from it; the stored new-project size stays at the screen size until the fields
        // are committed.
        viewDidLoad();

        // Passes the area of a maxSize-by-maxSize square; viewDidLoad must already have run, since
        // it sets maxSize.
        aspectRatioView.setMaxSize((int)(maxSize * maxSize));

        height.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The Done action on the height field acts like the positive button.
                if(i == EditorInfo.IME_ACTION_DONE){
                    tv.performClick();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Fills the fields with the open image's size and derives the slider limits and position from
     * it, without storing it as the new-project size.
     */
    private static void viewDidLoad() {
        int width = PainterLib.getImageWidth();
        int height = PainterLib.getImageHeight();

        NewProjectManager.width.setText("" + String.format("%d", width));
        NewProjectManager.height.setText("" + String.format("%d", height));

        aspectRatioView.postInvalidate();
        prepareSlider();
        updateSlider();
    }

    private static void widthHeightTextChanged() {
        // Empty, non-numeric, out-of-range or zero text in a field is replaced by that side's last
        // committed size, so the fields always hold a positive whole number.
        int width = 0;
        int height = 0;
        try {
            width = Integer.parseInt(NewProjectManager.width.getText().toString());
        } catch (NumberFormatException e) {
        }
        try {
            height = Integer.parseInt(NewProjectManager.height.getText().toString());
        } catch (NumberFormatException e) {
        }
        if (width < 1) {
            width = PainterLib.getNewProjectWidth();
            NewProjectManager.width.setText("" + String.format("%d", width));
        }
        if (height < 1) {
            height = PainterLib.getNewProjectHeight();
            NewProjectManager.height.setText("" + String.format("%d", height));
        }

        PainterLib.setNewProjectWidth(width);
        PainterLib.setNewProjectHeight(height);

        aspectRatioView.postInvalidate();
        prepareSlider();
        updateSlider();
        // A size outside the slider range is rebuilt from the slider progress, which keeps the
        // ratio. Typing 100x50 gives ratio 2 and minSize 128; with progress at 0, the size becomes
        // 128x64.
        if(width > maxSize || height > maxSize || width < minSize || height < minSize){
            sliderValueChanged();
        }
    }

    private static void sliderDown() {
        prepareSlider();
    }

    /**
     * Derives the slider range from the field text and the device. The cap is the largest of 2048
     * or twice the short screen side, 1536 per ram() unit, and the long screen side, limited to
     * the max texture size. A 1080x2340 screen with ram() 4 gives max(2160, 6144, 2340) = 6144,
     * lowered if the texture limit is smaller.
     */
    private static void prepareSlider() {
        int intwidth = Integer.parseInt(NewProjectManager.width.getText().toString());
        int intheight = Integer.parseInt(NewProjectManager.height.getText().toString());

        int small = Math.min(intwidth, intheight);
        int large = Math.max(intwidth, intheight);

        final int limit = PainterLib.getMaxTextureSize();
        final int min = Math.min(screen_w, screen_h) * 2 < 2048 ? 2048 : Math.min(screen_w, screen_h) * 2;//make sure absolute min is 2048
        final int minMaybe = MemoryManager.ram() * 1536;
        final int minMaxPossible = Math.max(screen_w, screen_h);

        int calcMax = Math.max(min, minMaybe);
        calcMax = Math.max(calcMax, minMaxPossible);
        calcMax = Math.min(calcMax, limit);

        ratio = large / (float) small;
        // The short side starts at 64, so the long side starts at 64 times the ratio; a 3:2 shape
        // gives minSize 96.
        minSize = (int) (64 * ratio);
        maxSize = calcMax;

        if (slider.getMax() != maxSize - minSize) {
            slider.setMax(maxSize - minSize);
        }

    }

    /**
     * Maps the long side linearly onto the slider: with minSize 96, maxSize 4096 and max 4000, a
     * long side of 2096 gives progress 2000.
     */
    private static void updateSlider() {
        int intwidth = Integer.parseInt(NewProjectManager.width.getText().toString());
        int intheight = Integer.parseInt(NewProjectManager.height.getText().toString());

        slider.setProgress((int) (((Math.max(intwidth, intheight) - minSize) / (float) (maxSize - minSize)) * slider.getMax()));
    }

    /**
     * Inverse of updateSlider: the progress fraction sets the long side, and the short side is the
     * long side divided by ratio, rounded up. With minSize 96, a range of 4000 and progress at a
     * quarter of max, the long side is 1096, and ratio 1.5 gives ceil(730.67) = 731.
     */
    private static void sliderValueChanged() {
        int intwidth = Integer.parseInt(NewProjectManager.width.getText().toString());
        int intheight = Integer.parseInt(NewProjectManager.height.getText().toString());

        int newwidth = 0;
        int newheight = 0;

        // Equal sides take the else branch, where ratio is 1, so both sides end equal.
        if (intwidth > intheight) {
            newwidth = (int) (minSize + (slider.getProgress() / (float) slider.getMax()) * (maxSize - minSize));
            newheight = (int) Math.ceil(newwidth / ratio);
        } else {
            newheight = (int) (minSize + (slider.getProgress() / (float) slider.getMax()) * (maxSize - minSize));
            newwidth = (int) Math.ceil(newheight / ratio);
        }

        width.setText("" + String.format("%d", newwidth));
        height.setText("" + String.format("%d", newheight));

        PainterLib.setNewProjectWidth(newwidth);
        PainterLib.setNewProjectHeight(newheight);
    }

    /**
     * Returns null when the name is usable, otherwise a message for the user; when both checks
     * fail, the invalid-character message wins because it is assigned last.
     */
    public static String isValid(String project) {
        String message = null;

        // check if the project already exists
        if (FileManager.directoryExists(FileManager.getProjectsPath(), project)) {
            message = String.format(Strings.get(R.string.alert_already_exists), project);
        }

        // check for invalid path characters
        if (FileManager.containsInvalidPathCharacter(project))
            message = String.format(Strings.get(R.string.alert_invalid_characters), project);

        return message;
    }

    /**
     * Grid adapter over a fixed template list; getView reuses the passed view when there is one
     * and fills in the name and a width x height label.
     */
    private static class ProjectTemplateAdapter extends BaseAdapter {

        private List<ProjectTemplate> list;
        private Activity activity;

        public ProjectTemplateAdapter(Activity activity, List<ProjectTemplate> list){
            this.activity = activity;
            this.list = list;
        }
        public int getCount() {
            return list.size();
        }
        public Object getItem(int i){
            return list.get(i);
        }
        public long getItemId(int i) {
            return i;
        }
        public int getItemViewType(int position) {
            return 0;
        }
        public int getViewTypeCount() {
            return 1;
        }
        public boolean hasStableIds() {
            return true;
        }
        public View getView(int i, View v, ViewGroup parent){
            if(v == null) v = activity.getLayoutInflater().inflate(R.layout.project_template_item, null);
            ProjectTemplate temp = list.get(i);

            TextView name = (TextView) v.findViewById(R.id.name_text);
            TextView size = (TextView) v.findViewById(R.id.size_text);
            name.setText(temp.name);
            size.setText("" + String.format("%d x %d", temp.width, temp.height));
            return v;
        }
    }

    /**
     * A preset canvas size. rotatable marks presets that follow the screen orientation, and
     * pattern marks sizes that are doubled when chosen from the imported or standard grids.
     */
    private static class ProjectTemplate {

        String name;
        int width;
        int height;
        boolean rotatable;
        boolean pattern;

        ProjectTemplate(String name, int width, int height, boolean rotatable, boolean pattern){
            this.name = name;
            this.width = width;
            this.height = height;
            this.rotatable = rotatable;
            this.pattern = pattern;
        }

        /**
         * Non-rotatable templates keep the orientation they were built with.
         */
        void rotate(){
            if(rotatable){
                final int width = this.width;
                this.width = this.height;
                this.height = width;
            }
        }
    }
}
