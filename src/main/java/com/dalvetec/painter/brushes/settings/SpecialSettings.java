/*
 * Binds the special tab to the brush's pixel, hatching and particle settings in PainterLib.
 * bindSettings sets up the pixel and particle sections, then binds the pixel toggles and sliders
 * and the hatching toggle. It then shows or hides the particle section by asking PainterLib
 * whether the brush uses particle settings. The particle sliders are bound either way, so their
 * values are in place whenever the section shows.
 */
package com.dalvetec.painter.brushes.settings;

import android.app.Activity;
import android.view.View;

import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;

/**
 * The special tab: pixel brushes (snap, scale, angle, grid), hatching, and the particle settings,
 * shown only for brushes that use particles.
 */
public class SpecialSettings extends BrushSettings {

	@Override
	public void bindSettings(Activity activity, View view) {
		bindSection(view, R.id.special_pixel_section);
		bindSection(view, R.id.special_particles_section);

		bindToggle(view, R.id.special_pixel_snap_text, PainterLib::getBrushPixelSnap, PainterLib::setBrushPixelSnap);
		bindToggle(view, R.id.special_pixel_scale_text, PainterLib::getBrushPixelScaleWithSize, PainterLib::setBrushPixelScaleWithSize);
		// Pixel angle runs 0 to 360 in degrees and grid size 0 to 64 in pixels. Both use a factor
		// of 1 and their own unit instead of the percent used elsewhere.
		bindSlider(activity, view, R.id.special_pixel_angle_seek, R.id.special_pixel_angle_seek_value, 360, 1f, "°", PainterLib::getBrushPixelAngle, PainterLib::setBrushPixelAngle);
		bindSlider(activity, view, R.id.special_pixel_grid_seek, R.id.special_pixel_grid_seek_value, 64, 1f, " px", PainterLib::getBrushPixelGridSize, PainterLib::setBrushPixelGridSize);
		bindToggle(view, R.id.special_hatching_text, PainterLib::getBrushHatching, PainterLib::setBrushHatching);

		// Visibility follows the brush as it is when bindSettings runs, and changes only when
		// bindSettings runs again.
		view.findViewById(R.id.special_particles_section).setVisibility(PainterLib.getBrushUsesParticleSettings() ? View.VISIBLE : View.GONE);
		bindSlider(activity, view, R.id.special_particle_radius_seek, R.id.special_particle_radius_seek_value, 100, 100f, "%", PainterLib::getBrushParticleRadius, PainterLib::setBrushParticleRadius);
		// Particle count and attractor count are whole numbers with no unit label. Their setters
		// take an int, so the slider's value is cast and truncated: 7.9 becomes 7.
		bindSlider(activity, view, R.id.special_particle_count_seek, R.id.special_particle_count_seek_value, 100, 1f, "",
				PainterLib::getBrushParticleParticles, value -> PainterLib.setBrushParticleParticles((int) value));
		bindSlider(activity, view, R.id.special_particle_overshoot_seek, R.id.special_particle_overshoot_seek_value, 100, 100f, "%", PainterLib::getBrushParticleOvershoot, PainterLib::setBrushParticleOvershoot);
		bindSlider(activity, view, R.id.special_particle_max_size_seek, R.id.special_particle_max_size_seek_value, 100, 100f, "%", PainterLib::getBrushParticleMaxSize, PainterLib::setBrushParticleMaxSize);
		bindSlider(activity, view, R.id.special_particle_attractors_seek, R.id.special_particle_attractors_seek_value, 10, 1f, "",
				PainterLib::getBrushParticleAttractors, value -> PainterLib.setBrushParticleAttractors((int) value));
	}

	@Override
	public View getView(Activity activity) {
		view = activity.getLayoutInflater().inflate(R.layout.settings_brush_special, null);
		bindSettings(activity, view);
		return view;
	}
}
