/*
 * Builds the stroke page of the brush settings dialog: it inflates a layout and connects each
 * slider, the blend-mode spinner and the profile toggles to matching getters and setters in
 * PainterLib. The page keeps no brush state of its own; PainterLib holds every value. Each control
 * registers its listener and then sets its position from the current brush value, so the page
 * opens showing the active brush. Each change is written straight to PainterLib and then
 * BrushSettingsDialog.updatePreview is called. The profile labels switch a flag on or off, and the
 * matching profile view opens its editor only while that flag is on.
 */
package com.dalvetec.painter.brushes.settings;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.SectionDrawable;
import com.dalvetec.infinitestudio.ui.SpinnerIconAdapter;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;
import com.dalvetec.painter.brushes.BrushSettingsDialog;
import com.dalvetec.painter.ui.ProfileView;

/**
 * Brush values are read and written only through static PainterLib calls; the inflated layout is
 * kept in the inherited view field by getView.
 */
public class StrokeSettings extends BrushSettings{

	/**
	 * Each control follows the same order: look up its views, register the listener, then set the
	 * bar from the brush value so the listener fills in the label. Keep that order when adding a
	 * control. The view must come from the stroke layout, because every lookup is cast and used
	 * without a null check.
	 */
	@Override
	public void bindSettings(final Activity activity, View view) {
		// Each section gets its own SectionDrawable instance, since a drawable shared by several
		// views would share one set of bounds.
		view.findViewById(R.id.stroke_settings_section).setBackground(new SectionDrawable());
		view.findViewById(R.id.stroke_dynamics_section).setBackground(new SectionDrawable());
		view.findViewById(R.id.stroke_jitter_section).setBackground(new SectionDrawable());
		view.findViewById(R.id.stroke_profiles_section).setBackground(new SectionDrawable());
		
		final TextView sizeSeekVal = (TextView) view.findViewById(R.id.stroke_size_seek_value);
		CustomSeekBar sizeSeek = (CustomSeekBar) view.findViewById(R.id.stroke_size_seek);
		sizeSeek.setMax(100);
		UIManager.setSliderControl(activity, sizeSeek, new UI.OnDisplayProgressValue() {
			@Override
			public String getDisplayValue(float progress) {
				// The shown number ignores the progress argument and reads the pixel size
				// PainterLib derives from the brush size. It therefore shows what the brush will
				// paint, not the bar position.
				float pixels = PainterLib.getBrushPixelSize();
				// Under 10 pixels one decimal place is shown. From 10 up the value is cast to int,
				// so 12.9 shows as "12".
				if (pixels < 10) {
					return ""+String.format("%.1f", pixels);
				} else {
					return ""+String.format("%d", (int)pixels);
				}
			}
		}, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			// The bar maps to size by squaring: progress 30 gives 0.3² × 100 = 9, so the lower
			// half of the bar covers sizes 0 to 25. For the guard, a size of 10 opens at
			// round(sqrt(0.1) × 100) = 32. Writing that back would store 0.32² × 100 = 10.24 and
			// change the brush just by opening the page.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				//make brush size linear when user sees it
					// the position of the size as it is (set on opening) leaves it unchanged
					if (progress != Math.round(Math.pow(PainterLib.getBrushSize()/100, .5)*100))
						PainterLib.setBrushSize((float) ( Math.pow(progress / 100f, 2)*100));
					// Read after the write above, so the label shows the new pixel size. The label
					// adds " px" only below 10.
					float pixels = PainterLib.getBrushPixelSize();
					if (pixels < 10) {
						sizeSeekVal.setText(""+String.format("%.1f", pixels) + " px");
					} else {
						sizeSeekVal.setText(""+String.format("%d", (int)pixels));
					}
					// Called on every change, so the preview follows the bar during a drag.
					BrushSettingsDialog.updatePreview();
			}
		});
		// This is the inverse of the squaring in onProgressChanged. For example, a size of 25
		// gives sqrt(0.25)*100 = 50; other sizes go to the nearest position.
		sizeSeek.setProgress((int) Math.round(Math.pow(PainterLib.getBrushSize()/100, .5)*100));
		
		final TextView opacitySeekVal = (TextView) view.findViewById(R.id.stroke_opacity_seek_value);
		CustomSeekBar opacitySeek = (CustomSeekBar) view.findViewById(R.id.stroke_opacity_seek);
		opacitySeek.setMax(100);
		UIManager.setSliderControl(activity, opacitySeek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A position of 0 is pushed back to 1, so opacity never goes below 0.01. The
				// setProgress call runs this listener again with 1, and that pass stores the value
				// and updates the label.
				if (progress == 0) {
					seekBar.setProgress(1);
				} else {
					PainterLib.setBrushOpacity(progress/100f);
					opacitySeekVal.setText(""+progress);
					BrushSettingsDialog.updatePreview();
				}
			}
		});
		// The cast truncates, so an opacity of 0.555 opens at 55.
		opacitySeek.setProgress((int)(PainterLib.getBrushOpacity()*100));
		
		final TextView sizeRangeSeekVal = (TextView) view.findViewById(R.id.stroke_size_range_seek_value);
		final CustomSeekBar sizeRangeSeek = (CustomSeekBar) view.findViewById(R.id.stroke_size_range_seek);
		// The range bar runs to 300 and is stored as progress/100. The maximum-size factor
		// therefore spans 0 to 3.0, and the label shows up to 300%.
		sizeRangeSeek.setMax(300);
		UIManager.setSliderControl(activity, sizeRangeSeek, new UI.OnDisplayProgressValue() {
			@Override
			public String getDisplayValue(float progress) {
				// The progress passed in is multiplied by the bar's maximum, so it is handled as a
				// fraction of the bar: a fraction of 0.5 shows 150.
				int value = (int) (progress * sizeRangeSeek.getMax());
				return "" + value;
			}
		}, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				PainterLib.setBrushMaxSize(progress/100f);
				sizeRangeSeekVal.setText(progress+"%");
				BrushSettingsDialog.updatePreview();
			}
		});
		sizeRangeSeek.setProgress((int) (PainterLib.getBrushMaxSize()*100));
		
		final TextView lazySeekVal = (TextView) view.findViewById(R.id.stroke_lazy_seek_value);
		CustomSeekBar lazySeek = (CustomSeekBar) view.findViewById(R.id.stroke_lazy_seek);
		UIManager.setSliderControl(activity, lazySeek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Stored as progress/100, so a bar at 40 stores 0.4 and shows 40%. This bar keeps
				// whatever maximum the layout gives it.
				PainterLib.setBrushLazyStroke(progress/100f);
				lazySeekVal.setText(progress+"%");
				BrushSettingsDialog.updatePreview();
			}
		});
		lazySeek.setProgress((int) (PainterLib.getBrushLazyStroke()*100));
		
		final TextView adhesionSeekVal = (TextView) view.findViewById(R.id.stroke_adhesion_seek_value);
		CustomSeekBar adhesionSeek = (CustomSeekBar) view.findViewById(R.id.stroke_adhesion_seek);
		UIManager.setSliderControl(activity, adhesionSeek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Same mapping as lazy stroke: 25 stores 0.25 and shows 25%.
				PainterLib.setBrushAdhesion(progress/100f);
				adhesionSeekVal.setText(progress+"%");
				BrushSettingsDialog.updatePreview();
			}
		});
		adhesionSeek.setProgress((int) (PainterLib.getBrushAdhesion()*100));
		
		final TextView wetEdgesSeekVal = (TextView) view.findViewById(R.id.stroke_wet_edges_seek_value);
		CustomSeekBar wetEdgesSeek = (CustomSeekBar) view.findViewById(R.id.stroke_wet_edges_seek);
		UIManager.setSliderControl(activity, wetEdgesSeek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Divides by 200, not 100, so progress 50 stores 0.25 while the label shows 50%.
				// The label shows the position, not the stored value.
				PainterLib.setBrushWetEdges(progress/200f);
				wetEdgesSeekVal.setText(progress+"%");
				BrushSettingsDialog.updatePreview();
			}
		});
		// Inverse of the division above: a stored 0.25 opens at 50.
		wetEdgesSeek.setProgress((int) (PainterLib.getBrushWetEdges()*200));
		
		Spinner spinner = (Spinner) view.findViewById(R.id.blendmodes_spinner);
		// Spinner positions follow the order of the blendModesArray resource, which differs from
		// the numeric codes PainterLib uses. The two switches below translate between them.
		spinner.setAdapter(new SpinnerIconAdapter(activity, activity.getResources().getStringArray(R.array.blendModesArray)));
		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0, and any position past 27, leave the code at 0. Positions 1 to 10
				// give codes 2 to 11, and position 11 gives code 1. From position 12 on, the codes
				// skip 13 and 22 to 24 and end at 50 to 52, so position 21 gives 25.
				int blendmode = 0;
				switch (position) {
				case 1:	blendmode = 2; break;
				case 2:	blendmode = 3; break;
				case 3:	blendmode = 4; break;
				case 4:	blendmode = 5; break;
				case 5:	blendmode = 6; break;
				case 6:	blendmode = 7; break;
				case 7:	blendmode = 8; break;
				case 8:	blendmode = 9; break;
				case 9:	blendmode = 10; break;
				case 10: blendmode = 11; break;
				case 11: blendmode = 1; break;
				case 12: blendmode = 12; break;
				case 13: blendmode = 14; break;
				case 14: blendmode = 15; break;
				case 15: blendmode = 16; break;
				case 16: blendmode = 17; break;
				case 17: blendmode = 18; break;
				case 18: blendmode = 19; break;
				case 19: blendmode = 20; break;
				case 20: blendmode = 21; break;
				case 21: blendmode = 25; break;
				case 22: blendmode = 26; break;
				case 23: blendmode = 27; break;
				case 24: blendmode = 28; break;
				case 25: blendmode = 50; break;
				case 26: blendmode = 51; break;
				case 27: blendmode = 52; break;
				}
				PainterLib.setBrushBlendmode(blendmode);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {	
			}
		} );
		// Exact inverse of the switch in onItemSelected; a change to either must be mirrored in
		// the other. A code not listed here, such as 13, opens the spinner at position 0.
		int blendMode = 0;
		switch (PainterLib.getBrushBlendmode()) {
		case 1: blendMode = 11; break;
		case 2:	blendMode = 1; break;
		case 3:	blendMode = 2; break;
		case 4:	blendMode = 3; break;
		case 5:	blendMode = 4; break;
		case 6:	blendMode = 5; break;
		case 7:	blendMode = 6; break;
		case 8:	blendMode = 7; break;
		case 9:	blendMode = 8; break;
		case 10: blendMode = 9; break;
		case 11: blendMode = 10; break;
		case 12: blendMode = 12; break;
		case 14: blendMode = 13; break;
		case 15: blendMode = 14; break;
		case 16: blendMode = 15; break;
		case 17: blendMode = 16; break;
		case 18: blendMode = 17; break;
		case 19: blendMode = 18; break;
		case 20: blendMode = 19; break;
		case 21: blendMode = 20; break;
		case 25: blendMode = 21; break;
		case 26: blendMode = 22; break;
		case 27: blendMode = 23; break;
		case 28: blendMode = 24; break;
		case 50: blendMode = 25; break;
		case 51: blendMode = 26; break;
		case 52: blendMode = 27; break;
		}
		// Runs after the listener is attached, so Android's selection callback writes the mapped
		// code back. For every listed code that is the same value the brush already had.
		spinner.setSelection(blendMode);
		
		final TextView glazeStrokesSeekVal = (TextView) view.findViewById(R.id.stroke_glaze_strokes_seek_value);
		CustomSeekBar glazeStrokesSeek = (CustomSeekBar) view.findViewById(R.id.stroke_glaze_strokes_seek);
		UIManager.setSliderControl(activity, glazeStrokesSeek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Stored as a fraction of 100, as with lazy stroke; the label shows the position
				// with a percent sign.
				PainterLib.setBrushGlazeStrokes(progress/100f);
				glazeStrokesSeekVal.setText(progress+"%");
				BrushSettingsDialog.updatePreview();
			}
		});
		glazeStrokesSeek.setProgress((int) (PainterLib.getBrushGlazeStrokes()*100));
		/*
		 * Profiles
		 */		
		final int highlight = ThemeManager.getHighlightColor();
		final ProfileView sizeProfile = (ProfileView) view.findViewById(R.id.size_profile_view);
		final ProfileView flowProfile = (ProfileView) view.findViewById(R.id.flow_profile_view);
		final TextView sizeProfileText = (TextView) view.findViewById(R.id.size_profile_text);
		UIManager.setPressAction(sizeProfileText);
		sizeProfileText.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the flag, then reads it back from PainterLib instead of using the local
				// negation, so the styling follows what the library actually stored. When off, the
				// label takes the icon color and the profile view is dimmed to 20% alpha; when on,
				// the label takes the highlight color and the view is fully opaque.
				PainterLib.setBrushUseSizeProfile(!PainterLib.getBrushHasSizeProfile());
				if (!PainterLib.getBrushHasSizeProfile()) {
					sizeProfileText.setTextColor(ThemeManager.getIconColor());
					sizeProfile.setAlpha(.2f);
				} else {
					sizeProfileText.setTextColor(highlight);
					sizeProfile.setAlpha(1f);
				}
				BrushSettingsDialog.updatePreview();
			}
		});
		// Same styling as the click handler, applied once so the starting look matches the brush.
		if (!PainterLib.getBrushHasSizeProfile()) {
			sizeProfileText.setTextColor(ThemeManager.getIconColor());
			sizeProfile.setAlpha(.2f);
		} else {
			sizeProfileText.setTextColor(highlight);
			sizeProfile.setAlpha(1f);
		}
		final TextView flowProfileText = (TextView) view.findViewById(R.id.flow_profile_text);
		UIManager.setPressAction(flowProfileText);
		flowProfileText.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PainterLib.setBrushUseFlowProfile(!PainterLib.getBrushHasFlowProfile());
				if (!PainterLib.getBrushHasFlowProfile()) {
					flowProfileText.setTextColor(ThemeManager.getIconColor());
					flowProfile.setAlpha(.2f);
				} else {
					flowProfileText.setTextColor(highlight);
					flowProfile.setAlpha(1f);
				}
				BrushSettingsDialog.updatePreview();
			}
		});
		if (!PainterLib.getBrushHasFlowProfile()) {
			flowProfileText.setTextColor(ThemeManager.getIconColor());
			flowProfile.setAlpha(.2f);
		} else {
			flowProfileText.setTextColor(highlight);
			flowProfile.setAlpha(1f);
		}
		UIManager.setPressAction(sizeProfile);
		sizeProfile.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor opens only while the size profile is enabled; a click on the dimmed
				// view does nothing.
				if (PainterLib.getBrushHasSizeProfile()) {
					editProfile(activity, v, 12, Strings.get(R.string.size));
				}
			}
		});
		// This ID must equal the one passed to editProfile above, so the view shows the same
		// profile the editor changes. The IDs are 12 for size, 13 for flow, 0 for pressure, 3 for
		// velocity and 6 for tilt.
		sizeProfile.setProfileID(12);
		UIManager.setPressAction(flowProfile);
		flowProfile.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Like the size view, the flow view opens its editor only while its flag is on.
				if (PainterLib.getBrushHasFlowProfile()) {
					editProfile(activity, v, 13, Strings.get(R.string.flow));
				}
			}
		});
		flowProfile.setProfileID(13);
		
		//Pressure
		final ProfileView pressureSizeProfile = (ProfileView) view.findViewById(R.id.pressure_effects_size_view);
		final TextView pressureEffectsSizeText = (TextView) view.findViewById(R.id.pressure_effects_size_text);
		UIManager.setPressAction(pressureEffectsSizeText);
		pressureEffectsSizeText.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressure, velocity and tilt repeat the size-profile pattern, each with its own
				// PainterLib flag and profile ID.
				PainterLib.setBrushPressureEffectsSize(!PainterLib.getBrushPressureEffectsSize());
				if (!PainterLib.getBrushPressureEffectsSize()) {
					pressureEffectsSizeText.setTextColor(ThemeManager.getIconColor());
					pressureSizeProfile.setAlpha(.2f);
				} else {
					pressureEffectsSizeText.setTextColor(highlight);
					pressureSizeProfile.setAlpha(1f);
				}
				BrushSettingsDialog.updatePreview();
			}
		});
		if (!PainterLib.getBrushPressureEffectsSize()) {
			pressureEffectsSizeText.setTextColor(ThemeManager.getIconColor());
			pressureSizeProfile.setAlpha(.2f);
		} else {
			pressureEffectsSizeText.setTextColor(highlight);
			pressureSizeProfile.setAlpha(1f);
		}
		UIManager.setPressAction(pressureSizeProfile);
		pressureSizeProfile.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PainterLib.getBrushPressureEffectsSize()) {
					editProfile(activity, v, 0, Strings.get(R.string.pressure) + " - " + Strings.get(R.string.size));
				}
			}
		});
		pressureSizeProfile.setProfileID(0);
		
		//Velocity
		final ProfileView velocitySizeProfile = (ProfileView) view.findViewById(R.id.velocity_effects_size_view);
		final TextView velocityEffectsSizeText = (TextView) view.findViewById(R.id.velocity_effects_size_text);
		UIManager.setPressAction(velocityEffectsSizeText);
		velocityEffectsSizeText.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle, re-read and style exactly as in the pressure block, using the velocity
				// flag.
				PainterLib.setBrushVelocityEffectsSize(!PainterLib.getBrushVelocityEffectsSize());
				if (!PainterLib.getBrushVelocityEffectsSize()) {
					velocityEffectsSizeText.setTextColor(ThemeManager.getIconColor());
					velocitySizeProfile.setAlpha(.2f);
				} else {
					velocityEffectsSizeText.setTextColor(highlight);
					velocitySizeProfile.setAlpha(1f);
				}
				BrushSettingsDialog.updatePreview();
			}
		});
		if (!PainterLib.getBrushVelocityEffectsSize()) {
			velocityEffectsSizeText.setTextColor(ThemeManager.getIconColor());
			velocitySizeProfile.setAlpha(.2f);
		} else {
			velocityEffectsSizeText.setTextColor(highlight);
			velocitySizeProfile.setAlpha(1f);
		}
		UIManager.setPressAction(velocitySizeProfile);
		velocitySizeProfile.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PainterLib.getBrushVelocityEffectsSize()) {
					// The dialog title joins two localized strings with " - "; profile ID 3
					// matches setProfileID below.
					editProfile(activity, v, 3, Strings.get(R.string.velocity) + " - " + Strings.get(R.string.size));
				}
			}
		});
		velocitySizeProfile.setProfileID(3);
		
		//Tilt
		final ProfileView tiltSizeProfile = (ProfileView) view.findViewById(R.id.tilt_effects_size_view);
		final TextView tiltEffectsSizeText = (TextView) view.findViewById(R.id.tilt_effects_size_text);
		UIManager.setPressAction(tiltEffectsSizeText);
		tiltEffectsSizeText.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern again, using the tilt flag; the tilt profile view below uses ID 6.
				PainterLib.setBrushTiltEffectsSize(!PainterLib.getBrushTiltEffectsSize());
				if (!PainterLib.getBrushTiltEffectsSize()) {
					tiltEffectsSizeText.setTextColor(ThemeManager.getIconColor());
					tiltSizeProfile.setAlpha(.2f);
				} else {
					tiltEffectsSizeText.setTextColor(highlight);
					tiltSizeProfile.setAlpha(1f);
				}
				BrushSettingsDialog.updatePreview();
			}
		});
		if (!PainterLib.getBrushTiltEffectsSize()) {
			tiltEffectsSizeText.setTextColor(ThemeManager.getIconColor());
			tiltSizeProfile.setAlpha(.2f);
		} else {
			tiltEffectsSizeText.setTextColor(highlight);
			tiltSizeProfile.setAlpha(1f);
		}
		UIManager.setPressAction(tiltSizeProfile);
		tiltSizeProfile.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PainterLib.getBrushTiltEffectsSize()) {
					editProfile(activity, v, 6, Strings.get(R.string.tilt) + " - " + Strings.get(R.string.size));
				}
			}
		});
		tiltSizeProfile.setProfileID(6);
		
		/*
		 * Tilt
		 */
		final TextView tiltOffsetValue = (TextView) view.findViewById(R.id.tilt_offset_value);
		CustomSeekBar tiltOffsetSeek = (CustomSeekBar) view.findViewById(R.id.tilt_offset_seek);
		// With the middle pivot and a maximum of 100, zero offset sits at position 50.
		tiltOffsetSeek.setMiddlePivot(true);
		tiltOffsetSeek.setMax(100);
		UIManager.setSliderControl(activity, tiltOffsetSeek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Maps positions 0 to 100 to an offset of -1 to 1 and a label of -100 to 100.
				// Progress 75 stores 0.5 and shows 50.
				PainterLib.setBrushTiltOffset((progress/100f - .5f) * 2);
				tiltOffsetValue.setText((progress - 50) * 2 + "");
				BrushSettingsDialog.updatePreview();
			}
		});
		// Inverse of the mapping above: an offset of -0.5 opens at (-0.25 + 0.5) × 100 = 25.
		tiltOffsetSeek.setProgress((int) ((PainterLib.getBrushTiltOffset()/2f + .5f) * 100));
		
		final TextView jitterStepSizeSeekVal = (TextView) view.findViewById(R.id.jitter_step_size_seek_value);
		CustomSeekBar jitterStepSizeSeek = (CustomSeekBar) view.findViewById(R.id.jitter_step_size_seek);
		jitterStepSizeSeek.setMax(100);
		UIManager.setSliderControl(activity, jitterStepSizeSeek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Stored as a fraction of 100, while the label shows the raw position without a
				// percent sign.
				PainterLib.setBrushJitterSize(progress/100f);
				jitterStepSizeSeekVal.setText(progress+"");
				BrushSettingsDialog.updatePreview();
			}
		});
		jitterStepSizeSeek.setProgress((int) (PainterLib.getBrushJitterSize()*100));
	}

	@Override
	public View getView(Activity activity) {
		// Inflates with no parent, so the root element's layout parameters are not resolved
		// against a container. Each call builds a new view, replaces the one in the inherited
		// field, and then binds it.
		view = activity.getLayoutInflater().inflate(R.layout.settings_brush_stroke, null);
		bindSettings(activity, view);
		return view;
	}
	
}
