/*
 * Reads and writes QR codes, both driven by the shared Settings.path value. decodeQr treats that
 * value as an image file: it measures the image, decodes a downsampled copy, turns its pixels into
 * a luminance source and returns the text the ZXing QR reader finds. generateQr instead encodes
 * the path text itself into a 500 by 500 matrix and paints it into an ARGB bitmap. Both return
 * null when the path is empty or the library call fails.
 */
package app.qr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.Hashtable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import app.config.Settings;

/**
 * Decodes a QR code from an image file and renders a QR code bitmap.
 */
public class QrCodes {


    public String decodeQr() {
        Result result = null;
        String path = Settings.path;
        String s = null;
        // An empty or null path skips decoding entirely, so the method returns null.
        if (!TextUtils.isEmpty(path)) {
            try {
                Hashtable<DecodeHintType, String> hints = new Hashtable();
                hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass only fills outWidth and outHeight without allocating pixels, so
                // the sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inJustDecodeBounds = false;
                // Downsample so the image height is roughly 200 pixels.
                int be = (int) (((float) options.outHeight) / 200.0f);
                if (be <= 0) {
                    be = 1;
                }
                options.inSampleSize = be;
                Bitmap scanBitmap = BitmapFactory.decodeFile(path, options);
                // The pixels are copied row by row into one array of width times height ARGB ints,
                // the layout the luminance source expects.
                int[] intArray = new int[(scanBitmap.getWidth() * scanBitmap.getHeight())];
                scanBitmap.getPixels(intArray, 0, scanBitmap.getWidth(), 0, 0, scanBitmap.getWidth(), scanBitmap.getHeight());
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(scanBitmap.getWidth(), scanBitmap.getHeight(), intArray)));
                result = new QRCodeReader().decode(bitmap, hints);
            } catch (Exception e) {
            }
        }
        // Any exception thrown while loading or decoding leaves result null, so null is returned.
        if (result != null) {
            s = result.getText(); // Coverting results to a string
        }
        return s;
    }

    /**
     * Encodes the path string itself as the QR content, not the file at that path. Returns null
     * when the path is empty or encoding fails.
     */
    public Bitmap generateQr() {
        String path = Settings.path;
        int foreground = Color.parseColor("#2b2b2b");
        int background = Color.parseColor("#fefefe");
        if (!TextUtils.isEmpty(path)) {
            try {
                Hashtable<EncodeHintType, String> hints = new Hashtable();
                if (!TextUtils.isEmpty("utf-8")) {
                    hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                }
                if (!TextUtils.isEmpty("L")) {
                    hints.put(EncodeHintType.ERROR_CORRECTION, "L");
                }
                if (!TextUtils.isEmpty("")) {
                    hints.put(EncodeHintType.MARGIN, "");
                }
                // The path string is the payload here, and the matrix is sized to the requested
                // 500 by 500.
                BitMatrix result = new QRCodeWriter().encode(path, BarcodeFormat.QR_CODE, 500, 500, hints);
                int[] pixels = new int[(500 * 500)];
                // Row-major fill: the module at x 3, y 2 lands at index 2 * 500 + 3 = 1003,
                // matching the stride of 500 passed to setPixels.
                for (int y = 0; y < 500; y++) {
                    for (int x = 0; x < 500; x++) {
                        if (result.get(x, y)) {
                            pixels[(y * 500) + x] = foreground;
                        } else {
                            pixels[(y * 500) + x] = background;
                        }
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, 500, 0, 0, 500, 500);
                return bitmap;
            } catch (WriterException e) {
            }
        }
        return null;
    }
}
