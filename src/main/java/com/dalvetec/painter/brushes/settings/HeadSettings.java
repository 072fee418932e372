/*
 * Binds the brush head tab's views to the current brush in PainterLib. getView inflates the tab's
 * layout and hands it to bindSettings. bindSettings sets up the two sections, then the head
 * preview, then each slider and toggle with the PainterLib getter that fills it and the setter it
 * writes back to. A tap on the preview goes to the listener given at construction, so the caller
 * handles choosing a new image. showImage is shared with the texture tab.
 */
package com.dalvetec.painter.brushes.settings;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;

import java.io.File;

/**
 * The brush head tab: the head image (a click hands over to the listener that picks a new one),
 * its spacing, angle, softness, depth and colour, and its jitter.
 */
public class HeadSettings extends BrushSettings {

	/**
	 * Runs when the head preview is tapped. If it is null, the preview gets no click action.
	 */
	private View.OnClickListener updateHeadListener;

	public HeadSettings(View.OnClickListener updateHeadListener) {
		this.updateHeadListener = updateHeadListener;
	}

	@Override
	public void bindSettings(Activity activity, View view) {
		bindSection(view, R.id.head_settings_section);
		bindSection(view, R.id.head_jitter_section);

		ImageView headPreview = (ImageView) view.findViewById(R.id.head_preview);
		// The preview keeps the layout's image when the custom name is null, empty or names no
		// existing file. Only a real file replaces it.
		showImage(headPreview, PainterLib.getBrushHeadCustomName());
		UIManager.setPressAction(headPreview);
		headPreview.setOnClickListener(updateHeadListener);

		// Spacing alone runs to 200 on its seek bar, twice the other percent sliders. The angle
		// slider uses a factor of 1 and degrees instead of 100 and percent.
		bindSlider(activity, view, R.id.head_spacing_seek, R.id.head_spacing_seek_value, 200, 100f, "%", PainterLib::getBrushSpacing, PainterLib::setBrushSpacing);
		bindSlider(activity, view, R.id.head_angle_seek, R.id.head_angle_seek_value, 360, 1f, "°", PainterLib::getBrushAngle, PainterLib::setBrushAngle);
		bindSlider(activity, view, R.id.head_softness_seek, R.id.head_softness_seek_value, 100, 100f, "%", PainterLib::getBrushSoftness, PainterLib::setBrushSoftness);
		bindSlider(activity, view, R.id.head_depth_seek, R.id.head_depth_seek_value, 100, 100f, "%", PainterLib::getBrushHeadDepth, PainterLib::setBrushHeadDepth);
		bindSlider(activity, view, R.id.head_colorize_seek, R.id.head_colorize_seek_value, 100, 100f, "%", PainterLib::getBrushHeadColorize, PainterLib::setBrushHeadColorize);
		// Toggles take only a label id and a boolean getter and setter pair, with no range, factor
		// or unit.
		bindToggle(view, R.id.head_color_text, PainterLib::getBrushColorHead, PainterLib::setBrushColorHead);
		bindToggle(view, R.id.head_screen_aligned_text, PainterLib::getBrushScreenAligned, PainterLib::setBrushScreenAligned);
		bindToggle(view, R.id.head_trajectory_text, PainterLib::getBrushUseTrajectory, PainterLib::setBrushUseTrajectory);

		bindSlider(activity, view, R.id.head_jitter_angle_seek, R.id.head_jitter_angle_seek_value, 100, 100f, "%", PainterLib::getBrushJitterAngle, PainterLib::setBrushJitterAngle);
		bindSlider(activity, view, R.id.head_jitter_scatter_seek, R.id.head_jitter_scatter_seek_value, 100, 100f, "%", PainterLib::getBrushJitterScatter, PainterLib::setBrushJitterScatter);
	}

	/**
	 * Shows a custom image file of the brush (head or texture); built-in ones keep the layout's
	 * image.
	 */
	static void showImage(ImageView image, String path) {
		// All three checks come before decoding. A null or empty name means no custom image, and a
		// name whose file is gone leaves the layout's image in place.
		if (path != null && path.length() > 0 && new File(path).exists()) {
			image.setImageBitmap(BitmapFactory.decodeFile(path));
		}
	}

	@Override
	public View getView(Activity activity) {
		// Inflated with no parent, so the caller attaches the returned view. It is kept in the
		// inherited view field before binding.
		view = activity.getLayoutInflater().inflate(R.layout.settings_brush_head, null);
		bindSettings(activity, view);
		return view;
	}
}
