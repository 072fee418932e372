/*
 * The host's part for EGL: the framework's EGLImpl (what EGLContext.getEGL() makes) is a JNI
 * class whose library is not there under Robolectric, and javax.microedition.khronos classes are
 * loaded outside Robolectric's sandbox, so no shadow can reach them. This class, first on the
 * test class path, takes its place: an EGL with no GPU behind it, whose calls all fail (false,
 * null or EGL_NOT_INITIALIZED). It reads no EGL10 constant: their classes load the GL library.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Every method ignores its arguments and returns a constant, so any EGL setup fails at its first
 * step and reports failure through its result instead of reaching a native library.
 */
public class EGLImpl implements EGL10 {

    /**
     * No config is chosen, and count is never written, so a caller reading count[0] sees whatever
     * it put there.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) { return false; }
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return false; }
    /**
     * Context and surface creation give null, so the destroy calls below are never handed a real
     * object and report false.
     */
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) { return null; }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) { return null; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) { return null; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) { return null; }
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return false; }
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return false; }
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return false; }
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) { return false; }
    /**
     * There is no current context, display or surface to report.
     */
    public EGLContext eglGetCurrentContext() { return null; }
    public EGLDisplay eglGetCurrentDisplay() { return null; }
    public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
    public EGLDisplay eglGetDisplay(Object nativeDisplay) { return null; }
    /**
     * This error code is fixed whatever call came before, because no display ever gets
     * initialized.
     */
    public int eglGetError() { return 0x3001; } // EGL_NOT_INITIALIZED
    /**
     * Initialization fails and leaves the version array as the caller passed it.
     */
    public boolean eglInitialize(EGLDisplay display, int[] version) { return false; }
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return false; }
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
    /**
     * No strings are reported, so a vendor or extension query gives null, and the caller has to
     * check for it.
     */
    public String eglQueryString(EGLDisplay display, int name) { return null; }
    public boolean eglReleaseThread() { return false; }
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
    /**
     * Every buffer swap reports failure.
     */
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return false; }
    public boolean eglTerminate(EGLDisplay display) { return false; }
    public boolean eglWaitGL() { return false; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
}
