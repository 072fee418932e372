/*
 * Stand-in for the native painting engine (libpainter-c behind PainterLib), which is a
 * renderer and is not rebuilt here. It is a Robolectric shadow, registered in
 * robolectric.properties: the library load is skipped, and every native that this shadow
 * does not implement returns 0, false or null.
 */
package com.dalvetec.painter;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.TreeMap;

@Implements(className = "com.dalvetec.painter.PainterLib")
public class ShadowPainterLib {

    /** Skips System.loadLibrary("painter-c"): there is no native engine here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    // ---- Brushes (helper `brushes`): the current brush's values, kept as they are set and given
    // back by the getters of the same name. setBrushType makes a brush current by id and custom
    // name; getBrushProperties gives all the values as a JSON text, the way a brush is saved.
    private static final Map<String, Object> brush = new TreeMap<>();

    @Resetter
    public static void resetBrush() {
        brush.clear();
    }

    @Implementation protected static void setBrushType(int brushType, String name) { brush.put("Type", brushType); brush.put("CustomName", name); }
    @Implementation protected static int getBrushType() { return (Integer) brush.getOrDefault("Type", 0); }
    @Implementation protected static String getBrushCustomName() { return (String) brush.getOrDefault("CustomName", ""); }
    @Implementation protected static String getBrushProperties() { return new JSONObject(brush).toString(); }
    /** A brush is shown by its own name, with a preview named after it. */
    @Implementation protected static String getBrushDisplayName(int id, String name) { return name; }
    @Implementation protected static String getBrushPreviewName(int id, String name) { return name + ".png"; }
    @Implementation protected static float getBrushSize() { return (Float) brush.getOrDefault("Size", 0f); }
    @Implementation protected static void setBrushSize(float value) { brush.put("Size", value); }
    @Implementation protected static float getBrushOpacity() { return (Float) brush.getOrDefault("Opacity", 0f); }
    @Implementation protected static void setBrushOpacity(float value) { brush.put("Opacity", value); }
    @Implementation protected static float getBrushMaxSize() { return (Float) brush.getOrDefault("MaxSize", 0f); }
    @Implementation protected static void setBrushMaxSize(float value) { brush.put("MaxSize", value); }
    @Implementation protected static float getBrushLazyStroke() { return (Float) brush.getOrDefault("LazyStroke", 0f); }
    @Implementation protected static void setBrushLazyStroke(float value) { brush.put("LazyStroke", value); }
    @Implementation protected static float getBrushAdhesion() { return (Float) brush.getOrDefault("Adhesion", 0f); }
    @Implementation protected static void setBrushAdhesion(float value) { brush.put("Adhesion", value); }
    @Implementation protected static float getBrushWetEdges() { return (Float) brush.getOrDefault("WetEdges", 0f); }
    @Implementation protected static void setBrushWetEdges(float value) { brush.put("WetEdges", value); }
    @Implementation protected static float getBrushGlazeStrokes() { return (Float) brush.getOrDefault("GlazeStrokes", 0f); }
    @Implementation protected static void setBrushGlazeStrokes(float value) { brush.put("GlazeStrokes", value); }
    @Implementation protected static float getBrushTiltOffset() { return (Float) brush.getOrDefault("TiltOffset", 0f); }
    @Implementation protected static void setBrushTiltOffset(float value) { brush.put("TiltOffset", value); }
    @Implementation protected static float getBrushJitterSize() { return (Float) brush.getOrDefault("JitterSize", 0f); }
    @Implementation protected static void setBrushJitterSize(float value) { brush.put("JitterSize", value); }
    @Implementation protected static float getBrushSpacing() { return (Float) brush.getOrDefault("Spacing", 0f); }
    @Implementation protected static void setBrushSpacing(float value) { brush.put("Spacing", value); }
    @Implementation protected static float getBrushAngle() { return (Float) brush.getOrDefault("Angle", 0f); }
    @Implementation protected static void setBrushAngle(float value) { brush.put("Angle", value); }
    @Implementation protected static float getBrushSoftness() { return (Float) brush.getOrDefault("Softness", 0f); }
    @Implementation protected static void setBrushSoftness(float value) { brush.put("Softness", value); }
    @Implementation protected static float getBrushHeadDepth() { return (Float) brush.getOrDefault("HeadDepth", 0f); }
    @Implementation protected static void setBrushHeadDepth(float value) { brush.put("HeadDepth", value); }
    @Implementation protected static float getBrushHeadColorize() { return (Float) brush.getOrDefault("HeadColorize", 0f); }
    @Implementation protected static void setBrushHeadColorize(float value) { brush.put("HeadColorize", value); }
    @Implementation protected static float getBrushJitterAngle() { return (Float) brush.getOrDefault("JitterAngle", 0f); }
    @Implementation protected static void setBrushJitterAngle(float value) { brush.put("JitterAngle", value); }
    @Implementation protected static float getBrushJitterScatter() { return (Float) brush.getOrDefault("JitterScatter", 0f); }
    @Implementation protected static void setBrushJitterScatter(float value) { brush.put("JitterScatter", value); }
    @Implementation protected static float getBrushTextureDepth() { return (Float) brush.getOrDefault("TextureDepth", 0f); }
    @Implementation protected static void setBrushTextureDepth(float value) { brush.put("TextureDepth", value); }
    @Implementation protected static float getBrushTextureScale() { return (Float) brush.getOrDefault("TextureScale", 0f); }
    @Implementation protected static void setBrushTextureScale(float value) { brush.put("TextureScale", value); }
    @Implementation protected static float getBrushTextureSoftness() { return (Float) brush.getOrDefault("TextureSoftness", 0f); }
    @Implementation protected static void setBrushTextureSoftness(float value) { brush.put("TextureSoftness", value); }
    @Implementation protected static float getBrushTextureStretch() { return (Float) brush.getOrDefault("TextureStretch", 0f); }
    @Implementation protected static void setBrushTextureStretch(float value) { brush.put("TextureStretch", value); }
    @Implementation protected static float getBrushTextureAngle() { return (Float) brush.getOrDefault("TextureAngle", 0f); }
    @Implementation protected static void setBrushTextureAngle(float value) { brush.put("TextureAngle", value); }
    @Implementation protected static float getBrushTextureStructure() { return (Float) brush.getOrDefault("TextureStructure", 0f); }
    @Implementation protected static void setBrushTextureStructure(float value) { brush.put("TextureStructure", value); }
    @Implementation protected static float getBrushStrokeTextureColorize() { return (Float) brush.getOrDefault("StrokeTextureColorize", 0f); }
    @Implementation protected static void setBrushStrokeTextureColorize(float value) { brush.put("StrokeTextureColorize", value); }
    @Implementation protected static float getBrushJitterTexturePosition() { return (Float) brush.getOrDefault("JitterTexturePosition", 0f); }
    @Implementation protected static void setBrushJitterTexturePosition(float value) { brush.put("JitterTexturePosition", value); }
    @Implementation protected static float getBrushJitterTextureScale() { return (Float) brush.getOrDefault("JitterTextureScale", 0f); }
    @Implementation protected static void setBrushJitterTextureScale(float value) { brush.put("JitterTextureScale", value); }
    @Implementation protected static float getBrushFlow() { return (Float) brush.getOrDefault("Flow", 0f); }
    @Implementation protected static void setBrushFlow(float value) { brush.put("Flow", value); }
    @Implementation protected static float getBrushDilution() { return (Float) brush.getOrDefault("Dilution", 0f); }
    @Implementation protected static void setBrushDilution(float value) { brush.put("Dilution", value); }
    @Implementation protected static float getBrushMixAmount() { return (Float) brush.getOrDefault("MixAmount", 0f); }
    @Implementation protected static void setBrushMixAmount(float value) { brush.put("MixAmount", value); }
    @Implementation protected static float getBrushStructure() { return (Float) brush.getOrDefault("Structure", 0f); }
    @Implementation protected static void setBrushStructure(float value) { brush.put("Structure", value); }
    @Implementation protected static float getBrushBleedMix() { return (Float) brush.getOrDefault("BleedMix", 0f); }
    @Implementation protected static void setBrushBleedMix(float value) { brush.put("BleedMix", value); }
    @Implementation protected static float getBrushBleedDryout() { return (Float) brush.getOrDefault("BleedDryout", 0f); }
    @Implementation protected static void setBrushBleedDryout(float value) { brush.put("BleedDryout", value); }
    @Implementation protected static float getBrushBleedRate() { return (Float) brush.getOrDefault("BleedRate", 0f); }
    @Implementation protected static void setBrushBleedRate(float value) { brush.put("BleedRate", value); }
    @Implementation protected static float getBrushBleedGlaze() { return (Float) brush.getOrDefault("BleedGlaze", 0f); }
    @Implementation protected static void setBrushBleedGlaze(float value) { brush.put("BleedGlaze", value); }
    @Implementation protected static float getBrushJitterFlow() { return (Float) brush.getOrDefault("JitterFlow", 0f); }
    @Implementation protected static void setBrushJitterFlow(float value) { brush.put("JitterFlow", value); }
    @Implementation protected static float getBrushJitterColorHue() { return (Float) brush.getOrDefault("JitterColorHue", 0f); }
    @Implementation protected static void setBrushJitterColorHue(float value) { brush.put("JitterColorHue", value); }
    @Implementation protected static float getBrushJitterColorSaturation() { return (Float) brush.getOrDefault("JitterColorSaturation", 0f); }
    @Implementation protected static void setBrushJitterColorSaturation(float value) { brush.put("JitterColorSaturation", value); }
    @Implementation protected static float getBrushJitterColorBrightness() { return (Float) brush.getOrDefault("JitterColorBrightness", 0f); }
    @Implementation protected static void setBrushJitterColorBrightness(float value) { brush.put("JitterColorBrightness", value); }
    @Implementation protected static float getBrushPixelAngle() { return (Float) brush.getOrDefault("PixelAngle", 0f); }
    @Implementation protected static void setBrushPixelAngle(float value) { brush.put("PixelAngle", value); }
    @Implementation protected static float getBrushPixelGridSize() { return (Float) brush.getOrDefault("PixelGridSize", 0f); }
    @Implementation protected static void setBrushPixelGridSize(float value) { brush.put("PixelGridSize", value); }
    @Implementation protected static float getBrushParticleRadius() { return (Float) brush.getOrDefault("ParticleRadius", 0f); }
    @Implementation protected static void setBrushParticleRadius(float value) { brush.put("ParticleRadius", value); }
    @Implementation protected static float getBrushParticleOvershoot() { return (Float) brush.getOrDefault("ParticleOvershoot", 0f); }
    @Implementation protected static void setBrushParticleOvershoot(float value) { brush.put("ParticleOvershoot", value); }
    @Implementation protected static float getBrushParticleMaxSize() { return (Float) brush.getOrDefault("ParticleMaxSize", 0f); }
    @Implementation protected static void setBrushParticleMaxSize(float value) { brush.put("ParticleMaxSize", value); }
    @Implementation protected static boolean getBrushPressureEffectsSize() { return (Boolean) brush.getOrDefault("PressureEffectsSize", false); }
    @Implementation protected static void setBrushPressureEffectsSize(boolean value) { brush.put("PressureEffectsSize", value); }
    @Implementation protected static boolean getBrushVelocityEffectsSize() { return (Boolean) brush.getOrDefault("VelocityEffectsSize", false); }
    @Implementation protected static void setBrushVelocityEffectsSize(boolean value) { brush.put("VelocityEffectsSize", value); }
    @Implementation protected static boolean getBrushTiltEffectsSize() { return (Boolean) brush.getOrDefault("TiltEffectsSize", false); }
    @Implementation protected static void setBrushTiltEffectsSize(boolean value) { brush.put("TiltEffectsSize", value); }
    @Implementation protected static boolean getBrushColorHead() { return (Boolean) brush.getOrDefault("ColorHead", false); }
    @Implementation protected static void setBrushColorHead(boolean value) { brush.put("ColorHead", value); }
    @Implementation protected static boolean getBrushScreenAligned() { return (Boolean) brush.getOrDefault("ScreenAligned", false); }
    @Implementation protected static void setBrushScreenAligned(boolean value) { brush.put("ScreenAligned", value); }
    @Implementation protected static boolean getBrushUseTrajectory() { return (Boolean) brush.getOrDefault("UseTrajectory", false); }
    @Implementation protected static void setBrushUseTrajectory(boolean value) { brush.put("UseTrajectory", value); }
    @Implementation protected static boolean getBrushTextureInvert() { return (Boolean) brush.getOrDefault("TextureInvert", false); }
    @Implementation protected static void setBrushTextureInvert(boolean value) { brush.put("TextureInvert", value); }
    @Implementation protected static boolean getBrushTextureScaleWithSize() { return (Boolean) brush.getOrDefault("TextureScaleWithSize", false); }
    @Implementation protected static void setBrushTextureScaleWithSize(boolean value) { brush.put("TextureScaleWithSize", value); }
    @Implementation protected static boolean getBrushColorStrokeTexture() { return (Boolean) brush.getOrDefault("ColorStrokeTexture", false); }
    @Implementation protected static void setBrushColorStrokeTexture(boolean value) { brush.put("ColorStrokeTexture", value); }
    @Implementation protected static boolean getBrushBleeds() { return (Boolean) brush.getOrDefault("Bleeds", false); }
    @Implementation protected static void setBrushBleeds(boolean value) { brush.put("Bleeds", value); }
    @Implementation protected static boolean getBrushPixelSnap() { return (Boolean) brush.getOrDefault("PixelSnap", false); }
    @Implementation protected static void setBrushPixelSnap(boolean value) { brush.put("PixelSnap", value); }
    @Implementation protected static boolean getBrushPixelScaleWithSize() { return (Boolean) brush.getOrDefault("PixelScaleWithSize", false); }
    @Implementation protected static void setBrushPixelScaleWithSize(boolean value) { brush.put("PixelScaleWithSize", value); }
    @Implementation protected static boolean getBrushHatching() { return (Boolean) brush.getOrDefault("Hatching", false); }
    @Implementation protected static void setBrushHatching(boolean value) { brush.put("Hatching", value); }
    @Implementation protected static int getBrushBlendmode() { return (Integer) brush.getOrDefault("Blendmode", 0); }
    @Implementation protected static void setBrushBlendmode(int value) { brush.put("Blendmode", value); }
    @Implementation protected static int getBrushParticleParticles() { return (Integer) brush.getOrDefault("ParticleParticles", 0); }
    @Implementation protected static void setBrushParticleParticles(int value) { brush.put("ParticleParticles", value); }
    @Implementation protected static int getBrushParticleAttractors() { return (Integer) brush.getOrDefault("ParticleAttractors", 0); }
    @Implementation protected static void setBrushParticleAttractors(int value) { brush.put("ParticleAttractors", value); }
    @Implementation protected static String getBrushHeadCustomName() { return (String) brush.getOrDefault("HeadCustomName", ""); }
    @Implementation protected static void setBrushHeadCustomName(String value) { brush.put("HeadCustomName", value); }
    @Implementation protected static String getBrushStrokeTextureCustomName() { return (String) brush.getOrDefault("StrokeTextureCustomName", ""); }
    @Implementation protected static void setBrushStrokeTextureCustomName(String value) { brush.put("StrokeTextureCustomName", value); }
    @Implementation protected static boolean getBrushHasSizeProfile() { return (Boolean) brush.getOrDefault("SizeProfile", false); }
    @Implementation protected static void setBrushUseSizeProfile(boolean value) { brush.put("SizeProfile", value); }
    @Implementation protected static boolean getBrushHasFlowProfile() { return (Boolean) brush.getOrDefault("FlowProfile", false); }
    @Implementation protected static void setBrushUseFlowProfile(boolean value) { brush.put("FlowProfile", value); }
    @Implementation protected static boolean isBrushWetMix() { return (Boolean) brush.getOrDefault("WetMix", false); }
    @Implementation protected static void setBrushWetMix(boolean value) { brush.put("WetMix", value); }
    // ---- end of Brushes
}
