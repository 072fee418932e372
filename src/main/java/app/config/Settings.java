package app.config;

/**
 * Settings the QR code tools read.
 */
public class Settings {

    /** The image file QrCodes.decodeQr reads, and the text QrCodes.generateQr encodes. */
    public static String path;
}
