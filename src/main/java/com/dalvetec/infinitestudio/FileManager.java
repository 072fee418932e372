/*
 * Builds every folder path as text from one root, which init sets under external storage, plus the
 * context's cache folder. init must run first: before it, root is null and string concatenation
 * yields paths that begin with "null". The remaining static methods build on getFilePath, joining
 * a directory and a name, and on java.io.File. Missing folders generally give null or empty
 * results instead of exceptions. The exceptions are the copy and stream methods, which throw
 * IOException or FileNotFoundException.
 */
package com.dalvetec.infinitestudio;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The app's folders on the device's storage and the file operations done on them. Everything
 * lives in one folder named after the app in the external storage directory; exports are written
 * straight into it, the app's own data into its sub-folders. Files are addressed as a directory
 * path and a name in it.
 */
public class FileManager {

    /**
     * Absolute path of the app folder in external storage; all path getters except getCachePath
     * derive from it.
     */
    private static String root;
    /**
     * The context's cache folder, which is separate from root; clearCache empties it.
     */
    private static String cache;

    public static void init(Context context, String appFolder) {
        root = new File(Environment.getExternalStorageDirectory(), appFolder).getAbsolutePath();
        cache = context.getCacheDir().getAbsolutePath();
        // Creating temp also creates Projects above it, because mkdirs makes every missing parent.
        new File(root).mkdirs();
        new File(getTempProjectPath()).mkdirs();
        new File(getExtraPath()).mkdirs();
    }

    public static String getExportPath() {
        return root;
    }

    public static String getProjectsPath() {
        return root + File.separator + "Projects";
    }

    public static String getTempProjectPath() {
        return getProjectsPath() + File.separator + "temp";
    }

    public static String getCachePath() {
        return cache;
    }

    public static String getBrushesPath() {
        return root + File.separator + "Brushes";
    }

    /** Where brushes were kept before version 6; ActivityMain moves them to getBrushesPath. */
    public static String getBrushesPathOld() {
        return root + File.separator + "brushes";
    }

    public static String getCustomBrushesPath() {
        return getBrushesPath() + File.separator + "Custom";
    }

    public static String getDownloadBrushesPath() {
        return getBrushesPath() + File.separator + "Downloads";
    }

    public static String getDefaultBrushFoldersPath() {
        return getBrushesPath() + File.separator + "Folders";
    }

    public static String getCustomBrushFoldersPath() {
        return getDefaultBrushFoldersPath() + File.separator + "Custom";
    }

    public static String getBrushHeadsPath() {
        return getBrushesPath() + File.separator + "Heads";
    }

    public static String getPatternsPath() {
        return root + File.separator + "Patterns";
    }

    public static String getShapesPath() {
        return root + File.separator + "Shapes";
    }

    public static String getExtraPath() {
        return root + File.separator + "Extra";
    }

    /** A path in the extra folder for a file not there yet, named after name or "image". */
    public static String getNewExtraPath(String name) {
        // Makes sure the extra folder exists before getNewFileName probes it for free names.
        createDirectory(getExtraPath(), "");
        return getFilePath(getExtraPath(), getNewFileName(getExtraPath(), name == null ? "image" : name, ".jpg"));
    }

    /** An empty name gives the directory with a trailing separator: PainterZip appends names to it. */
    public static String getFilePath(String directory, String name) {
        // A null name returns the directory unchanged, with no separator appended.
        if (name == null) return directory;
        return directory + File.separator + name;
    }

    public static boolean fileExists(String directory, String name) {
        return new File(getFilePath(directory, name)).isFile();
    }

    public static boolean directoryExists(String directory, String name) {
        return directoryExists(getFilePath(directory, name));
    }

    public static boolean directoryExists(String path) {
        return new File(path).isDirectory();
    }

    public static boolean createDirectory(String directory, String name) {
        File dir = new File(getFilePath(directory, name));
        // Succeeds when the folder already exists; otherwise mkdirs also creates any missing
        // parents.
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes the file or the whole folder; an empty name deletes the directory itself. */
    public static boolean delete(String directory, String name) {
        return delete(new File(getFilePath(directory, name)));
    }

    private static boolean delete(File file) {
        // listFiles returns null for a plain file, so the recursion stops at files and only walks
        // into folders.
        File[] children = file.listFiles();
        if (children != null) {
            // Failures on children are ignored, but a folder that still has entries then fails its
            // own delete, so the return value shows it.
            for (File child : children) delete(child);
        }
        return file.delete();
    }

    /**
     * Deletes everything inside the cache folder but keeps the folder itself.
     */
    public static void clearCache() {
        File[] children = new File(cache).listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
    }

    public static boolean rename(String directory, String name, String newName) {
        // Both names are resolved in the same directory, so this never moves a file between
        // folders.
        return new File(getFilePath(directory, name)).renameTo(new File(getFilePath(directory, newName)));
    }

    /** Names in the directory (full paths if asked), or null when it does not exist. */
    public static String[] getFiles(String directory, boolean fullPaths) {
        // list returns null when the path is not a directory; that null is passed on to the
        // caller.
        String[] names = new File(directory).list();
        if (names != null && fullPaths) {
            // Rewrites the returned array in place, e.g. "a.png" becomes directory + separator +
            // "a.png".
            for (int i = 0; i < names.length; i++) names[i] = getFilePath(directory, names[i]);
        }
        return names;
    }

    /** Names in the directory by modification time, oldest first if ascending, else newest first. */
    public static String[] getFilesSorted(final String directory, final boolean ascending) {
        String[] names = getFiles(directory, false);
        // A missing directory gives an empty array here, unlike getFiles, which returns null.
        if (names == null) return new String[0];
        Arrays.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // A file removed during the sort reports lastModified 0, so it sorts as the
                // oldest.
                int c = Long.compare(new File(directory, a).lastModified(), new File(directory, b).lastModified());
                return ascending ? c : -c;
            }
        });
        return names;
    }

    /** Paths of all files under the directory, its sub-folders included. */
    public static List<String> getAllFiles(String directory) {
        List<String> files = new ArrayList<String>();
        File[] children = new File(directory).listFiles();
        if (children != null) {
            for (File child : children) {
                // Recurses into sub-folders and adds only files, so a tree of empty folders gives
                // an empty list.
                if (child.isDirectory()) files.addAll(getAllFiles(child.getPath()));
                else files.add(child.getPath());
            }
        }
        return files;
    }

    /** base + extension, or base + "_n" + extension with the first n not taken in the directory. */
    public static String getNewFileName(String directory, String base, String extension) {
        String name = base + extension;
        // Checks the name with no suffix first. For example, with "image" and ".jpg", where
        // image.jpg and image_1.jpg exist, the loop returns image_2.jpg.
        for (int n = 1; new File(directory, name).exists(); n++) {
            name = base + "_" + n + extension;
        }
        return name;
    }

    /** A folder name in the directory that is not taken yet, made from name. */
    public static String getNewDirectory(String directory, String name) {
        // An empty extension gives names such as "name", then "name_1", "name_2".
        return getNewFileName(directory, name, "");
    }

    public static boolean containsInvalidPathCharacter(String name) {
        // True when name contains any of the characters backslash, slash, colon, star, question
        // mark, double quote, less-than, greater-than or pipe; "a/b" gives true.
        return name.matches(".*[\\\\/:*?\"<>|].*");
    }

    /** The file opened for reading, or null when it can't be opened (its callers check). */
    public static FileInputStream getFile(String directory, String name) {
        // Callers must close the returned stream.
        try {
            return new FileInputStream(getFilePath(directory, name));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Unlike getFile, a missing file throws instead of returning null.
     */
    public static FileInputStream getFileInputStream(String directory, String name) throws FileNotFoundException {
        return new FileInputStream(getFilePath(directory, name));
    }

    /** Opens the file for writing, making its directory first. */
    public static FileOutputStream getFileOutputStream(String directory, String name) throws FileNotFoundException {
        // The empty name turns the call into a create on the directory itself, so writing into a
        // new folder works.
        createDirectory(directory, "");
        return new FileOutputStream(getFilePath(directory, name));
    }

    public static byte[] read(File file) throws IOException {
        // The buffer is sized from the length at the time of the call, and the cast limits it to
        // int range.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                // If the file ends early, the rest of the array stays zero-filled instead of
                // failing.
                if (n < 0) break;
                off += n;
            }
        }
        return bytes;
    }

    public static void copy(String directory, String name, String newName) throws IOException {
        // Copies within one directory under a new name.
        copy(directory, name, directory, newName);
    }

    public static void copy(String directory, String name, String toDirectory, String newName) throws IOException {
        // The destination folder is created first; an existing destination file is overwritten,
        // because FileOutputStream truncates it.
        createDirectory(toDirectory, "");
        copyFile(new File(getFilePath(directory, name)), new File(getFilePath(toDirectory, newName)));
    }

    public static void copyTo(String directory, String name, String toDirectory, String newName) throws IOException {
        copy(directory, name, toDirectory, newName);
    }

    public static void copyFile(File source, File destination) throws IOException {
        // try-with-resources closes both streams even when a read or write throws.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }

    public static void copyDirectory(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            // An existing destination folder is reused, and files copied into it overwrite files
            // of the same name.
            if (!destination.isDirectory() && !destination.mkdirs()) throw new IOException("Cannot create " + destination);
            String[] children = source.list();
            if (children != null) {
                for (String child : children) copyDirectory(new File(source, child), new File(destination, child));
            }
        } else {
            copyFile(source, destination);
        }
    }

    /** Lets the device's gallery know about a new file. */
    public static void updateGallery(Context context, String path) {
        // Null MIME types and a null callback let the scanner infer the type and report nothing
        // back.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
