/*
 * Builds and wires the new-canvas dialog, where the user picks a width and height by typing, with
 * a size seek bar, by rotating, or from the paper-size picker, with an optional ratio lock held in
 * the aspect ratio view's lock field. The pending size lives in PainterLib's new-project width and
 * height, which every control reads and writes. The fields, seek bar, preview and max-size warning
 * are refreshed from those values after each change. Text watchers are removed around each
 * programmatic setText, so one field's change does not re-run the other field's ratio derivation.
 * The confirm button clamps, locks and adjusts the size, stores the pattern flag, then hands
 * control to the caller's listener.
 */
package com.dalvetec.painter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.interpolators.AccelInterpolator;
import com.dalvetec.infinitestudio.interpolators.DecelInterpolator;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TypefaceTextView;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.painter.paper.PaperSizes;
import com.dalvetec.painter.ui.AspectRatioView;

public class NewProjectManagerOld
{
    private static final int RETURNING_FROM_PAPER = 1000;

    /**
     * Shared by every listener in bind; its lock field holds width divided by height, with 0
     * meaning the ratio is free.
     */
    private AspectRatioView aspectRatioView;
    private int background = -1;
    /**
     * Kept as fields so the handler and the other field's watcher can remove and re-add them
     * around programmatic setText calls.
     */
    private TextWatcher widthListener;
    private TextWatcher heightListener;
    /**
     * Shows the adjusted maximum size when the requested one is too large, and is empty otherwise;
     * only updateMaxCanvasText sets it.
     */
    private TextView maxCanvasText;

    public View getView(final Activity activity, final OnClickListener listener, final boolean isPattern)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent, so the caller decides where the returned view is attached.
        View frame = inflater.inflate(R.layout.new_project_old, null);
        bind(activity, frame, listener, isPattern);
        return frame;
    }

    /**
     * Can be called again on an inflated frame; each call resets the background, the pending size
     * and the ratio lock, and replaces the listeners on the frame's controls.
     */
    public void bind(final Activity activity, final View frame, final OnClickListener listener, final boolean isPattern)
    {
        // Reset on each bind; the later setBackgroundColor(background) call overrides the icon
        // color set just below.
        background = -1;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int r_w = metrics.widthPixels;
        int r_h = metrics.heightPixels;

        aspectRatioView = (AspectRatioView)frame.findViewById(R.id.aspect_ratio_view);

        aspectRatioView.setBackgroundColor(ThemeManager.getIconColor());
        // An empty listener still makes the view clickable, so taps on the preview are consumed
        // rather than passed to the views behind it.
        aspectRatioView.setOnClickListener(new OnClickListener() {public void onClick(View v) {}});

        final EditText width = (EditText) frame.findViewById(R.id.edit_width);
        final EditText height = (EditText) frame.findViewById(R.id.edit_height);

        PainterLib.getMaxTextureSize();
        // largest canvas side offered: twice the smaller screen side (at least 2048), scaled up by available RAM and never below the larger screen side
        int max = 2 * Math.min(r_w, r_h);
        if(max < 2048) max = 2048;
        max = Math.max(max, 1024 * MemoryManager.ram());
        max = Math.max(max, Math.max(r_w, r_h));
        // Example: a 1080 x 1920 screen gives 2160, which beats 2048; if MemoryManager.ram()
        // returned 2, the RAM term is 2048, so max stays 2160 and the area limit is 2160 * 2160 =
        // 4665600.
        int maxMax = max * max;
        aspectRatioView.setMaxSize(maxMax);
        // the seek bar covers canvas areas above 64 x 64
        int maxSpace = maxMax - 64 * 64;
        // The seek bar position is derived from the canvas area through decel, and a dragged
        // position is turned back into an area through accel, both over the range 0 to maxSpace.
        final AccelInterpolator accel = new AccelInterpolator(1.1f);
        final DecelInterpolator decel = new DecelInterpolator(1.1f);
        // Patterns always start at 2048 x 2048; otherwise the current canvas size is proposed, and
        // a side of 0 falls back to the screen size.
        if(isPattern)
        {
            PainterLib.setNewProjectWidth(2048);
            PainterLib.setNewProjectHeight(2048);
        }
        else
        {
            PainterLib.setNewProjectWidth(PainterLib.getCanvasWidth());
            PainterLib.setNewProjectHeight(PainterLib.getCanvasHeight());

            if(PainterLib.getCanvasWidth() == 0) PainterLib.setNewProjectWidth(r_w);
            if(PainterLib.getCanvasHeight() == 0) PainterLib.setNewProjectHeight(r_h);
        }

        // Set before the watchers are attached further down, so these initial values do not fire
        // them.
        width.setText("" + String.format("%d", PainterLib.getNewProjectWidth()));
        height.setText("" + String.format("%d", PainterLib.getNewProjectHeight()));

        maxCanvasText = (TextView) frame.findViewById(R.id.max_canvas_text);
        final CustomSeekBar sizeSeek = (CustomSeekBar)frame.findViewById(R.id.canvas_size_seek);
        // Receives an empty message after a seek drag, after a paper size is picked, and from the
        // aspect ratio view it is given to, then redraws the controls from the stored size;
        // sendEmptyMessage queues it, so the refresh runs after the current callback returns.
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Without detaching, setText would run the watchers, which reparse the text and,
                // when locked, recompute the other side from the ratio, overwriting the size the
                // seek bar or picker just set.
                width.removeTextChangedListener(widthListener);
                height.removeTextChangedListener(heightListener);

                width.setText("" + String.format("%d", PainterLib.getNewProjectWidth()));
                height.setText("" + String.format("%d", PainterLib.getNewProjectHeight()));

                width.addTextChangedListener(widthListener);
                height.addTextChangedListener(heightListener);
                // This setProgress is not fromUser, so it does not re-enter onProgressChanged.
                sizeSeek.setProgress((int)decel.interpolate(maxSpace, (PainterLib.getNewProjectWidth() * PainterLib.getNewProjectHeight() - 64 * 64) / (float)maxSpace, 1.0f));
                updateMaxCanvasText();
                if(aspectRatioView != null) aspectRatioView.postInvalidate();

            }
        };
        sizeSeek.setMax(maxSpace);
        sizeSeek.setMiddlePivot(true);
        sizeSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {
            // Ratio held fixed for the whole drag, so rounding at each step cannot make the shape
            // drift.
            private float seekLock;
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {}
            @Override
            public void onStartTrackingTouch(SeekBar arg0)
            {
                // Example: with the lock off and a 1920 x 1080 size, seekLock becomes 1920 / 1080
                // = 1.777..., later passed as the ratio 17777 : 10000.
                seekLock = aspectRatioView.lock;
                if(seekLock == 0) seekLock = (PainterLib.getNewProjectWidth() / (float) PainterLib.getNewProjectHeight());
            }
            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser)
            {
                // Only user drags change the size; the programmatic setProgress calls from the
                // watchers and handler are ignored here, which keeps them from feeding back.
                if (fromUser)
                {
                    // Adding back 64 * 64 maps progress 0 to an area of 4096 pixels.
                    int p = (int) (accel.interpolate(maxSpace, progress / ((float) maxSpace), 1) + 64 * 64);

                    // The ratio is scaled by 10000 so it can be passed as two ints, together with
                    // the area p.
                    int[] newDimens = PaperSizes.getSizeFromRatio(new int[]{(int) (seekLock * 10000), 10000},
                            (int) p);

                    PainterLib.setNewProjectWidth(newDimens[0]);
                    PainterLib.setNewProjectHeight(newDimens[1]);
                    // The fields are refreshed through the handler rather than here.
                    handler.sendEmptyMessage(0);

                }
            }
        });

        // Initial position: a 2048 x 2048 pattern gives (4194304 - 4096) / maxSpace, which passes
        // through decel and is truncated to an int progress.
        float space = (PainterLib.getNewProjectWidth() * PainterLib.getNewProjectHeight() - 64 * 64) / (float)maxSpace;
        float result = decel.interpolate(maxSpace, space, 1.0f);
        sizeSeek.setProgress((int) result);

        // Runs after each edit of the width field and after any programmatic setText made while it
        // is attached.
        widthListener = new TextWatcher()
        {
            public void afterTextChanged(android.text.Editable s)
            {
                // Empty or non-numeric text falls back to 64; a negative number is stored as
                // typed.
                int w = 64;
                try {
                    w = Integer.valueOf(width.getText().toString());
                } catch (NumberFormatException e) {
                }

                PainterLib.setNewProjectWidth(w);
                if (aspectRatioView.lock > 0) {
                    // Example: width 1000 with a lock of 1.5 gives height (int)(1000 / 1.5) = 666,
                    // truncated rather than rounded.
                    PainterLib.setNewProjectHeight((int) (w / aspectRatioView.lock));

                    // Detached so writing the derived height does not run the height watcher,
                    // which would recompute the width from it.
                    height.removeTextChangedListener(heightListener);

                    height.setText("" + String.format("%d", PainterLib.getNewProjectHeight()));

                    height.addTextChangedListener(heightListener);
                }

                sizeSeek.setProgress((int) decel.interpolate(maxSpace, (PainterLib.getNewProjectWidth() * PainterLib.getNewProjectHeight() - 64 * 64) / (float) maxSpace, 1.0f));
                updateMaxCanvasText();
                aspectRatioView.postInvalidate();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        heightListener = new TextWatcher()
        {
            public void afterTextChanged(android.text.Editable s)
            {
                int h = 64;
                try {
                    h = Integer.valueOf(height.getText().toString());
                } catch (NumberFormatException e) {
                }

                PainterLib.setNewProjectHeight(h);
                // Mirrors the width watcher: height 600 with a lock of 1.5 gives width 900.
                if (aspectRatioView.lock > 0) {
                    PainterLib.setNewProjectWidth((int) (h * aspectRatioView.lock));

                    width.removeTextChangedListener(widthListener);

                    width.setText("" + String.format("%d", PainterLib.getNewProjectWidth()));
                    width.addTextChangedListener(widthListener);
                }

                sizeSeek.setProgress((int) decel.interpolate(maxSpace, (PainterLib.getNewProjectWidth() * PainterLib.getNewProjectHeight() - 64 * 64) / (float) maxSpace, 1.0f));
                updateMaxCanvasText();
                aspectRatioView.postInvalidate();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        // Attached only after both watchers exist, because each one removes and re-adds the other.
        width.addTextChangedListener(widthListener);
        height.addTextChangedListener(heightListener);
        width.setEnabled(true);
        height.setEnabled(true);
        // Lets the aspect ratio view post refresh messages to the same handler.
        aspectRatioView.setHandler(handler);
        aspectRatioView.setBackgroundColor(background);
        final TypefaceTextView positiveButton = ((TypefaceTextView) frame.findViewById(R.id.positive_button));
        positiveButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v) {
                // Sides are clamped to at least 1 so the ratio below never divides by zero.
                if(PainterLib.getNewProjectWidth() < 1) PainterLib.setNewProjectWidth(1);
                if(PainterLib.getNewProjectHeight() < 1) PainterLib.setNewProjectHeight(1);

                aspectRatioView.lock((float) PainterLib.getNewProjectWidth() / (float) PainterLib.getNewProjectHeight());
                // Their return values are ignored; updateMaxCanvasText makes the same
                // lock-then-adjust calls and reads the stored size afterwards as the adjusted
                // size.
                aspectRatioView.getAdjustedWidth(PainterLib.getNewProjectWidth());
                aspectRatioView.getAdjustedHeight(PainterLib.getNewProjectHeight());
                // The caller's listener runs last, after the size and the pattern flag are stored
                // in PainterLib.
                PainterLib.setNewProjectIsPattern(isPattern);
                listener.onClick(v);
            }
        });
        UIManager.setPressAction(positiveButton);

        final ImageView ratioLock = (ImageView) frame.findViewById(R.id.ratio_lock);
        ratioLock.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(ratioLock);
        ratioLock.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Toggles: a positive lock is cleared to 0, otherwise the current width / height
                // becomes the lock, and the icon follows the result.
                if(aspectRatioView.lock > 0)
                {
                    aspectRatioView.lock = 0;
                }
                else aspectRatioView.lock((float)PainterLib.getNewProjectWidth() / (float)PainterLib.getNewProjectHeight());
                if(aspectRatioView.lock > 0) ratioLock.setImageResource(R.drawable.lock);
                else ratioLock.setImageResource(R.drawable.lock_outline);
            }
        });


        final ImageView rotateButton = ((ImageView) frame.findViewById(R.id.rotate_dimensions));
        rotateButton.setColorFilter(ThemeManager.getIconColor());
        UIManager.setPressAction(rotateButton);
        rotateButton.setOnClickListener(new OnClickListener()
        {
            // Swapping the sides leaves the area unchanged, so the seek bar is not updated.
            public void onClick(View v) {
                int temp = PainterLib.getNewProjectWidth();
                PainterLib.setNewProjectWidth(PainterLib.getNewProjectHeight());
                PainterLib.setNewProjectHeight(temp);

                // Detached so the swapped values are not re-derived from the old ratio.
                width.removeTextChangedListener(widthListener);
                height.removeTextChangedListener(heightListener);
                width.setText("" + String.format("%d", PainterLib.getNewProjectWidth()));
                height.setText("" + String.format("%d", PainterLib.getNewProjectHeight()));
                width.addTextChangedListener(widthListener);
                height.addTextChangedListener(heightListener);
                if(aspectRatioView.lock > 0)
                {
                    // Example: after 1200 x 800 turns into 800 x 1200, a lock of 1.5 becomes 800 /
                    // 1200 = 0.666....
                    aspectRatioView.lock((float)PainterLib.getNewProjectWidth() / (float)PainterLib.getNewProjectHeight());
                }
                updateMaxCanvasText();
                aspectRatioView.postInvalidate();
            }
        });

        // Each bind starts with the ratio unlocked, and the icon is set to match.
        aspectRatioView.lock(0);
        if(aspectRatioView.lock > 0) ratioLock.setImageResource(R.drawable.lock);
        else ratioLock.setImageResource(R.drawable.lock_outline);

        final TypefaceTextView negativeButton = ((TypefaceTextView) frame.findViewById(R.id.negative_button));
        negativeButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                PaperSizes.show(activity, v, new OnClickListener()
                {
                    @Override
                    public void onClick( View arg0 )
                    {
                        // The refresh is queued, while the lock below is applied at once, so the
                        // picked ratio is already locked when the fields are rewritten.
                        handler.sendEmptyMessage(0);
                        aspectRatioView.lock((float) PainterLib.getNewProjectWidth() / (float) PainterLib.getNewProjectHeight());
                        ratioLock.setImageResource(R.drawable.lock);
                    }
                });
            }
        });
        UIManager.setPressAction(negativeButton);

        height.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Pressing done on the height field confirms the dialog as if the positive button
                // were tapped; other actions return false and keep their default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    positiveButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Shows the adjusted size when the request exceeds the aspect ratio view's limit or the
     * texture limit on either side, and clears the text otherwise.
     */
    private void updateMaxCanvasText()
    {
        // The lock and the requested size are saved first, because the calls below change both;
        // both are restored before returning.
        float lock = aspectRatioView.lock;
        int n_w = PainterLib.getNewProjectWidth();
        int n_h = PainterLib.getNewProjectHeight();
        aspectRatioView.lock((float) PainterLib.getNewProjectWidth() / (float) PainterLib.getNewProjectHeight());
        aspectRatioView.getAdjustedWidth(PainterLib.getNewProjectWidth());
        aspectRatioView.getAdjustedHeight(PainterLib.getNewProjectHeight());
        // The size read back after the adjust calls is what the warning displays.
        int ww = PainterLib.getNewProjectWidth();
        int hh = PainterLib.getNewProjectHeight();
        PainterLib.setNewProjectWidth(n_w);
        PainterLib.setNewProjectHeight(n_h);
        int maxTextureSize = PainterLib.getMaxTextureSize();
        // Example: with a texture limit of 4096, a 5000 x 3000 request fails the side check even
        // if its area fits, so the warning appears.
        if(!aspectRatioView.greaterThanMaxSize() && n_w <= maxTextureSize && n_h <= maxTextureSize)
        {
            maxCanvasText.setText( "" );
        }
        else
        {
            maxCanvasText.setText( Strings.get(R.string.max_size) + ": " + String.format("%d x %d", ww, hh) );
        }
        // Restoring keeps an unlocked ratio (0) unlocked, since the lock was only needed for the
        // adjust calls.
        aspectRatioView.lock(lock);
    }
}
