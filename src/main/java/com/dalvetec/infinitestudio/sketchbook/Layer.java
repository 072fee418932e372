/*
 * Keeps one drawing layer of a project: either a raster image stored on disk under the name
 * "layer_" plus the inherited id, or a SceneObject drawn in its place. The draw methods read that
 * image again from the project folder on each call, or pass drawing on to the object. The layer
 * has three storage formats: a binary one with id and notes (save/load), a versioned binary one
 * with id, flags, opacity and object (save2/load2), and a line-based text format (save/load with
 * FileWriter and BufferedReader). Within each format the write and read sides must keep the same
 * field order.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.image.svg.Stroke;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Layer extends Frame {

    /**
     * Blend-mode codes for the mode field. The values are fixed codes and do not run in sequence,
     * so a new mode needs a number that is not already taken.
     */
    public static final int NORMAL = 0;
    public static final int ADD = 1;

    public static final int DARKEN = 3;

    public static final int LIGHTEN = 9;
    public static final int MULTIPLY = 10;
    public static final int OVERLAY = 11;
    public static final int SCREEN = 12;

    public static final int SRC_ATOP = 14;
    public static final int SRC_IN = 15;
    public static final int SRC_OUT = 16;
    public static final int DST_IN = 6;
    public static final int DST_OUT = 7;
    public static final int DST_ATOP = 5;

    public Bitmap thumb;
    /**
     * Only the first binary save/load pair writes and reads the notes; save2 and the text format
     * leave them out.
     */
    String notes = "";
    public float opacity = 1f;
    public boolean visible = true;
    public boolean isObject = false;
    public SceneObject object;

    public List<Stroke> strokes = new ArrayList<Stroke>();

    public int mode = NORMAL;

    public Layer(int id) {
        this.id = id;
    }

    public Layer(int id, SceneObject object) {
        this.id = id;
        isObject = true;
        this.object = object;
    }

    /**
     * Copies the id, the object flag, visibility and opacity. The copy shares the same SceneObject
     * instance, and its notes, strokes, mode and thumb start at their defaults.
     */
    public Layer(Layer layer) {
        this.id = layer.id;
        this.isObject = layer.isObject;
        this.object = layer.object;
        this.visible = layer.visible;
        this.opacity = layer.opacity;
    }

    public void load(InputStream is, int version, ByteBuffer b) {

    }

    public void draw(Canvas canvas) {

        // Hidden or fully transparent layers are skipped. A raster layer is decoded from the file
        // on every call, and a missing or undecodable file gives a null bitmap, so nothing is
        // drawn.
        if(visible && opacity > 0f) {
            if(!isObject || object == null) {
                FileInputStream fis = FileManager.getFile(FileManager.getProjectsPath() + File.separator + Main.projectName, "layer_" + id);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                if (fis != null) {
                    try { fis.close(); } catch (IOException e) { }
                }
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                }
            } else {
                // The layer's opacity overwrites the object's own opacity before drawing, so the
                // layer value wins.
                object.opacity = opacity;
                object.draw(canvas);
            }
        }
    }

    public boolean isVisible() {
        return visible && opacity > 0f;
    }

    /**
     * Draws whatever visible and opacity are set to, which suits uses such as thumbnails or
     * export.
     */
    public void drawOpaque(Canvas canvas) {

        if(!isObject || object == null) {
            Bitmap bitmap = BitmapFactory.decodeStream(FileManager.getFile(FileManager.getProjectsPath() + File.separator + Main.projectName, "layer_" + id));
            if (bitmap != null) {
                BitmapDrawable d = new BitmapDrawable(Main.res, bitmap);
                // Centres the image on the canvas: with Camera.w 1000 and a bitmap 800 wide, dx is
                // (1000-800)/2 = 100, so the bounds run from 100 to 900.
                int dx = (Camera.w - bitmap.getWidth()) / 2;
                int dy = (Camera.h - bitmap.getHeight()) / 2;
                d.setBounds(dx, dy, dx + bitmap.getWidth(), dy + bitmap.getHeight());
                d.draw(canvas);
            }
        } else {
            // Draws the object at full opacity, then sets the layer opacity back on it so later
            // draws are not left opaque.
            object.opacity = 1f;
            object.draw(canvas);
            object.opacity = opacity;
        }
    }

    public int getAlpha() {
        // Hidden layers give 0. Otherwise opacity is scaled to 0-255 with truncation, so 0.5 gives
        // 127.
        if(!visible) return 0;
        return (int) (255f * opacity);
    }

    /**
     * Only visibility is checked here. The object branch runs whenever object is set, even if
     * isObject is false. The raster fallback goes through draw(Canvas), which also checks opacity.
     */
    public void draw(Canvas canvas, Bitmap bitmap) {
        if(!visible) return;

        if(object != null) object.draw(canvas, bitmap);
        else draw(canvas);
    }

    /**
     * Binary record: a 4-byte big-endian id, a 4-byte byte count for the notes, then the notes
     * bytes in the platform default charset.
     */
    public void save(FileOutputStream fos) throws IOException {

        byte[] id = ByteBuffer.allocate(4).putInt(this.id).array();
        fos.write(id);

        byte[] notes2 = notes.getBytes();

        byte[] l = ByteBuffer.allocate(4).putInt(notes2.length).array();
        fos.write(l);
        fos.write(notes2);
    }

    /**
     * Reads the record written by save(FileOutputStream). If the first byte of a field is
     * end-of-stream, reading stops and fields already read stay set.
     */
    public void load(BufferedInputStream bis) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(new byte[4]);

        int val = bis.read();
        b.put((byte) val);
        if(val == -1) return;
        for (int i = 1; i < 4; i++) b.put((byte) bis.read());
        ((Buffer) b).rewind();
        this.id = b.getInt();

        b = ByteBuffer.wrap(new byte[4]);
        val = bis.read();
        b.put((byte) val);

        if(val == -1) return;

        for (int i = 1; i < 4; i++) b.put((byte) bis.read());
        ((Buffer) b).rewind();

        int l = b.getInt();

        // A zero length leaves the notes as they were.
        if(l > 0) {
            b = ByteBuffer.wrap(new byte[l]);

            val = bis.read();
            b.put((byte) val);
            if(val == -1) return;

            for (int i = 1; i < l; i++) b.put((byte) bis.read());
            ((Buffer) b).rewind();

            // Decodes with the platform default charset, the same one getBytes used when saving.
            this.notes = new String(b.array());
        }
    }

    /**
     * Versioned record: a 4-byte id, a 2-byte visible flag (1 or 0), a 4-byte float opacity, a
     * 2-byte isObject flag, then the object's own data only when it is an object layer.
     */
    public void save2(FileOutputStream fos) throws IOException {

        byte[] id = ByteBuffer.allocate(4).putInt(this.id).array();
        fos.write(id);

        short visible = (short) (this.visible?1:0);
        byte[] v = ByteBuffer.allocate(2).putShort(visible).array();
        fos.write(v);

        byte[] o = ByteBuffer.allocate(4).putFloat(opacity).array();
        fos.write(o);

        short isObject = (short) (this.isObject?1:0);
        byte[] v2 = ByteBuffer.allocate(2).putShort(isObject).array();
        fos.write(v2);

        if(object != null && this.isObject) {
            object.save(fos);
        }
    }

    /**
     * Each field is read only if the given version includes it. Version 2 or lower reads only the
     * id. Versions 3 and 4 add visible and opacity. Version 5 and up also add isObject and the
     * object. Fields not read keep the defaults of new Layer(0).
     */
    public static Layer load2(BufferedInputStream bis, int version) throws IOException {

        Layer layer = new Layer(0);

        ByteBuffer b = ByteBuffer.wrap(new byte[4]);
        int val = bis.read();
        b.put((byte) val);
        if(val == -1) return layer;
        for (int i = 1; i < 4; i++) b.put((byte) bis.read());
        ((Buffer) b).rewind();
        layer.id = b.getInt();

        if(version > 2) {
            // flags are stored as two-byte shorts
            b = ByteBuffer.wrap(new byte[2]);
            val = bis.read();
            b.put((byte) val);
            if(val == -1) return layer;
            for (int i = 1; i < 2; i++) b.put((byte) bis.read());
            ((Buffer) b).rewind();

            // Any short other than 1 reads as false.
            layer.visible = b.getShort() == 1;

            b = ByteBuffer.wrap(new byte[4]);
            val = bis.read();
            b.put((byte) val);
            if(val == -1) return layer;
            for (int i = 1; i < 4; i++) b.put((byte) bis.read());
            ((Buffer) b).rewind();

            layer.opacity = b.getFloat();
        }

        if(version > 4) {
            b = ByteBuffer.wrap(new byte[2]);
            val = bis.read();
            b.put((byte) val);
            if(val == -1) return layer;
            for (int i = 1; i < 2; i++) b.put((byte) bis.read());
            ((Buffer) b).rewind();

            layer.isObject = b.getShort() == 1;

            if(layer.isObject) {
                // The object's data follows straight after the flag, so SceneObject.load must use
                // up exactly what SceneObject.save wrote.
                layer.object = SceneObject.load(bis, version);
            }
        }

        return layer;
    }

    /**
     * Draws object layers only; raster layers draw nothing through this overload.
     */
    public void draw(Canvas canvas, Paint paint) {
        if(visible && opacity > 0f && isObject) {
            if(object != null) {
                object.opacity = opacity;
                object.draw(canvas, paint);
            }
        }
    }

    public void save(FileWriter fos) throws IOException {

        // A visible object layer with id 3 at half opacity gives the header "LAYER: 3 true 0.5
        // true". The object lines and an "END-LAYER" line follow it.
        String header = "LAYER: "+id+" "+visible+" "+opacity+" "+isObject;
        fos.write(header);
        fos.write(System.getProperty("line.separator"));

        if(isObject && object != null) {
            object.save(fos);
        }

        fos.write("END-LAYER");
        fos.write(System.getProperty("line.separator"));
    }

    public void load(String header, BufferedReader br) throws IOException {

        String header2 = "";
        boolean success = true;

        // For "LAYER: 3 true 0.5 false" the split gives an empty string and "3 true 0.5 false".
        // Splitting the second part on spaces gives four fields.
        String[] delims = header.split("LAYER: ");

        if(delims.length > 1) {
            String[] delims2 = delims[1].trim().split(" ");

            if(delims2.length > 3) {
                String id = delims2[0].trim();
                String visible = delims2[1].trim();
                String opacity = delims2[2].trim();
                String isObject = delims2[3].trim();

                // Fields are set in order, so if a later field fails to parse, the ones before it
                // keep their parsed values.
                try {
                    this.id = Integer.parseInt(id);
                    this.visible = Boolean.parseBoolean(visible);
                    this.opacity = Float.parseFloat(opacity);
                    this.isObject = Boolean.parseBoolean(isObject);
                } catch (Exception e) {

                }
            }
        }

        // Reads lines up to "END-LAYER" or the end of the stream. Each "OBJECT: " line creates a
        // new SceneObject, whatever the header's isObject said, and that object reads its own
        // lines from the same reader.
        while ((header2=br.readLine()) != null && success) {
            if(header2.startsWith("END-LAYER")) {
                success = false; break;
            } else {

                if(header2.startsWith("OBJECT: ")) {
                    object = new SceneObject();
                    object.load(header2, br);
                }
            }
        }
    }

    public void updateCanvasSizeFromImage() {
        BitmapFactory.Options bOptions = new BitmapFactory.Options();
        bOptions.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the image size without decoding pixels; if the file is
        // missing or undecodable, the size comes back as -1.
        BitmapFactory.decodeStream(FileManager.getFile(FileManager.getProjectsPath() + File.separator + Main.projectName, "layer_" + id), new Rect(), bOptions);

        Camera.w = bOptions.outWidth;
        Camera.h = bOptions.outHeight;

        // A size of zero or less falls back to the screen size.
        if(Camera.w <= 0) Camera.w = Camera.screen_w;
        if(Camera.h <= 0) Camera.h = Camera.screen_h;

        AspectRatio.refreshRect();
        Camera.center();

        AspectRatio.refreshRect();
    }

    /**
     * Decodes the layer's file each time it is called and returns null when the file is missing or
     * cannot be decoded.
     */
    public Bitmap getBitmap(){
        FileInputStream is=FileManager.getFile(FileManager.getProjectsPath()+File.separator+Main.projectName, "layer_"+id);
        if(is == null){
            return null;
        }
        Bitmap bm=BitmapFactory.decodeStream(is);

        if(bm == null){
            return null;
        }

        return bm;
    }

    public List<Stroke> getStrokes() {
        return strokes;
    }
}
