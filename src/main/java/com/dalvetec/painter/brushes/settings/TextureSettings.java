/*
 * Binds the stroke texture tab to the brush's texture settings in PainterLib, in the same shape as
 * the head tab. It has a preview image whose tap goes to the listener given at construction, then
 * sliders and toggles each tied to a PainterLib getter and setter. The preview reuses
 * HeadSettings.showImage, so a custom texture file replaces the layout's image and anything else
 * leaves it. getView inflates settings_brush_texture and binds it.
 */
package com.dalvetec.painter.brushes.settings;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;

/**
 * The stroke texture tab: the texture image (a click hands over to the listener that picks a new
 * one), how deep, large, soft, stretched, turned and coloured it is, and its jitter.
 */
public class TextureSettings extends BrushSettings {

	/**
	 * Supplied by whoever builds the tab. Tapping the preview hands over to it.
	 */
	private View.OnClickListener updateTextureListener;

	public TextureSettings(View.OnClickListener updateTextureListener) {
		this.updateTextureListener = updateTextureListener;
	}

	@Override
	public void bindSettings(Activity activity, View view) {
		bindSection(view, R.id.texture_settings_section);
		bindSection(view, R.id.texture_jitter_section);

		ImageView texturePreview = (ImageView) view.findViewById(R.id.texture_preview);
		// The texture's custom name goes through the same checks as the head's. A null or empty
		// name, or a missing file, leaves the layout's image.
		HeadSettings.showImage(texturePreview, PainterLib.getBrushStrokeTextureCustomName());
		UIManager.setPressAction(texturePreview);
		texturePreview.setOnClickListener(updateTextureListener);

		bindSlider(activity, view, R.id.texture_depth_seek, R.id.texture_depth_seek_value, 100, 100f, "%", PainterLib::getBrushTextureDepth, PainterLib::setBrushTextureDepth);
		// Scale has the widest range on this tab, 0 to 400 with a percent label. The angle slider
		// below uses degrees with a factor of 1.
		bindSlider(activity, view, R.id.texture_scale_seek, R.id.texture_scale_seek_value, 400, 100f, "%", PainterLib::getBrushTextureScale, PainterLib::setBrushTextureScale);
		bindSlider(activity, view, R.id.texture_softness_seek, R.id.texture_softness_seek_value, 100, 100f, "%", PainterLib::getBrushTextureSoftness, PainterLib::setBrushTextureSoftness);
		bindSlider(activity, view, R.id.texture_stretch_seek, R.id.texture_stretch_seek_value, 100, 100f, "%", PainterLib::getBrushTextureStretch, PainterLib::setBrushTextureStretch);
		bindSlider(activity, view, R.id.texture_angle_seek, R.id.texture_angle_seek_value, 360, 1f, "°", PainterLib::getBrushTextureAngle, PainterLib::setBrushTextureAngle);
		bindSlider(activity, view, R.id.texture_structure_seek, R.id.texture_structure_seek_value, 100, 100f, "%", PainterLib::getBrushTextureStructure, PainterLib::setBrushTextureStructure);
		bindSlider(activity, view, R.id.texture_colorize_seek, R.id.texture_colorize_seek_value, 100, 100f, "%", PainterLib::getBrushStrokeTextureColorize, PainterLib::setBrushStrokeTextureColorize);
		// Invert, scale-with-size and colour are on/off settings, bound like the head tab's
		// toggles.
		bindToggle(view, R.id.texture_invert_text, PainterLib::getBrushTextureInvert, PainterLib::setBrushTextureInvert);
		bindToggle(view, R.id.texture_scale_with_size_text, PainterLib::getBrushTextureScaleWithSize, PainterLib::setBrushTextureScaleWithSize);
		bindToggle(view, R.id.texture_color_text, PainterLib::getBrushColorStrokeTexture, PainterLib::setBrushColorStrokeTexture);

		// These two jitter sliders belong to the jitter section set up at the top.
		bindSlider(activity, view, R.id.texture_jitter_position_seek, R.id.texture_jitter_position_seek_value, 100, 100f, "%", PainterLib::getBrushJitterTexturePosition, PainterLib::setBrushJitterTexturePosition);
		bindSlider(activity, view, R.id.texture_jitter_scale_seek, R.id.texture_jitter_scale_seek_value, 100, 100f, "%", PainterLib::getBrushJitterTextureScale, PainterLib::setBrushJitterTextureScale);
	}

	@Override
	public View getView(Activity activity) {
		// Inflated without a parent, so the caller attaches the returned view.
		view = activity.getLayoutInflater().inflate(R.layout.settings_brush_texture, null);
		bindSettings(activity, view);
		return view;
	}
}
