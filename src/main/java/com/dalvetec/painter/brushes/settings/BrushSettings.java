/*
 * Base class for the pages of the brush settings dialog. Subclasses supply a page's view and bind
 * it. The helpers wire up sliders, toggles and curve editors so that each change goes straight to
 * the engine and then asks BrushSettingsDialog for a new preview. No brush values are held here;
 * they live in the engine.
 */
package com.dalvetec.painter.brushes.settings;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.SectionDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;
import com.dalvetec.painter.brushes.BrushSettingsDialog;
import com.dalvetec.painter.ui.ProfileEditorView;

import java.util.function.BooleanSupplier;

/**
 * One tab page of the brush settings: it binds its layout's controls to the current brush's
 * values in the engine (PainterLib getters and setters).
 */
public abstract class BrushSettings {

	protected View view;

	public abstract void bindSettings(Activity activity, View view);

	public abstract View getView(Activity activity);

	/**
	 * Opens the curve editor for the profile with this id; the profile view and the brush preview
	 * follow every change.
	 */
	protected void editProfile(Activity activity, final View profileView, int profileId, String title) {
		// The engine is told which profile is being edited before the editor is built;
		// profileReset below takes no id and relies on this choice.
		PainterLib.editProfile(profileId);
		ProfileEditorView editor = new ProfileEditorView(activity, null);
		// 240 density-independent pixels, which is 480 px at density 2.
		editor.setMinimumHeight((int) (240 * Main.res.getDisplayMetrics().density));
		editor.setUpdateListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profileView.invalidate();
				BrushSettingsDialog.updatePreview();
			}
		});
		CustomDialog dialog = new CustomDialog(activity);
		dialog.show();
		dialog.setTitle(title);
		dialog.setView(editor);
		// The OK handler does no work of its own, because the profile view and the preview already
		// follow each change through the update listener.
		dialog.setPositiveButton(Strings.get(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		dialog.setNeutralButton(Strings.get(R.string.reset), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A reset redraws the profile view and the preview just as an edit does.
				PainterLib.profileReset();
				profileView.invalidate();
				BrushSettingsDialog.updatePreview();
			}
		});
	}

	protected interface FloatGetter { float get(); }
	protected interface FloatSetter { void set(float value); }
	protected interface BooleanSetter { void set(boolean value); }

	protected void bindSection(View view, int id) {
		view.findViewById(id).setBackground(new SectionDrawable());
	}

	/**
	 * Binds a slider of 0..max to an engine value of progress / scale; its text shows the
	 * progress followed by the suffix.
	 */
	protected void bindSlider(Activity activity, View view, int seekId, int valueId, int max, final float scale,
							  final String suffix, FloatGetter getter, final FloatSetter setter) {
		final TextView value = (TextView) view.findViewById(valueId);
		CustomSeekBar seek = (CustomSeekBar) view.findViewById(seekId);
		seek.setMax(max);
		UIManager.setSliderControl(activity, seek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// With scale 100, progress 37 sets 0.37 in the engine and shows "37" followed by
				// the suffix.
				setter.set(progress / scale);
				value.setText(progress + suffix);
				BrushSettingsDialog.updatePreview();
			}
		});
		// The progress is set after the listener is attached, so when the value moves the slider,
		// the rounded value is written back to the engine: 0.374 becomes progress 37 and then
		// 0.37. A progress left at 0 fires nothing, which is why the text is also set on the next
		// line.
		seek.setProgress(Math.round(getter.get() * scale));
		value.setText(seek.getProgress() + suffix);
	}

	/**
	 * Binds a text that switches an engine flag on click: highlighted while on, dimmed while off,
	 * read back from the engine after each change.
	 */
	protected void bindToggle(View view, int textId, final BooleanSupplier getter, final BooleanSetter setter) {
		final TextView text = (TextView) view.findViewById(textId);
		UIManager.setPressAction(text);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new value is the engine's current value flipped, and the shown state is read
				// back from the engine after the write.
				setter.set(!getter.getAsBoolean());
				showToggle(text, getter.getAsBoolean());
				BrushSettingsDialog.updatePreview();
			}
		});
		showToggle(text, getter.getAsBoolean());
	}

	private static void showToggle(TextView text, boolean on) {
		text.setTextColor(on ? ThemeManager.getHighlightColor() : ThemeManager.getIconColor());
		// An off toggle is shown at half opacity in the icon color.
		text.setAlpha(on ? 1f : .5f);
	}
}
