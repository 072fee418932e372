/*
 * Lets ordinary Canvas drawing feed an OpenGL external texture. The constructor creates a
 * GL_TEXTURE_EXTERNAL_OES texture and wraps it in a SurfaceTexture and a Surface sized to width
 * and height. Callers draw between onDrawViewBegin and onDrawViewEnd, and onDrawFrame latches the
 * newest posted frame into the texture. releaseSurface frees all three and zeroes the texture
 * name.
 */
package com.dalvetec.painter;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import javax.microedition.khronos.opengles.GL10;

public class View2GL
{
    /**
     * GL texture name; 0 means none, which releaseSurface checks before deleting.
     */
    private int mGlSurfaceTexture;

    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private Canvas mSurfaceCanvas;

    private int mTextureWidth;
    private int mTextureHeight;

    /**
     * Issues GLES20 calls directly, so it must run on a thread with a current GL context.
     */
    public View2GL(GL10 gl, int width, int height)
    {
        int[] textures = new int[1];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures  (1, textures, 0);
        int textureID = textures[0];

        GLES20.glBindTexture  (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID);
        GLES20.glTexImage2D   (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // standard filters:
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // clamping to edge on both axes:
        GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        mGlSurfaceTexture = textureID;
        mTextureWidth = width;
        mTextureHeight = height;
        mSurfaceTexture = new SurfaceTexture(mGlSurfaceTexture);
        // Canvases locked on the Surface get buffers of this size.
        mSurfaceTexture.setDefaultBufferSize(mTextureWidth, mTextureHeight);
        mSurface = new Surface(mSurfaceTexture);
    }

    public void onDrawFrame(GL10 gl)
    {
        try
        {
            if (mSurfaceTexture != null)
            {
                // updateTexImage latches the most recently posted canvas frame into the texture
                // and needs the texture's GL context current on this thread.
                mSurfaceTexture.updateTexImage();
            }
        }
        catch (Exception e)
        {

        }
    }

    public void releaseSurface(GL10 gl)
    {
        if (mSurface != null)
        {
            mSurface.release();
        }

        if (mSurfaceTexture != null)
        {
            mSurfaceTexture.release();
        }

        if (mGlSurfaceTexture != 0)
        {
            GLES20.glDeleteTextures(1, new int[] {mGlSurfaceTexture}, 0);
        }
        // Zeroing and nulling after release make a repeated releaseSurface do nothing, and make
        // onDrawViewBegin return null.
        mGlSurfaceTexture = 0;
        mSurface = null;
        mSurfaceTexture = null;
    }

    public int getGLSurfaceTexture()
    {
        return mGlSurfaceTexture;
    }

    public Canvas onDrawViewBegin()
    {
        // Returns null after release or when lockCanvas throws, so callers must check before
        // drawing. onDrawViewEnd posts only when a canvas was locked.
        mSurfaceCanvas = null;
        if(mSurface != null)
        {
            try
            {
                mSurfaceCanvas = mSurface.lockCanvas(null);
            }
            catch (Exception ex)
            {

            }
        }
        return mSurfaceCanvas;
    }

    public void onDrawViewEnd()
    {
        if(mSurfaceCanvas != null)
        {
            // Posting hands the frame to the SurfaceTexture; the next onDrawFrame moves it into
            // the GL texture.
            mSurface.unlockCanvasAndPost(mSurfaceCanvas);
        }
        mSurfaceCanvas = null;
    }

    public int getTextureWidth()
    {
        return mTextureWidth;
    }

    /**
     * Changes only the stored number, not the texture or buffer size fixed in the constructor.
     */
    public void setTextureWidth(int mTextureWidth)
    {
        this.mTextureWidth = mTextureWidth;
    }

    public int getTextureHeight()
    {
        return mTextureHeight;
    }

    public void setTextureHeight(int mTextureHeight)
    {
        this.mTextureHeight = mTextureHeight;
    }
}
