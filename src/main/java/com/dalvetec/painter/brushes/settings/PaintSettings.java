/*
 * Binds the paint tab to the brush's paint settings in PainterLib, the same way the head tab does:
 * getView inflates the layout and bindSettings fills it. Three sections are set up first. Then
 * come flow, dilution, mix and structure with the wet-mix toggle, the bleed toggle with its four
 * bleed sliders, and the flow and colour jitter sliders. Every slider here runs 0 to 100 with a
 * factor of 100 and a percent label. Each control writes back to PainterLib through its own
 * setter.
 */
package com.dalvetec.painter.brushes.settings;

import android.app.Activity;
import android.view.View;

import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;

/**
 * The paint tab: how much paint flows and mixes, wet mixing and bleeding, and the jitter of flow
 * and colour.
 */
public class PaintSettings extends BrushSettings {

	@Override
	public void bindSettings(Activity activity, View view) {
		// The sections are set up before the controls inside them. Each id names a group in
		// settings_brush_paint.
		bindSection(view, R.id.paint_settings_section);
		bindSection(view, R.id.paint_bleed_section);
		bindSection(view, R.id.paint_jitter_section);

		bindSlider(activity, view, R.id.paint_flow_seek, R.id.paint_flow_seek_value, 100, 100f, "%", PainterLib::getBrushFlow, PainterLib::setBrushFlow);
		bindSlider(activity, view, R.id.paint_dilution_seek, R.id.paint_dilution_seek_value, 100, 100f, "%", PainterLib::getBrushDilution, PainterLib::setBrushDilution);
		bindSlider(activity, view, R.id.paint_mix_seek, R.id.paint_mix_seek_value, 100, 100f, "%", PainterLib::getBrushMixAmount, PainterLib::setBrushMixAmount);
		bindSlider(activity, view, R.id.paint_structure_seek, R.id.paint_structure_seek_value, 100, 100f, "%", PainterLib::getBrushStructure, PainterLib::setBrushStructure);
		// Wet mix is read through isBrushWetMix, unlike the get-prefixed getters of the other
		// toggles.
		bindToggle(view, R.id.paint_wet_mix_text, PainterLib::isBrushWetMix, PainterLib::setBrushWetMix);

		// The bleed toggle heads the bleed section. The four sliders after it are bound whatever
		// its state.
		bindToggle(view, R.id.paint_bleeds_text, PainterLib::getBrushBleeds, PainterLib::setBrushBleeds);
		bindSlider(activity, view, R.id.paint_bleed_mix_seek, R.id.paint_bleed_mix_seek_value, 100, 100f, "%", PainterLib::getBrushBleedMix, PainterLib::setBrushBleedMix);
		bindSlider(activity, view, R.id.paint_bleed_dryout_seek, R.id.paint_bleed_dryout_seek_value, 100, 100f, "%", PainterLib::getBrushBleedDryout, PainterLib::setBrushBleedDryout);
		bindSlider(activity, view, R.id.paint_bleed_rate_seek, R.id.paint_bleed_rate_seek_value, 100, 100f, "%", PainterLib::getBrushBleedRate, PainterLib::setBrushBleedRate);
		bindSlider(activity, view, R.id.paint_bleed_glaze_seek, R.id.paint_bleed_glaze_seek_value, 100, 100f, "%", PainterLib::getBrushBleedGlaze, PainterLib::setBrushBleedGlaze);

		// Hue, saturation and brightness jitter are separate settings, each with its own pair of
		// engine calls.
		bindSlider(activity, view, R.id.paint_jitter_flow_seek, R.id.paint_jitter_flow_seek_value, 100, 100f, "%", PainterLib::getBrushJitterFlow, PainterLib::setBrushJitterFlow);
		bindSlider(activity, view, R.id.paint_jitter_hue_seek, R.id.paint_jitter_hue_seek_value, 100, 100f, "%", PainterLib::getBrushJitterColorHue, PainterLib::setBrushJitterColorHue);
		bindSlider(activity, view, R.id.paint_jitter_saturation_seek, R.id.paint_jitter_saturation_seek_value, 100, 100f, "%", PainterLib::getBrushJitterColorSaturation, PainterLib::setBrushJitterColorSaturation);
		bindSlider(activity, view, R.id.paint_jitter_brightness_seek, R.id.paint_jitter_brightness_seek_value, 100, 100f, "%", PainterLib::getBrushJitterColorBrightness, PainterLib::setBrushJitterColorBrightness);
	}

	@Override
	public View getView(Activity activity) {
		// Inflated without a parent, stored in the inherited view field, bound, then returned for
		// the caller to attach.
		view = activity.getLayoutInflater().inflate(R.layout.settings_brush_paint, null);
		bindSettings(activity, view);
		return view;
	}
}
