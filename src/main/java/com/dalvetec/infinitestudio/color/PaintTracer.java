/*
 * Extends the Android Paint so that the settings a drawing program changes (style, cap, join,
 * stroke width, color, alpha and one special effect) are also kept as plain int and effect fields
 * that can be written out and read back. The overridden setters and the effect methods keep those
 * fields in step with the platform paint, and each effect setter first calls clearEffects, so a
 * newly set effect replaces the previous one and is tagged by special. The fields feed three
 * formats: a colon-separated string (save to BufferedWriter, read by createFromString), a
 * big-endian binary stream (save to FileOutputStream, load from InputStream) and a keyed text
 * block (save to FileWriter, load from BufferedReader, which ends in refresh). Other methods scale
 * the paint for zoom, limit effect sizes, emit SVG style text and compare two paints.
 */
package com.dalvetec.infinitestudio.color;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A Paint extension that tracks its style, cap, join and effects so that it
 * can be serialized.
 */
public class PaintTracer extends Paint {

	/**
	 * Style code kept alongside the Paint style: 0 FILL, 1 FILL_AND_STROKE, 2 STROKE, as set in
	 * setStyle and read by every save. The initial 0 agrees with a fresh Paint, whose style is
	 * FILL.
	 */
	int style = 0;
	/**
	 * Cap code: 0 BUTT, 1 ROUND, 2 SQUARE. Starting at 0 agrees with the BUTT cap of a fresh
	 * Paint, and the keyed text format omits the cap line when the value is 0.
	 */
	public int cap = 0;
	/**
	 * Join code: 0 BEVEL, 1 MITER, 2 ROUND. Starting at 1 agrees with the MITER join of a fresh
	 * Paint, and the keyed text format omits the join line only when it is 1.
	 */
	public int join = 1;
	/**
	 * Which effect is held: 0 none, 1 blur, 2 emboss, 3 shadow, 4 clip. Every save writes it and
	 * chooses the payload by it, and transform and refresh read the matching effect field without
	 * a null check, so the tag and that field must change together.
	 */
	public int special = 0;

	static float pin = 2.0f;

	/**
	 * Tracked effects; the effect methods set one of these and clearEffects nulls them all
	 * together with special.
	 */
	BlurEffect blur = null;
	EmbossEffect emboss = null;
	ShadowEffect shadow = null;
	ClipEffect clip = null;
	GradientEffect gradient = null;
	PatternEffect pattern = null;

	/**
	 * True only after applyShadowLayer has pushed the recorded shadow to the Paint; set reads it
	 * to decide whether a copied shadow is also applied.
	 */
	boolean useShadow = false;

	public PaintTracer() {
	}

	/**
	 * Replaces the whole flag set with the given bits, for example Paint.ANTI_ALIAS_FLAG as passed
	 * by refresh and createFromString.
	 */
	public PaintTracer(int flags) {
		setFlags(flags);
	}

	/**
	 * Records the code before delegating, so the field mirrors the style last passed through this
	 * method; a null argument throws in the switch before the Paint is touched.
	 */
	@Override
	public void setStyle(Style paintStyle) {
		switch (paintStyle) {
		case FILL:
			style = 0;
			break;
		case FILL_AND_STROKE:
			style = 1;
			break;
		case STROKE:
			style = 2;
			break;
		}
		super.setStyle(paintStyle);
	}

	/**
	 * Same bookkeeping as setStyle, for the cap code.
	 */
	@Override
	public void setStrokeCap(Cap strokeCap) {
		switch (strokeCap) {
		case BUTT:
			cap = 0;
			break;
		case ROUND:
			cap = 1;
			break;
		case SQUARE:
			cap = 2;
			break;
		}
		super.setStrokeCap(strokeCap);
	}

	/**
	 * Same bookkeeping as setStyle, for the join code.
	 */
	@Override
	public void setStrokeJoin(Join strokeJoin) {
		switch (strokeJoin) {
		case BEVEL:
			join = 0;
			break;
		case MITER:
			join = 1;
			break;
		case ROUND:
			join = 2;
			break;
		}
		super.setStrokeJoin(strokeJoin);
	}

	/**
	 * Replaces any current effect with a blur mask. The mode is stored as given in BlurEffect, but
	 * only 0 to 3 pick NORMAL, INNER, OUTER or SOLID; any other mode draws as NORMAL while still
	 * being saved as the raw number. Example: setBlurMask(5f, 2) records blurType 2 and installs
	 * an OUTER blur of radius 5.
	 */
	public void setBlurMask(float radius, int mode) {
		clearEffects();
		blur = new BlurEffect(radius, mode);
		BlurMaskFilter.Blur blurStyle = BlurMaskFilter.Blur.NORMAL;
		switch (mode) {
		case 0:
			blurStyle = BlurMaskFilter.Blur.NORMAL;
			break;
		case 1:
			blurStyle = BlurMaskFilter.Blur.INNER;
			break;
		case 2:
			blurStyle = BlurMaskFilter.Blur.OUTER;
			break;
		case 3:
			blurStyle = BlurMaskFilter.Blur.SOLID;
			break;
		}
		special = 1;
		super.setMaskFilter(new BlurMaskFilter(radius, blurStyle));
	}

	/**
	 * Replaces any current effect with an emboss mask. The direction array is stored by reference
	 * in EmbossEffect, so later writes by the caller to that array change what save writes; set
	 * passes a fresh three-element copy.
	 */
	public void setEmbossMask(float[] direction, float ambient,
			float specular, float blurRadius) {
		clearEffects();
		emboss = new EmbossEffect(direction, ambient, specular, blurRadius);
		special = 2;
		super.setMaskFilter(new EmbossMaskFilter(direction, ambient, specular,
				blurRadius));
	}

	/**
	 * Records a shadow without showing it: clearEffects removes any shadow layer from the Paint
	 * and useShadow is reset, so nothing is drawn until applyShadowLayer is called. tempType is
	 * stored and saved but not used when drawing.
	 */
	public void setupShadowLayer(int tempType, float tempRadius, float tempDx,
			float tempDy, int tempShadowColor) {
		clearEffects();
		special = 3;
		shadow = new ShadowEffect(tempType, tempRadius, tempDx, tempDy,
				tempShadowColor);
		useShadow = false;
	}

	/**
	 * Pushes the recorded radius, offsets and color to Paint.setShadowLayer; does nothing when no
	 * shadow was recorded, so it must follow setupShadowLayer.
	 */
	public void applyShadowLayer() {
		if (shadow == null) {
			return;
		}
		useShadow = true;
		super.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color);
	}

	/**
	 * Drops both the recorded and the drawn shadow and sets special back to 0; unlike clearEffects
	 * it leaves the mask filter and transfer mode as they are.
	 */
	public void deleteShadowLayer() {
		useShadow = false;
		shadow = null;
		special = 0;
		super.clearShadowLayer();
	}

	/**
	 * Any transfer mode passed here, including null, is recorded as the clip effect with special
	 * 4, and copies and reloads rebuild it as PorterDuff CLEAR. clearEffects calls
	 * super.setXfermode directly, so it does not come back through this override.
	 */
	@Override
	public Xfermode setXfermode(Xfermode xfermode) {
		clearEffects();
		special = 4;
		clip = new ClipEffect();
		return super.setXfermode(xfermode);
	}

	/**
	 * Copies src in two passes: first the tracked codes and effect through this class's own
	 * methods, so the fields here match src, then Paint.set copies the platform state. Only the
	 * first non-null effect in the order blur, emboss, shadow, clip is replayed; with none,
	 * effects are cleared.
	 */
	public void set(PaintTracer src) {
		setStyle(src.getStyle());
		setStrokeCap(src.getStrokeCap());
		setStrokeJoin(src.getStrokeJoin());

		if (src.blur != null) {
			setBlurMask(src.blur.radius, src.blur.blurType);
		} else if (src.emboss != null) {
			// Copies the three direction values into a new array so the two paints do not share
			// it.
			setEmbossMask(new float[] { src.emboss.direction[0],
					src.emboss.direction[1], src.emboss.direction[2] },
					src.emboss.ambience, src.emboss.specularity,
					src.emboss.radius);
		} else if (src.shadow != null) {
			setupShadowLayer(src.shadow.type, src.shadow.radius,
					src.shadow.dx, src.shadow.dy, src.shadow.color);
			// The shadow is drawn on this paint only if it was drawn on src.
			if (src.useShadow) {
				applyShadowLayer();
			}
		} else if (src.clip != null) {
			setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			clearEffects();
		}

		// Runs last so the platform settings come from src, while the tracked fields stay as the
		// calls above set them.
		super.set(src);
	}

	/**
	 * Multiplies size-dependent values by relativeZoom. Example with relativeZoom 2: a stroke
	 * width of 3 becomes 6, a blur radius of 4 becomes 8 and a text size of 12 becomes 24. Filled
	 * paints (style 0) keep their stroke width, the emboss keeps its light values, the shadow
	 * keeps its color, and a clip (special 4) has nothing to scale.
	 */
	public void transform(float relativeZoom){
		if(style != 0){
			setStrokeWidth(getStrokeWidth()*relativeZoom);
		}

		switch(special){
		case 1:
			setBlurMask(blur.radius*relativeZoom,blur.blurType);
			break;
		case 2:
			setEmbossMask(emboss.direction, emboss.ambience, emboss.specularity, emboss.radius*relativeZoom);
			break;
		case 3:
			// Offsets scale with the radius so the shadow keeps its place relative to the shape;
			// the shadow is re-recorded through setupShadowLayer.
			setupShadowLayer(shadow.type, shadow.radius*relativeZoom, shadow.dx*relativeZoom, shadow.dy*relativeZoom, shadow.color);
			break;
		}

		{
			// Text size is scaled for every style and effect.
			setTextSize(getTextSize() * relativeZoom);
		}

	}

	/**
	 * True for any effect code from 1 to 4.
	 */
	public boolean hasSpecial() {
		return (special != 0);
	}

	/**
	 * The effect getters return the live objects; changing their fields alters what save writes
	 * but not the Paint until that effect's apply is called.
	 */
	public ShadowEffect getShadow() {
		return shadow;
	}

	public BlurEffect getBlur() {
		return blur;
	}

	public EmbossEffect getEmboss() {
		return emboss;
	}

	/**
	 * Resets the paint to having no effect. It clears the mask filter, the shadow layer and the
	 * transfer mode on the Paint, as well as the tracked blur, emboss, shadow and clip.
	 */
	public void clearEffects() {
		blur = null;
		emboss = null;
		shadow = null;
		clip = null;
		special = 0;
		super.clearShadowLayer();
		useShadow = false;
		// Passing null removes any mask filter, which is how a blur or emboss is dropped from the
		// Paint.
		super.setMaskFilter(null);
		super.setXfermode(null);
	}

	/**
	 * Writes the colon-separated form read back by createFromString: style, then width, cap and
	 * join only for non-fill styles, then color, alpha, special and the effect payload. Example: a
	 * stroke of width 4.0 with round cap and round join in opaque black with no effect gives
	 * "2:4.0:1:2:-16777216:255:0"; the same paint filled gives "0:-16777216:255:0". No line end is
	 * written.
	 */
	public void save(BufferedWriter bw) throws IOException {
		bw.write(Integer.toString(style));
		if (style != 0) {
			bw.write(":");
			bw.write(Float.toString(getStrokeWidth()));
			bw.write(":");
			bw.write(Integer.toString(cap));
			bw.write(":");
			bw.write(Integer.toString(join));
		}
		bw.write(":");
		bw.write(Integer.toString(getColor()));
		bw.write(":");
		bw.write(Integer.toString(getAlpha()));
		bw.write(":");
		bw.write(Integer.toString(special));
		// Clip (special 4) and no effect write nothing after the special code.
		switch (special) {
		case 1:
			bw.write(":");
			bw.write(Integer.toString(blur.blurType));
			bw.write(":");
			bw.write(Float.toString(blur.radius));
			break;
		case 2:
			bw.write(":");
			bw.write(Float.toString(emboss.direction[0]));
			bw.write(":");
			bw.write(Float.toString(emboss.direction[1]));
			bw.write(":");
			bw.write(Float.toString(emboss.direction[2]));
			bw.write(":");
			bw.write(Float.toString(emboss.ambience));
			bw.write(":");
			bw.write(Float.toString(emboss.specularity));
			bw.write(":");
			bw.write(Float.toString(emboss.radius));
			break;
		case 3:
			bw.write(":");
			bw.write(Integer.toString(shadow.type));
			bw.write(":");
			bw.write(Float.toString(shadow.radius));
			bw.write(":");
			bw.write(Float.toString(shadow.dx));
			bw.write(":");
			bw.write(Float.toString(shadow.dy));
			bw.write(":");
			bw.write(Integer.toString(shadow.color));

			break;
		}
	}

	/**
	 * Builds an SVG style attribute value from color, alpha, width, cap and join. Color goes out
	 * as rgb() and alpha as a 0 to 1 opacity; for example color 0xFF336699 on a fill paint with
	 * the default join gives "fill:rgb(51,102,153); fill-opacity:1.0; stroke-linejoin: miter".
	 * Effects are not included, and a style code outside 0 to 2 returns an empty string.
	 */
	public String toSVG(){
		int c = getColor();
		String r = Integer.toString(Color.red(c));
		String g = Integer.toString(Color.green(c));
		String b = Integer.toString(Color.blue(c));
		String rgb = "rgb(" + r + "," + g + "," + b + ")";
		// Alpha 0 to 255 becomes an opacity, so 255 gives 1.0 and 128 gives about 0.502.
		float a = (float)getAlpha() / 255f;
		String cap = "";
		// Only the stroke style writes the cap; codes outside 0 to 2 leave cap or join as an empty
		// string.
		switch(this.cap){
		case 0:
			cap = "butt";
			break;
		case 1:
			cap = "round";
			break;
		case 2:
			cap  = "square";
			break;
		}
		String join = "";
		switch(this.join){
		case 0:
			join = "bevel";
			break;
		case 1:
			join = "miter";
			break;
		case 2:
			join = "round";
			break;
		}
		String specs = "";
		switch(this.style){
		case 0:
			specs = "fill:"+rgb+"; fill-opacity:"+a+"; stroke-linejoin: " + join;
			break;
		case 1:
			specs = "stroke:"+rgb+"; stroke-width:"+getStrokeWidth()+"; fill:"+rgb+"; stroke-opacity:"+a+"; fill-opacity:"+a+"; stroke-linejoin: " + join;
			break;
		case 2:
			specs = "stroke:"+rgb+"; stroke-width:"+getStrokeWidth()+"; fill:none; stroke-opacity:"+a+"; stroke-linecap: "+cap+"; stroke-linejoin: " + join;
			break;
		}
		return specs;
	}

	/**
	 * Returns a fixed defs block declaring a filter with id "special" that applies a Gaussian blur
	 * of standard deviation 4; it does not read the paint's fields, so every call gives the same
	 * text.
	 */
	public String specialToSVG(){
		String specs = "";
		specs += "<defs>\n";
		specs += "<filter id=\"special\" x=\"0\" y=\"0\" width=\"200%\" height=\"200%\">\n";
		specs += "<feGaussianBlur in=\"SourceGraphic\" stdDeviation=\"4\"/>\n";
		specs += "</filter>\n";
		specs += "</defs>\n";
		return specs;
	}

	/**
	 * Binary form of the same sequence as the colon string: each value takes four bytes,
	 * big-endian as ByteBuffer writes by default, with ints and floats in their 32-bit layout. A
	 * filled paint with no effect takes 16 bytes; a stroke paint with a blur takes 36 (nine
	 * values). load(InputStream, ByteBuffer) must read fields in exactly this order.
	 */
	public void save(FileOutputStream fos) throws IOException {
		// style
		fos.write(ByteBuffer.allocate(4).putInt(style).array());
		if (style != 0) {
			// size
			fos.write(ByteBuffer.allocate(4).putFloat(getStrokeWidth()).array());
			// cap
			fos.write(ByteBuffer.allocate(4).putInt(cap).array());
			// join
			fos.write(ByteBuffer.allocate(4).putInt(join).array());
		}
		// color
		fos.write(ByteBuffer.allocate(4).putInt(getColor()).array());
		// alpha
		fos.write(ByteBuffer.allocate(4).putInt(getAlpha()).array());
		// special
		fos.write(ByteBuffer.allocate(4).putInt(special).array());

		// Clip (4) writes only its code; load rebuilds it from the code alone.
		switch (special) {
		case 1:
			fos.write(ByteBuffer.allocate(4).putInt(blur.blurType).array()); // blurType
			fos.write(ByteBuffer.allocate(4).putFloat(blur.radius).array()); // blur radius
			break;
		case 2:
			fos.write(ByteBuffer.allocate(4).putFloat(emboss.direction[0]).array());
			fos.write(ByteBuffer.allocate(4).putFloat(emboss.direction[1]).array());
			fos.write(ByteBuffer.allocate(4).putFloat(emboss.direction[2]).array());
			fos.write(ByteBuffer.allocate(4).putFloat(emboss.ambience).array());
			fos.write(ByteBuffer.allocate(4).putFloat(emboss.specularity).array());
			fos.write(ByteBuffer.allocate(4).putFloat(emboss.radius).array());
			break;
		case 3:
			fos.write(ByteBuffer.allocate(4).putInt(shadow.type).array());
			fos.write(ByteBuffer.allocate(4).putFloat(shadow.radius).array());
			fos.write(ByteBuffer.allocate(4).putFloat(shadow.dx).array());
			fos.write(ByteBuffer.allocate(4).putFloat(shadow.dy).array());
			fos.write(ByteBuffer.allocate(4).putInt(shadow.color).array());

			break;
		}
	}

	/**
	 * Reads back what save(FileOutputStream) writes, one four-byte value at a time staged in
	 * buffer. The buffer must hold at least four bytes, start at position 0 and use big-endian
	 * order to match save; each value is rewound after putting and after reading so the next one
	 * lands at position 0 again. Values are applied as they are read, through the overridden
	 * setters, so the tracked fields stay in line with the Paint.
	 */
	public void load(InputStream is, ByteBuffer buffer) throws IOException {
		int rawBytes = 0;
		// style
		{
			// Only the first byte of each value is checked for end of stream; on -1 the method
			// returns, keeping whatever was applied before that point, and the byte already put
			// leaves the buffer at position 1. An empty stream leaves the paint unchanged.
			rawBytes = is.read();
			buffer.put((byte) rawBytes);
			if (rawBytes == -1) {
				return;
			}
			for (int i = 1; i < 4; i++) {
				buffer.put((byte) is.read());
			}
			((Buffer) buffer).rewind();
			// Under the default order, bytes 00 00 00 02 give style 2.
			style = buffer.getInt();
			((Buffer) buffer).rewind();
		}
		// An unknown code stays in the style field but leaves the Paint style unchanged.
		switch (style) {
		case 0:
			setStyle(Style.FILL);
			break;
		case 1:
			setStyle(Style.FILL_AND_STROKE);
			break;
		case 2:
			setStyle(Style.STROKE);
			break;
		}
		// size
		if (style != 0) {
			// Width, cap and join exist in the stream only for stroking styles, matching save.
			rawBytes = is.read();
			buffer.put((byte) rawBytes);
			if (rawBytes == -1) {
				return;
			}
			for (int i = 1; i < 4; i++) {
				buffer.put((byte) is.read());
			}
			((Buffer) buffer).rewind();
			setStrokeWidth(buffer.getFloat());
			((Buffer) buffer).rewind();
			// cap
			{
				rawBytes = is.read();
				buffer.put((byte) rawBytes);
				if (rawBytes == -1) {
					return;
				}
				for (int i = 1; i < 4; i++) {
					buffer.put((byte) is.read());
				}
				((Buffer) buffer).rewind();
				cap = buffer.getInt();
				((Buffer) buffer).rewind();
			}
			// join
			{
				rawBytes = is.read();
				buffer.put((byte) rawBytes);
				if (rawBytes == -1) {
					return;
				}
				for (int i = 1; i < 4; i++) {
					buffer.put((byte) is.read());
				}
				((Buffer) buffer).rewind();
				join = buffer.getInt();
				((Buffer) buffer).rewind();
			}
			// Cap and join are both read before either is pushed through its setter; unknown codes
			// stay in the fields but do not reach the Paint.
			switch (cap) {
			case 0:
				setStrokeCap(Cap.BUTT);
				break;
			case 1:
				setStrokeCap(Cap.ROUND);
				break;
			case 2:
				setStrokeCap(Cap.SQUARE);
				break;
			}
			switch (join) {
			case 0:
				setStrokeJoin(Join.BEVEL);
				break;
			case 1:
				setStrokeJoin(Join.MITER);
				break;
			case 2:
				setStrokeJoin(Join.ROUND);
				break;
			}
		}
		// color
		{
			rawBytes = is.read();
			buffer.put((byte) rawBytes);
			if (rawBytes == -1) {
				return;
			}
			for (int i = 1; i < 4; i++) {
				buffer.put((byte) is.read());
			}
			((Buffer) buffer).rewind();
			// setColor also sets alpha from the color's top byte; the separate alpha value read
			// next overrides it, so the stored alpha wins.
			setColor(buffer.getInt());
			((Buffer) buffer).rewind();
		}
		// alpha
		{
			rawBytes = is.read();
			buffer.put((byte) rawBytes);
			if (rawBytes == -1) {
				return;
			}
			for (int i = 1; i < 4; i++) {
				buffer.put((byte) is.read());
			}
			((Buffer) buffer).rewind();
			setAlpha(buffer.getInt());
			((Buffer) buffer).rewind();
		}
		// special
		{
			rawBytes = is.read();
			buffer.put((byte) rawBytes);
			if (rawBytes == -1) {
				return;
			}
			for (int i = 1; i < 4; i++) {
				buffer.put((byte) is.read());
			}
			((Buffer) buffer).rewind();
			special = buffer.getInt();
			((Buffer) buffer).rewind();
		}
		// Each effect's values are collected into locals and handed to its setter in one call,
		// which clears any previous effect and sets special again.
		switch (special) {
		case 1:
			int tempBlurType = 0;
			float tempBlurRadius = 0;
			// blurType
			{
				rawBytes = is.read();
				buffer.put((byte) rawBytes);
				if (rawBytes == -1) {
					return;
				}
				for (int i = 1; i < 4; i++) {
					buffer.put((byte) is.read());
				}
				((Buffer) buffer).rewind();
				tempBlurType = buffer.getInt();
				((Buffer) buffer).rewind();
			}
			// blur radius
			{
				rawBytes = is.read();
				buffer.put((byte) rawBytes);
				if (rawBytes == -1) {
					return;
				}
				for (int i = 1; i < 4; i++) {
					buffer.put((byte) is.read());
				}
				((Buffer) buffer).rewind();
				tempBlurRadius = buffer.getFloat();
				((Buffer) buffer).rewind();
			}
			// Arguments go in (radius, type) order, the reverse of the stream order.
			setBlurMask(tempBlurRadius, tempBlurType);
			break;
		case 2:
			float[] tempEmbossDirection = new float[3];
			float tempEmbossAmbient = 0;
			float tempEmbossSpecular = 0;
			float tempEmbossRadius = 0;
			// direction 0
			{
				rawBytes = is.read();
				buffer.put((byte) rawBytes);
				if (rawBytes == -1) {
					return;
				}
				for (int i = 1; i < 4; i++) {
					buffer.put((byte) is.read());
				}
				((Buffer) buffer).rewind();
				tempEmbossDirection[0] = buffer.getFloat();
				((Buffer) buffer).rewind();
			}
			// direction 1
			{
				rawBytes = is.read();
				buffer.put((byte) rawBytes);
				if (rawBytes == -1) {
					return;
				}
				for (int i = 1; i < 4; i++) {
					buffer.put((byte) is.read());
				}
				((Buffer) buffer).rewind();
				tempEmbossDirection[1] = buffer.getFloat();
				((Buffer) buffer).rewind();
			}
			// direction 2
			{
				rawBytes = is.read();
				buffer.put((byte) rawBytes);
				if (rawBytes == -1) {
					return;
				}
				for (int i = 1; i < 4; i++) {
					buffer.put((byte) is.read());
				}
				((Buffer) buffer).rewind();
				tempEmbossDirection[2] = buffer.getFloat();
				((Buffer) buffer).rewind();
			}
			// ambient light
			{
				rawBytes = is.read();
				buffer.put((byte) rawBytes);
				if (rawBytes == -1) {
					return;
				}
				for (int i = 1; i < 4; i++) {
					buffer.put((byte) is.read());
				}
				((Buffer) buffer).rewind();
				tempEmbossAmbient = buffer.getFloat();
				((Buffer) buffer).rewind();
			}
			// specular reflection
			{
				rawBytes = is.read();
				buffer.put((byte) rawBytes);
				if (rawBytes == -1) {
					return;
				}
				for (int i = 1; i < 4; i++) {
					buffer.put((byte) is.read());
				}
				((Buffer) buffer).rewind();
				tempEmbossSpecular = buffer.getFloat();
				((Buffer) buffer).rewind();
			}
			// blur radius
			{
				rawBytes = is.read();
				buffer.put((byte) rawBytes);
				if (rawBytes == -1) {
					return;
				}
				for (int i = 1; i < 4; i++) {
					buffer.put((byte) is.read());
				}
				((Buffer) buffer).rewind();
				tempEmbossRadius = buffer.getFloat();
				((Buffer) buffer).rewind();
			}
			setEmbossMask(tempEmbossDirection, tempEmbossAmbient,
					tempEmbossSpecular, tempEmbossRadius);
			break;
		case 3:
			// shadow layer
			{
				int tempType = 0;
				float tempRadius = 0;
				float tempDx = 0;
				float tempDy = 0;
				int tempShadowColor = 0;
				// shadow type
				{
					rawBytes = is.read();
					buffer.put((byte) rawBytes);
					if (rawBytes == -1) {
						return;
					}
					for (int i = 1; i < 4; i++) {
						buffer.put((byte) is.read());
					}
					((Buffer) buffer).rewind();
					tempType = buffer.getInt();
					((Buffer) buffer).rewind();
				}
				// shadow radius
				{
					rawBytes = is.read();
					buffer.put((byte) rawBytes);
					if (rawBytes == -1) {
						return;
					}
					for (int i = 1; i < 4; i++) {
						buffer.put((byte) is.read());
					}
					((Buffer) buffer).rewind();
					tempRadius = buffer.getFloat();
					((Buffer) buffer).rewind();
				}
				// shadow offset x
				{
					rawBytes = is.read();
					buffer.put((byte) rawBytes);
					if (rawBytes == -1) {
						return;
					}
					for (int i = 1; i < 4; i++) {
						buffer.put((byte) is.read());
					}
					((Buffer) buffer).rewind();
					tempDx = buffer.getFloat();
					((Buffer) buffer).rewind();
				}
				// shadow offset y
				{
					rawBytes = is.read();
					buffer.put((byte) rawBytes);
					if (rawBytes == -1) {
						return;
					}
					for (int i = 1; i < 4; i++) {
						buffer.put((byte) is.read());
					}
					((Buffer) buffer).rewind();
					tempDy = buffer.getFloat();
					((Buffer) buffer).rewind();
				}
				// shadow color
				{
					rawBytes = is.read();
					buffer.put((byte) rawBytes);
					if (rawBytes == -1) {
						return;
					}
					for (int i = 1; i < 4; i++) {
						buffer.put((byte) is.read());
					}
					((Buffer) buffer).rewind();
					tempShadowColor = buffer.getInt();
					((Buffer) buffer).rewind();
				}
				// Records the shadow only; as elsewhere, applyShadowLayer is needed to draw it.
				setupShadowLayer(tempType, tempRadius, tempDx, tempDy,
						tempShadowColor);
			}
			break;
		case 4:
			{
				// Clip carries no payload; it is rebuilt as a CLEAR transfer mode.
				setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
			break;
		}
	}

	/**
	 * Limits effect sizes: radii above 6 become 6 and shadow offsets are held within -2 to 2, so a
	 * shadow with radius 10, dx 5 and dy -3 becomes radius 6, dx 2, dy -2. Smaller radii are left
	 * as they are. Each apply rebuilds its effect through a setter that calls clearEffects, which
	 * nulls the other effect fields, so only the effect held on entry is reapplied.
	 */
	public void clampEffects(){
		if(blur != null){
			if(blur.radius > 6.0f){
				blur.radius = 6.0f;
			}
			blur.apply(this);
		}
		if(emboss != null){
			if(emboss.radius > 6.0f){
				emboss.radius = 6.0f;
			}
			emboss.apply(this);
		}
		if(shadow != null){
			if(shadow.radius > 6.0f){
				shadow.radius = 6.0f;
			}
			if(shadow.dx > 2.0f){
				shadow.dx = 2.0f;
			}
			if(shadow.dy > 2.0f){
				shadow.dy = 2.0f;
			}
			if(shadow.dx < -2.0f){
				shadow.dx = -2.0f;
			}
			if(shadow.dy < -2.0f){
				shadow.dy = -2.0f;
			}
			shadow.apply(this);
		}
	}

	/**
	 * Base for a recorded effect; apply replays it on a paint through that paint's own effect
	 * method, which replaces any effect the paint had.
	 */
	public abstract static class Effect {
		public abstract void apply(PaintTracer paint);
	}

	/**
	 * Recorded shadow; its public fields are read directly by save, transform, equals and
	 * clampEffects.
	 */
	public static class ShadowEffect extends Effect {
		private static final int INNER = 1;
		private static final int OUTER = 0;

		public int type;
		public float radius;
		public float dx;
		public float dy;
		public int color;

		public ShadowEffect(int tempType, float tempRadius, float tempDx,
				float tempDy, int tempShadowColor) {
			type = tempType;
			radius = tempRadius;
			dx = tempDx;
			dy = tempDy;
			color = tempShadowColor;
		}

		@Override
		public void apply(PaintTracer paint) {
			// Only records the shadow on the target; applyShadowLayer is still needed to draw it.
			paint.setupShadowLayer(type, radius, dx, dy, color);
		}

	}

	/**
	 * Recorded emboss; direction holds the three light direction values passed to
	 * EmbossMaskFilter.
	 */
	public static class EmbossEffect extends Effect {

		float[] direction;
		float ambience;
		float specularity;
		float radius;

		public EmbossEffect(float[] tempDirection, float tempAmbience,
				float tempSpecularity, float tempRadius) {
			direction = tempDirection;
			ambience = tempAmbience;
			specularity = tempSpecularity;
			radius = tempRadius;
		}

		@Override
		public void apply(PaintTracer paint) {
			paint.setEmbossMask(direction, ambience, specularity, radius);
		}

	}

	/**
	 * Recorded blur; blurType uses the same 0 to 3 codes as the mode of setBlurMask.
	 */
	public static class BlurEffect extends Effect {
		private static final int INNER = 1;
		private static final int NORMAL = 0;
		private static final int OUTER = 2;
		private static final int SOLID = 3;

		int blurType;
		float radius;

		public BlurEffect(float tempRadius, int tempBlurType) {
			blurType = tempBlurType;
			radius = tempRadius;
		}

		@Override
		public void apply(PaintTracer paint) {
			paint.setBlurMask(radius, blurType);
		}

	}

	/**
	 * Marker for the clip effect; it carries no data and apply installs a PorterDuff CLEAR
	 * transfer mode.
	 */
	public static class ClipEffect extends Effect {

		public ClipEffect() {

		}

		@Override
		public void apply(PaintTracer paint) {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}

	}

	public static class PatternEffect extends Effect {

		@Override
		public void apply(PaintTracer paint) {

		}

	}

	/**
	 * Holds gradient parameters; the constructor keeps the caller's colors and positions arrays,
	 * not copies.
	 */
	public static class GradientEffect extends Effect {
		private static final int LINEAR = 0;
		private static final int RADIAL = 1;

		public float x1, y1, x2, y2;
		public int type;
		public int[] colors;
		public float[] positions;
		public int tileMode;

		public GradientEffect(int type, float x1, float y1, float x2, float y2,
				int[] colors, float[] positions, int tileMode) {
			this.type = type;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.colors = colors;
			this.positions = positions;
			this.tileMode = tileMode;
		}

		@Override
		public void apply(PaintTracer paint) {

		}

	}

	/**
	 * Passes the paint's ARGB color, alpha included, to swatch.add; effect colors such as the
	 * shadow color are not passed.
	 */
	public void populateSwatch(Swatch swatch) {
		int c = getColor();
		swatch.add(c);
	}

	/**
	 * Compares the full ARGB value, so a color with the same RGB but a different alpha is not
	 * replaced; only the main color is checked, not the shadow color.
	 */
	public void replaceAllColors(int oldColor, int newColor) {
		if (getColor() == oldColor) {
			setColor(newColor);
		}
	}

	/**
	 * Writes the keyed text block read by load(BufferedReader): a PAINT line, one "KEY: value"
	 * line per field, then END-PAINT, each ended with the platform line separator. Values equal to
	 * those of a fresh paint are left out: style 0 (which drops cap, join and width too), cap 0,
	 * join 1, opaque black and alpha 255. Example for a 4.0 wide stroke with round cap and a
	 * normal blur of radius 3: PAINT, PAINT-STYLE: 2, PAINT-CAP: 1, PAINT-WIDTH: 4.0,
	 * PAINT-SPECIAL-BLUR: 0 3.0, END-PAINT.
	 */
	public void save(FileWriter out) throws IOException {
		out.write("PAINT");
		out.write(System.getProperty("line.separator"));
		if (style != 0) {
			out.write("PAINT-STYLE: " + style);
			out.write(System.getProperty("line.separator"));

			if (cap != 0) {
				out.write("PAINT-CAP: " + cap);
				out.write(System.getProperty("line.separator"));
			}
			if (join != 1) {
				out.write("PAINT-JOIN: " + join);
				out.write(System.getProperty("line.separator"));
			}

			out.write("PAINT-WIDTH: " + getStrokeWidth());
			out.write(System.getProperty("line.separator"));
		}

		int color = getColor();
		if (color != 0xff000000) {
			out.write("PAINT-COLOR: " + color);
			out.write(System.getProperty("line.separator"));
		}
		int alpha = getAlpha();
		if (alpha != 255) {
			out.write("PAINT-ALPHA: " + alpha);
			out.write(System.getProperty("line.separator"));
		}

		// Effect values follow the key separated by single spaces, in the same order as the other
		// formats.
		if (special != 0) {
			switch (special) {
			case 1:
				out.write("PAINT-SPECIAL-BLUR: " + blur.blurType + " " + blur.radius);
				break;
			case 2:
				out.write("PAINT-SPECIAL-EMBOSS: " + emboss.direction[0] + " " + emboss.direction[1] + " "
						+ emboss.direction[2] + " " + emboss.ambience + " " + emboss.specularity + " " + emboss.radius);
				break;
			case 3:
				out.write("PAINT-SPECIAL-SHADOW: " + shadow.type + " " + shadow.radius + " " + shadow.dx + " "
						+ shadow.dy + " " + shadow.color);

				break;
			case 4:
				out.write("PAINT-SPECIAL-CLIP");

				break;
			}
			out.write(System.getProperty("line.separator"));
		}

		out.write("END-PAINT");
		out.write(System.getProperty("line.separator"));
	}

	/**
	 * Reads lines up to END-PAINT or the end of input and applies each known key; unknown lines,
	 * including the PAINT header, are ignored, and a value that fails to parse is skipped, leaving
	 * that field as it was. Absent keys also keep this object's current values, and save omits
	 * defaults, so loading into a fresh paint gives back the saved state. Style, cap and join are
	 * only stored in fields here; refresh at the end pushes them to the Paint.
	 */
	@SuppressWarnings("unused")
	public void load(BufferedReader in) throws IOException {
		String line;
		String[] split;
		String[] innerSplit;
		while ((line = in.readLine()) != null) {

			if (line.startsWith("END-PAINT")) {
				break;
			}
			if (line.startsWith("PAINT-STYLE: ")) {
				// Splitting on the key yields an empty first element and the value second, e.g.
				// "PAINT-STYLE: 2" gives ["", "2"].
				split = line.split("PAINT-STYLE: ");
				if (split.length > 1) {
					String payload = split[1].trim();
					try {
						style = Integer.parseInt(payload);
					} catch (Exception e) {

					}
				}
			} else if (line.startsWith("PAINT-CAP: ")) {
				split = line.split("PAINT-CAP: ");
				if (split.length > 1) {
					String payload = split[1].trim();
					try {
						cap = Integer.parseInt(payload);
					} catch (Exception e) {

					}
				}
			} else if (line.startsWith("PAINT-WIDTH: ")) {
				split = line.split("PAINT-WIDTH: ");
				if (split.length > 1) {
					String payload = split[1].trim();
					try {
						setStrokeWidth(Float.parseFloat(payload));
					} catch (Exception e) {

					}
				}
			} else if (line.startsWith("PAINT-JOIN: ")) {
				split = line.split("PAINT-JOIN: ");
				if (split.length > 1) {
					String payload = split[1].trim();
					try {
						join = Integer.parseInt(payload);
					} catch (Exception e) {

					}
				}
			} else if (line.startsWith("PAINT-COLOR: ")) {
				split = line.split("PAINT-COLOR: ");
				if (split.length > 1) {
					String payload = split[1].trim();
					try {
						setColor(Integer.parseInt(payload));
					} catch (Exception e) {

					}
				}
			} else if (line.startsWith("PAINT-ALPHA: ")) {
				split = line.split("PAINT-ALPHA: ");
				if (split.length > 1) {
					String payload = split[1].trim();
					try {
						setAlpha(Integer.parseInt(payload));
					} catch (Exception e) {

					}
				}
			} else {
				if (line.startsWith("PAINT-SPECIAL-BLUR: ")) {
					split = line.split("PAINT-SPECIAL-BLUR: ");
					if (split.length > 1) {
						String payload = split[1].trim();
						// Values are split on single spaces; a blur needs at least two, an emboss
						// six and a shadow five, otherwise the line is ignored.
						innerSplit = payload.split(" ");
						if (innerSplit.length > 1) {
							String payload1 = innerSplit[0].trim();
							String payload2 = innerSplit[1].trim();
							try {
								// Parsing happens before the assignment, so a bad number leaves
								// the previous blur in place; apply then rebuilds it through
								// setBlurMask, replacing any other effect.
								blur = new BlurEffect(Float.parseFloat(payload2), Integer.parseInt(payload1));
								blur.apply(this);
							} catch (Exception e) {

							}
						}
					}
				} else if (line.startsWith("PAINT-SPECIAL-EMBOSS: ")) {
					split = line.split("PAINT-SPECIAL-EMBOSS: ");
					if (split.length > 1) {
						String payload = split[1].trim();
						innerSplit = payload.split(" ");
						if (innerSplit.length > 5) {
							String payload1 = innerSplit[0].trim();
							String payload2 = innerSplit[1].trim();
							String payload3 = innerSplit[2].trim();
							String payload4 = innerSplit[3].trim();
							String payload5 = innerSplit[4].trim();
							String payload6 = innerSplit[5].trim();
							try {
								emboss = new EmbossEffect(new float[] { Float.parseFloat(payload1),
										Float.parseFloat(payload2), Float.parseFloat(payload3) },
										Float.parseFloat(payload4), Float.parseFloat(payload5),
										Float.parseFloat(payload6));
								emboss.apply(this);
							} catch (Exception e) {

							}
						}
					}
				} else if (line.startsWith("PAINT-SPECIAL-SHADOW: ")) {
					split = line.split("PAINT-SPECIAL-SHADOW: ");
					if (split.length > 1) {
						String payload = split[1].trim();
						innerSplit = payload.split(" ");
						if (innerSplit.length > 4) {
							String payload1 = innerSplit[0].trim();
							String payload2 = innerSplit[1].trim();
							String payload3 = innerSplit[2].trim();
							String payload4 = innerSplit[3].trim();
							String payload5 = innerSplit[4].trim();
							try {
								shadow = new ShadowEffect(Integer.parseInt(payload1), Float.parseFloat(payload2),
										Float.parseFloat(payload3), Float.parseFloat(payload4),
										Integer.parseInt(payload5));
								shadow.apply(this);
							} catch (Exception e) {

							}
						}
					}
				} else if (line.startsWith("PAINT-SPECIAL-CLIP")) {
					// Clip takes no value; apply goes through setXfermode, which records a fresh
					// clip in place of this one.
					clip = new ClipEffect();
					clip.apply(this);
				}
			}
		}

		// Runs after every line is read so the style, cap and join read from the text reach the
		// Paint.
		refresh();
	}

	// rebuilds the paint from the loaded fields after loading
	private void refresh() {
		// A separate anti-aliased, dithered paint is built from the int fields and the current
		// color, alpha and width, then copied in with set, which replays its effect and copies its
		// Paint state. Flags and other Paint settings of this object are replaced by those of the
		// new paint.
		PaintTracer reload = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		reload.clearEffects();
		reload.setDither(true);
		// Color goes before alpha because setColor also overwrites alpha.
		reload.setColor(getColor());
		reload.setAlpha(getAlpha());
		reload.setStrokeWidth(getStrokeWidth());
		switch (cap) {
		case 0:
			reload.setStrokeCap(Cap.BUTT);
			break;
		case 1:
			reload.setStrokeCap(Cap.ROUND);
			break;
		case 2:
			reload.setStrokeCap(Cap.SQUARE);
			break;
		}
		switch (join) {
		case 0:
			reload.setStrokeJoin(Join.BEVEL);
			break;
		case 1:
			reload.setStrokeJoin(Join.MITER);
			break;
		case 2:
			reload.setStrokeJoin(Join.ROUND);
			break;
		}
		switch (style) {
		case 0:
			reload.setStyle(Style.FILL);
			break;
		case 1:
			reload.setStyle(Style.FILL_AND_STROKE);
			break;
		case 2:
			reload.setStyle(Style.STROKE);
			break;
		}
		switch (special) {
		case 1:
			// Each blur code 0 to 3 is passed through unchanged; other codes add no blur to the
			// new paint.
			switch (blur.blurType) {
			case 0:
				reload.setBlurMask(blur.radius, 0);
				break;
			case 1:
				reload.setBlurMask(blur.radius, 1);
				break;
			case 2:
				reload.setBlurMask(blur.radius, 2);
				break;
			case 3:
				reload.setBlurMask(blur.radius, 3);
				break;
			}
			break;
		case 2:
			reload.setEmbossMask(emboss.direction, emboss.ambience, emboss.specularity, emboss.radius);
			break;
		case 3:
			reload.setupShadowLayer(shadow.type, shadow.radius, shadow.dx, shadow.dy, shadow.color);
			break;
		case 4:
			reload.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			break;
		}
		set(reload);
	}

	/**
	 * Parses the colon string written by save(BufferedWriter) into a new anti-aliased paint.
	 * Values are taken in order through paintIndex, and a missing or malformed value throws from
	 * the array access or the parse call. Example: "2:4.0:1:2:-16777216:255:1:0:3.0" gives a
	 * stroke of width 4.0 with round cap and join, opaque black, and a normal blur of radius 3.0.
	 * Only effect codes 1 to 3 are rebuilt.
	 */
	public static PaintTracer createFromString(String src) {
		PaintTracer paint = new PaintTracer(Paint.ANTI_ALIAS_FLAG);
		String[] payloads = src.split(":");
		int paintIndex = 0;

		int s = Integer.parseInt(payloads[paintIndex++]);
		// A style of 0 skips width, cap and join, which save only writes for stroking styles; FILL
		// needs no call since a new paint is already filled.
		if (s != 0) {
			switch (s) {
			case 1:
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				break;
			case 2:
				paint.setStyle(Paint.Style.STROKE);
				break;
			}

			paint.setStrokeWidth(Float.parseFloat(payloads[paintIndex++]));

			s = Integer.parseInt(payloads[paintIndex++]);
			switch (s) {
			case 0:
				paint.setStrokeCap(Paint.Cap.BUTT);
				break;
			case 1:
				paint.setStrokeCap(Paint.Cap.ROUND);
				break;
			case 2:
				paint.setStrokeCap(Paint.Cap.SQUARE);
				break;
			}

			s = Integer.parseInt(payloads[paintIndex++]);
			switch (s) {
			case 0:
				paint.setStrokeJoin(Paint.Join.BEVEL);
				break;
			case 1:
				paint.setStrokeJoin(Paint.Join.MITER);
				break;
			case 2:
				paint.setStrokeJoin(Paint.Join.ROUND);
				break;
			}

			// Same tail as the fill branch: color, alpha, effect code and payload.
			paint.setColor(Integer.parseInt(payloads[paintIndex++]));
			paint.setAlpha(Integer.parseInt(payloads[paintIndex++]));
			s = Integer.parseInt(payloads[paintIndex++]);
			switch (s) {
			case 1:
				int blurType = Integer.parseInt(payloads[paintIndex++]);
				paint.setBlurMask(Float.parseFloat(payloads[paintIndex++]), blurType);
				break;
			case 2:
				paint.setEmbossMask(new float[] { Float.parseFloat(payloads[paintIndex++]),
						Float.parseFloat(payloads[paintIndex++]), Float.parseFloat(payloads[paintIndex++]) },
						Float.parseFloat(payloads[paintIndex++]), Float.parseFloat(payloads[paintIndex++]),
						Float.parseFloat(payloads[paintIndex++]));
				break;
			case 3:
				paint.setupShadowLayer(Integer.parseInt(payloads[paintIndex++]), Float.parseFloat(payloads[paintIndex++]),
						Float.parseFloat(payloads[paintIndex++]), Float.parseFloat(payloads[paintIndex++]), Integer
								.parseInt(payloads[paintIndex++]));
				break;
			}
		} else {
			paint.setColor(Integer.parseInt(payloads[paintIndex++]));
			paint.setAlpha(Integer.parseInt(payloads[paintIndex++]));
			s = Integer.parseInt(payloads[paintIndex++]);
			switch (s) {
			case 1:
				int blurType = Integer.parseInt(payloads[paintIndex++]);
				paint.setBlurMask(Float.parseFloat(payloads[paintIndex++]), blurType);
				break;
			case 2:
				paint.setEmbossMask(new float[] { Float.parseFloat(payloads[paintIndex++]),
						Float.parseFloat(payloads[paintIndex++]), Float.parseFloat(payloads[paintIndex++]) },
						Float.parseFloat(payloads[paintIndex++]), Float.parseFloat(payloads[paintIndex++]),
						Float.parseFloat(payloads[paintIndex++]));
				break;
			case 3:
				paint.setupShadowLayer(Integer.parseInt(payloads[paintIndex++]), Float.parseFloat(payloads[paintIndex++]),
						Float.parseFloat(payloads[paintIndex++]), Float.parseFloat(payloads[paintIndex++]), Integer
								.parseInt(payloads[paintIndex++]));
				break;
			}
		}
		return paint;
	}

	/**
	 * Overloads rather than overrides Object.equals, so it is picked only when the argument's
	 * static type is PaintTracer. Cap, join and width count only for stroking styles, so two
	 * filled paints with different widths compare equal. Each effect must be present on both
	 * paints or on neither; present effects are then compared value by value, except the clip,
	 * which has no data.
	 */
	public boolean equals(PaintTracer paint) {
		if (style != paint.style) {
			return false;
		}
		if (style != 0) {
			if (cap != paint.cap) {
				return false;
			}
			if (join != paint.join) {
				return false;
			}
			if (getStrokeWidth() != paint.getStrokeWidth()) {
				return false;
			}
		}
		if (getColor() != paint.getColor()) {
			return false;
		}
		if (getAlpha() != paint.getAlpha()) {
			return false;
		}
		if (this.blur != null && paint.blur != null) {
			if (this.blur.blurType != paint.blur.blurType) {
				return false;
			}
			if (this.blur.radius != paint.blur.radius) {
				return false;
			}
		}
		if (this.blur == null && paint.blur != null || this.blur != null
				&& paint.blur == null) {
			return false;
		}
		if (this.emboss == null && paint.emboss != null || this.emboss != null
				&& paint.emboss == null) {
			return false;
		}
		if (this.shadow == null && paint.shadow != null || this.shadow != null
				&& paint.shadow == null) {
			return false;
		}
		if (this.clip == null && paint.clip != null || this.clip != null
				&& paint.clip == null) {
			return false;
		}

		if (this.blur != null && paint.blur != null) {
			if (this.blur.blurType != paint.blur.blurType) {
				return false;
			}
			if (this.blur.radius != paint.blur.radius) {
				return false;
			}
		}
		if (this.emboss != null && paint.emboss != null) {
			if (this.emboss.direction[0] != paint.emboss.direction[0]) {
				return false;
			}
			if (this.emboss.direction[1] != paint.emboss.direction[1]) {
				return false;
			}
			if (this.emboss.direction[2] != paint.emboss.direction[2]) {
				return false;
			}
			if (this.emboss.radius != paint.emboss.radius) {
				return false;
			}
			if (this.emboss.ambience != paint.emboss.ambience) {
				return false;
			}
			if (this.emboss.specularity != paint.emboss.specularity) {
				return false;
			}
		}
		if (this.shadow != null && paint.shadow != null) {
			if (this.shadow.type != paint.shadow.type) {
				return false;
			}
			if (this.shadow.dx != paint.shadow.dx) {
				return false;
			}
			if (this.shadow.dy != paint.shadow.dy) {
				return false;
			}
			if (this.shadow.radius != paint.shadow.radius) {
				return false;
			}
			if (this.shadow.color != paint.shadow.color) {
				return false;
			}
		}
		return true;
	}

}
