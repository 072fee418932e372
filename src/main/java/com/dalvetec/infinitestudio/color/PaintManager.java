/*
 * Holds the current brush settings in static fields shared across the app and turns them into a
 * PaintTracer. init loads saved preferences and then calls create, which rebuilds the shared paint
 * and a separate secondary effect from those fields. After any field changes, create must be
 * called again before paint reflects them. createString encodes the settings as colon-separated
 * text. getDemoPaint builds a separate, size-clamped paint for previews without touching the
 * shared one, and small helpers map stored ints to Paint enums and format values.
 */
package com.dalvetec.infinitestudio.color;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.preference.PreferenceManager;

public class PaintManager {
	
	/**
	 * Shared paint read by callers; create() replaces it with a new instance, so references taken
	 * before a create() call keep the old settings.
	 */
	public static PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);

	public static final int BLUR_NORMAL = 0;
	public static final int BLUR_INNER = 1;
	public static final int BLUR_OUTER = 2;
	public static final int BLUR_SOLID = 3;

	public static final int SHADOW_OUTER = 0;

	public static final String PREF_STYLE = "PREF_STYLE";
	public static final int STYLE_FILL = 0;
	public static final int STYLE_FILL_AND_STROKE = 1;
	public static final int STYLE_STROKE = 2;
	public static int style;

	public static final String PREF_WIDTH = "PREF_WIDTH";
	public static final String PREF_CAP = "PREF_CAP";
	public static final int CAP_BUTT = 0;
	public static final int CAP_ROUND = 1;
	public static final int CAP_SQUARE = 2;

	public static final String PREF_JOIN = "PREF_JOIN";
	public static final int JOIN_BEVEL = 0;
	public static final int JOIN_MITER = 1;
	public static final int JOIN_ROUND = 2;

	public static int color = Color.BLACK;
	public static int alpha = 255;
	public static float flow = 255;
	public static float width = 50;
	public static int cap = CAP_ROUND;
	public static int join = JOIN_MITER;

	public static final String PREF_SPECIAL = "PREF_SPECIAL";
	public static final int SPECIAL_ = 0;
	public static int special;

	public static final int SPECIAL_NONE = 0;
	public static final int SPECIAL_BLUR = 1;
	public static final String PREF_BLUR_TYPE = "PREF_BLUR_TYPE";
	public static int blurType;
	public static final String PREF_BLUR_RADIUS = "PREF_BLUR_RADIUS";
	public static float blurRadius = 5f;

	public static final int SPECIAL_EMBOSS = 2;
	public static final String PREF_EMBOSS_X = "PREF_EMBOSS_X";
	public static final String PREF_EMBOSS_Y = "PREF_EMBOSS_Y";
	public static final String PREF_EMBOSS_Z = "PREF_EMBOSS_Z";
	public static final String PREF_EMBOSS_AMBIENT = "PREF_EMBOSS_AMBIENT";
	public static final String PREF_EMBOSS_SPECULAR = "PREF_EMBOSS_SPECULAR";
	public static final String PREF_EMBOSS_BLUR = "PREF_EMBOSS_BLUR";
	public static float[] embossDirection = new float[] { .5f, .5f, .5f };
	public static float embossAmbient;
	public static float embossSpecular;
	public static float embossBlurRadius = 5f;

	public static final int SPECIAL_SHADOW = 3;
	public static final String PREF_SHADOW_TYPE = "PREF_SHADOW_TYPE";
	public static int shadowType;
	public static final String PREF_SHADOW_BLUR = "PREF_SHADOW_BLUR";
	public static float shadowRadius = 5f;
	public static final String PREF_SHADOW_DX = "PREF_SHADOW_DX";
	public static float shadowDX;
	public static final String PREF_SHADOW_DY = "PREF_SHADOW_DY";
	public static float shadowDY;
	public static int shadowColor = Color.BLACK;

	public static final int SPECIAL_CLIP = 4;
	
	public static int special2;
	public static int blurType2;
	public static float blurRadius2 = 5f;
	
	public static float[] embossDirection2 = new float[] { .5f, .5f, .5f };
	public static float embossAmbient2;
	public static float embossSpecular2;
	public static float embossBlurRadius2 = 5f;

	public static int shadowType2;
	public static float shadowRadius2 = 5f;
	public static float shadowDX2;
	public static float shadowDY2;
	public static int shadowColor2 = Color.BLACK;
	/**
	 * Secondary effect kept apart from paint; create() sets it from special2 and the fields ending
	 * in 2, and null means no effect.
	 */
	public static PaintTracer.Effect effect = null;

	public static boolean cut;
	public static final String PREF_SCALE = "PREF_SCALE";
	public static boolean scale;
	
	private static SharedPreferences prefs;
	
	/**
	 * Defaults here can differ from the field initializers: join falls back to JOIN_ROUND although
	 * the field starts as JOIN_MITER, and emboss direction falls back to .2, .2, .5. Color, alpha
	 * and width are not loaded, so they keep their current values.
	 */
	public static void init(Context activity){
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		cap = prefs.getInt(PREF_CAP, CAP_ROUND);
		join = prefs.getInt(PREF_JOIN, JOIN_ROUND);
		style = prefs.getInt(PREF_STYLE, STYLE_FILL);
		special = prefs.getInt(PREF_SPECIAL, 0);
		blurType = prefs.getInt(PREF_BLUR_TYPE, 0);
		blurRadius = prefs.getFloat(PREF_BLUR_RADIUS, 5);
		embossDirection[0] = prefs.getFloat(PREF_EMBOSS_X, .2f);
		embossDirection[1] = prefs.getFloat(PREF_EMBOSS_Y, .2f);
		embossDirection[2] = prefs.getFloat(PREF_EMBOSS_Z, .5f);
		embossAmbient = prefs.getFloat(PREF_EMBOSS_AMBIENT, .4f);
		embossSpecular = prefs.getFloat(PREF_EMBOSS_SPECULAR, 3);
		embossBlurRadius = prefs.getFloat(PREF_EMBOSS_BLUR, 5);
		shadowRadius = prefs.getFloat(PREF_SHADOW_BLUR, 5);
		shadowDX = prefs.getFloat(PREF_SHADOW_DX, 5);
		shadowDY = prefs.getFloat(PREF_SHADOW_DY, 5);
		// shadowColor is not stored in preferences and is reset to black on each init.
		shadowColor = Color.BLACK;
		shadowType = prefs.getInt(PREF_SHADOW_TYPE, SHADOW_OUTER);
		
		// The secondary settings read the same preference keys as the primary ones, so after init
		// both sets hold equal values. special2 is not loaded, so it stays at its current value.
		blurType2 = prefs.getInt(PREF_BLUR_TYPE, 0);
		blurRadius2 = prefs.getFloat(PREF_BLUR_RADIUS, 5);
		embossDirection2[0] = prefs.getFloat(PREF_EMBOSS_X, .2f);
		embossDirection2[1] = prefs.getFloat(PREF_EMBOSS_Y, .2f);
		embossDirection2[2] = prefs.getFloat(PREF_EMBOSS_Z, .5f);
		embossAmbient2 = prefs.getFloat(PREF_EMBOSS_AMBIENT, .4f);
		embossSpecular2 = prefs.getFloat(PREF_EMBOSS_SPECULAR, 3);
		embossBlurRadius2 = prefs.getFloat(PREF_EMBOSS_BLUR, 5);
		shadowRadius2 = prefs.getFloat(PREF_SHADOW_BLUR, 5);
		shadowDX2 = prefs.getFloat(PREF_SHADOW_DX, 5);
		shadowDY2 = prefs.getFloat(PREF_SHADOW_DY, 5);
		shadowColor2 = Color.BLACK;
		shadowType2 = prefs.getInt(PREF_SHADOW_TYPE, SHADOW_OUTER);
		
		scale = prefs.getBoolean(PREF_SCALE, true);
		
		// Runs only after every field is loaded, since create reads them all.
		create();
	}

	/**
	 * Always starts from a fresh PaintTracer, so settings from the previous paint never carry
	 * over. A value that matches no case in a switch leaves that property at the Paint default.
	 */
	public static void create() {
		paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		paint.clearEffects();
		paint.setDither(true);
		paint.setColor(color);
		// Alpha is set after color because setColor also takes alpha from the color's top byte;
		// with alpha 255 and color 0x80FF0000 the paint ends up fully opaque red.
		paint.setAlpha(alpha);
		paint.setStrokeWidth(width);
		switch (cap) {
		case CAP_BUTT:
			paint.setStrokeCap(Paint.Cap.BUTT);
			break;
		case CAP_ROUND:
			paint.setStrokeCap(Paint.Cap.ROUND);
			break;
		case CAP_SQUARE:
			paint.setStrokeCap(Paint.Cap.SQUARE);
			break;
		}
		switch (join) {
		case JOIN_BEVEL:
			paint.setStrokeJoin(Paint.Join.BEVEL);
			break;
		case JOIN_MITER:
			paint.setStrokeJoin(Paint.Join.MITER);
			break;
		case JOIN_ROUND:
			paint.setStrokeJoin(Paint.Join.ROUND);
			break;
		}
		switch (style) {
		case STYLE_FILL:
			paint.setStyle(Paint.Style.FILL);
			break;
		case STYLE_STROKE:
			paint.setStyle(Paint.Style.STROKE);
			break;
		case STYLE_FILL_AND_STROKE:
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			break;
		}

		// Only one primary effect applies at a time; SPECIAL_NONE and unknown values add none.
		switch (special) {
		case SPECIAL_BLUR:
			// blurType is passed through unchanged; a value outside 0 to 3 sets no mask.
			switch (blurType) {
			case BLUR_NORMAL:
				paint.setBlurMask(blurRadius, BLUR_NORMAL);
				break;
			case BLUR_INNER:
				paint.setBlurMask(blurRadius, BLUR_INNER);
				break;
			case BLUR_OUTER:
				paint.setBlurMask(blurRadius, BLUR_OUTER);
				break;
			case BLUR_SOLID:
				paint.setBlurMask(blurRadius, BLUR_SOLID);
				break;
			}
			break;
		case SPECIAL_EMBOSS:
			paint.setEmbossMask(embossDirection, embossAmbient, embossSpecular,
					embossBlurRadius);
			break;
		case SPECIAL_CLIP:
			// CLEAR mode erases whatever the paint covers instead of painting a color.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			break;
		case SPECIAL_SHADOW:
			paint.setupShadowLayer(shadowType, shadowRadius, shadowDX, shadowDY, shadowColor);
			break;
		}
		
		// Secondary effect, kept separately from the paint
		switch (special2) {
		// A special2 or blurType2 value that matches no case leaves effect as it was after the
		// previous call.
		case SPECIAL_NONE:
			effect = null;
			break;
		case SPECIAL_BLUR:
			switch (blurType2) {
			case BLUR_NORMAL:
				effect = new PaintTracer.BlurEffect(blurRadius2, BLUR_NORMAL);
				break;
			case BLUR_INNER:
				effect = new PaintTracer.BlurEffect(blurRadius2, BLUR_INNER);
				break;
			case BLUR_OUTER:
				effect = new PaintTracer.BlurEffect(blurRadius2, BLUR_OUTER);
				break;
			case BLUR_SOLID:
				effect = new PaintTracer.BlurEffect(blurRadius2, BLUR_SOLID);
				break;
			}
			break;
		case SPECIAL_EMBOSS:
			effect = new PaintTracer.EmbossEffect(embossDirection2, embossAmbient2, embossSpecular2, embossBlurRadius2);
			break;
		case SPECIAL_CLIP:
			effect = new PaintTracer.ClipEffect();
			break;
		case SPECIAL_SHADOW:
			effect = new PaintTracer.ShadowEffect(shadowType2, shadowRadius2, shadowDX2, shadowDY2, shadowColor2);
			break;
		}
		
	}

	/**
	 * Joins the settings with colons in a fixed order: style, then width, cap and join only for
	 * non-fill styles, then color, alpha, special and the fields of the chosen effect. For style
	 * 0, black, alpha 255 and special 0 the result is "0:-16777216:255:0". SPECIAL_CLIP adds no
	 * fields, and the secondary settings are not included.
	 */
	public static String createString() {
		StringBuilder b = new StringBuilder();
		b.append(style);
		if (style != STYLE_FILL) {
			b.append(":");
			b.append(width);
			b.append(":");
			b.append(cap);
			b.append(":");
			b.append(join);
		}
		b.append(":");
		b.append(color);
		b.append(":");
		b.append(alpha);
		b.append(":");
		b.append(special);
		switch (special) {
		case SPECIAL_BLUR:
			b.append(":");
			b.append(blurType);
			b.append(":");
			b.append(blurRadius);

			break;
		case SPECIAL_EMBOSS:
			b.append(":");
			b.append(embossDirection[0]);
			b.append(":");
			b.append(embossDirection[1]);
			b.append(":");
			b.append(embossDirection[2]);
			b.append(":");
			b.append(embossAmbient);
			b.append(":");
			b.append(embossSpecular);
			b.append(":");
			b.append(embossBlurRadius);
			break;
		case SPECIAL_SHADOW:
			b.append(":");
			b.append(shadowType);
			b.append(":");
			b.append(shadowRadius);
			b.append(":");
			b.append(shadowDX);
			b.append(":");
			b.append(shadowDY);
			b.append(":");
			b.append(shadowColor);
			break;
		}
		return b.toString();
	}
	
	/**
	 * Builds a new paint for a small preview and leaves paint unchanged. Alpha is forced to 255,
	 * width is capped at 8 and blur radii at 6, so a width of 50 draws at 8. SPECIAL_CLIP is not
	 * applied here.
	 */
	public static PaintTracer getDemoPaint() {
		PaintTracer p = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		p.setDither(true);
		p.setColor(color);
		p.setAlpha(255);
		p.setStrokeWidth(width > 8 ? 8 : width);
		switch (cap) {
		case CAP_BUTT:
			p.setStrokeCap(Paint.Cap.BUTT);
			break;
		case CAP_ROUND:
			p.setStrokeCap(Paint.Cap.ROUND);
			break;
		case CAP_SQUARE:
			p.setStrokeCap(Paint.Cap.SQUARE);
			break;
		}
		switch (join) {
		case JOIN_BEVEL:
			p.setStrokeJoin(Paint.Join.BEVEL);
			break;
		case JOIN_MITER:
			p.setStrokeJoin(Paint.Join.MITER);
			break;
		case JOIN_ROUND:
			p.setStrokeJoin(Paint.Join.ROUND);
			break;
		}
		switch (style) {
		case STYLE_FILL:
			p.setStyle(Paint.Style.FILL);
			break;
		case STYLE_STROKE:
			p.setStyle(Paint.Style.STROKE);
			break;
		case STYLE_FILL_AND_STROKE:
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			break;
		}
		switch (special) {
		case SPECIAL_BLUR:
			float radius = blurRadius > 6 ? 6 : blurRadius;
			switch (blurType) {
			case BLUR_NORMAL:
				p.setBlurMask(radius, BLUR_NORMAL);
				break;
			case BLUR_INNER:
				p.setBlurMask(radius, BLUR_INNER);
				break;
			case BLUR_OUTER:
				p.setBlurMask(radius, BLUR_OUTER);
				break;
			case BLUR_SOLID:
				p.setBlurMask(radius, BLUR_SOLID);
				break;
			}
			break;
		case SPECIAL_EMBOSS:
			float blur = embossBlurRadius > 6 ? 6 : embossBlurRadius;
			p.setEmbossMask(embossDirection, embossAmbient, embossSpecular,
					blur);
			break;
		case SPECIAL_SHADOW:
			// Clamp the shadow so it fits in the small preview
			float dx = shadowDX > 2 ? 2 : shadowDX;
			// Each offset ends up between -2 and 2; a shadowDX of -5 becomes -2, while 1.5 stays
			// 1.5.
			dx = dx < -2 ? -2 : dx;
			float dy = shadowDY > 2 ? 2 : shadowDY;
			dy = dy < -2 ? -2 : dy;
			float b = shadowRadius > 6 ? 6 : shadowRadius;
			p.setupShadowLayer(shadowType, b, dx, dy, shadowColor);
			
			// Unlike create(), the shadow layer is applied at once here, so the returned paint
			// already draws it.
			p.applyShadowLayer();
			break;
		}
		return p;
	}
	
	/**
	 * Unknown values fall back to ROUND.
	 */
	public static Paint.Cap getCap(int cap) {
		switch (cap) {
		case CAP_BUTT:
			return Paint.Cap.BUTT;
		case CAP_ROUND:
			return Paint.Cap.ROUND;
		case CAP_SQUARE:
			return Paint.Cap.SQUARE;
		}
		return Paint.Cap.ROUND;
	}

	/**
	 * Unknown values fall back to BEVEL.
	 */
	public static Paint.Join getJoin(int join) {
		switch (join) {
		case JOIN_BEVEL:
			return Paint.Join.BEVEL;
		case JOIN_MITER:
			return Paint.Join.MITER;
		case JOIN_ROUND:
			return Paint.Join.ROUND;
		}
		return Paint.Join.BEVEL;
	}

	/**
	 * Keeps the red, green and blue channels and sets alpha to 255; 0x80FF0000 becomes 0xFFFF0000.
	 */
	public static int getOpaqueColor(int color) {
		return Color.rgb(Color.red(color), Color.green(color),
				Color.blue(color));
	}

	/**
	 * Sizes under 10, including negatives, show one decimal place, so 7.5 gives "7.5"; larger
	 * sizes are truncated toward zero, so 12.9 gives "12". String.format uses the default locale,
	 * so the decimal separator may be a comma.
	 */
	public static CharSequence getSizeString(float size) {
		if (size < 10) {
			return "" + String.format("%.1f", size);
		} else {
			return "" + String.format("%d", (int) size);
		}
	}
	
}
