/*
 * Packs brush folders into a .przp archive and unpacks such archives back into the app's custom
 * brush folders. To export, a caller runs create to stage a folder in the cache, adds folders with
 * addBrushFolder, then calls save. save writes index.json and one .prbr per brush under Brushes,
 * zips the staged folder with stored entries, and clears the cache. To import, load copies the
 * archive into the cache, extracts it, reads index.json, writes each folder's JSON and every
 * extracted .prbr under unique names, then registers each folder. getFile, hasFile and
 * searchZipForFile read single entries from archives in the projects path without extracting them.
 */
package com.dalvetec.painter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.utils.Debugger;
import com.dalvetec.painter.activities.ActivityBrushes;
import com.dalvetec.painter.brushes.BrushPackManager;
import com.dalvetec.painter.brushes.BrushZip;
import com.dalvetec.painter.brushes.brushfolders.Brush;
import com.dalvetec.painter.brushes.brushfolders.BrushFolder;
import com.dalvetec.painter.brushes.brushfolders.CustomBrushFolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PainterZip {

    /**
     * Size of the copy buffers used when zipping and unzipping, and the upper bound on the CRC
     * read buffer in precalc.
     */
    private static final int BUFFER_SIZE = 0x4000;//16384 bytes

    //Compression types
    private static final int COMPRESS_ENTRY = ZipEntry.STORED;//TODO why have it zip at all then?

    /**
     * Keys of index.json. save writes version as 1, and load only requires that version is
     * present.
     */
    public static final String JSON_VERSION = "version";
    public static final String JSON_BRUSH_FOLDERS = "brush-folders";

    /**
     * Name of the subfolder, inside the staged folder and the archive, that holds the per-brush
     * .prbr files.
     */
    public static final String BRUSHES = "Brushes";
    public static final String INDEX = "index.json";
    /**
     * Appended to folderName to name the archive on save, and stripped from the archive name on
     * load to find the extracted folder.
     */
    public static final String SUFFIX = ".przp";

    /**
     * Name of the staging folder under the cache and the base name of the output archive; set by
     * create and read by save, so create must run first.
     */
    public String folderName;
    /**
     * Folders queued by addBrushFolder; save serializes them into the index and expands each of
     * their brushes into a .prbr file, in list order.
     */
    private List<BrushFolder> brushFolders = new ArrayList<>();

    /**
     * Creates the empty staging directory that save later fills and zips.
     */
    public void create(String folderName){
        this.folderName = folderName;
        FileManager.createDirectory(
                FileManager.getCachePath(),
                folderName
        );
    }
    
    public void addBrushFolder(BrushFolder brushFolder){
        brushFolders.add(brushFolder);
    }

    /**
     * Returns the path of the written .przp file, or null if building the index or writing the
     * archive failed. The cache is cleared in every case, so the staged folder never outlives the
     * call.
     */
    public String save(String outputPath)
    {
        // Paired with stopTracking at the end of the method, which runs whether or not a step
        // failed.
        Debugger.startTracking();
        
        // Base cache path; the staged folder is found by appending folderName when zipping.
        String sourcePath = FileManager.getFilePath(
                FileManager.getCachePath(),
                ""
        );

        String destinationPath = null;

        try
        {
            // The index goes into the staged folder first. A JSONException or IOException here
            // skips the later steps and leaves destinationPath null.
            createIndex(
                FileManager.getCachePath()+File.separator+folderName
            );

            // The .prbr files must exist in the staged folder before zipping so that they end up
            // in the archive.
            createSubDirectories();

            // For example, folderName "Pack" gives "Pack.przp" inside outputPath.
            destinationPath = FileManager.getFilePath(
                outputPath,
                folderName+SUFFIX
            );

            if(!this.zipFileAtPath(
                sourcePath + folderName,
                destinationPath
            )){
                destinationPath = null;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Runs after the try/catch, so the staged files are removed on success and on every caught
        // failure.
        FileManager.clearCache();
        Debugger.stopTracking("zipping file");
        
        return destinationPath;
    }

    /**
     * Builds {"version":1,"brush-folders":[...]} and writes it as index.json in outputPath; an
     * IOException from writing propagates to save.
     */
    private void createIndex(String outputPath)
        throws JSONException,
               IOException
    {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(
            JSON_VERSION,
            1
        );

        JSONArray jsonArray = new JSONArray();
        // A folder whose toJSON throws is logged and left out, so the index can hold fewer entries
        // than brushFolders while the remaining ones are still written.
        for(BrushFolder brushFolder : brushFolders){
            try
            {
                jsonArray.put(
                    brushFolder.toJSON()
                );
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        jsonObject.put(
            JSON_BRUSH_FOLDERS,
            jsonArray
        );

        Writer output = null;

        // The finally block closes the writer even when write throws. If opening the stream
        // throws, output is still null and nothing is closed.
        try
        {
            FileOutputStream fos = FileManager.getFileOutputStream(
                outputPath,
                INDEX
            );

            output = new OutputStreamWriter(fos);
            output.write(jsonObject.toString());
        }
        finally
        {
            if(output != null)
            {
                output.close();
            }
        }
    }

    /**
     * Writes one .prbr per brush by selecting each brush in PainterLib, because the getters used
     * below report data for whichever brush is currently selected.
     */
    private void createSubDirectories()
    {
        String subDirectoryPath = FileManager.getFilePath(
            FileManager.getCachePath(),
            folderName
        ) + File.separator + BRUSHES;

        // The current selection is saved so it can be put back after the export changes it.
        int originalBrushId = PainterLib.getBrushType();
        String originalBrushCustomName = PainterLib.getBrushCustomName();

        for(BrushFolder brushFolder : brushFolders){
            for(Brush brush : brushFolder.brushes){
                // This must come before every PainterLib getter in the loop body; otherwise they
                // would describe the previously selected brush.
                PainterLib.setBrushType(
                    brush.getId(),
                    brush.getName()
                );

                byte[] preview = null;
                // A custom preview file named "preview_" plus the brush's custom name takes
                // priority over the bundled drawable.
                File previewFile = new File(FileManager.getFilePath(
                    FileManager.getCustomBrushesPath(),
                    "preview_"+PainterLib.getBrushCustomName()
                ));
                if(previewFile.exists()){
                    try
                    {
                        preview = FileManager.read(previewFile);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }else{
                    // Resource identifiers carry no file extension, so ".png" is stripped from the
                    // preview name before the drawable is looked up.
                    int id = Main.res.getIdentifier(
                        PainterLib.getBrushPreviewName(
                            brush.getId(),
                            brush.getName()
                        ).replace(".png", ""),
                        "drawable",
                        "painter.funny.canvas.pigment"
                    );
                    Bitmap b = BitmapFactory.decodeResource(Main.res, id);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The drawable is re-encoded as PNG bytes so the preview is stored the same
                    // way as a custom preview file.
                    b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    preview = stream.toByteArray();
                }

                // The brush head is optional: the bytes stay null when there is no path, the file
                // is missing or reading it fails, and null is passed on to BrushZip.save.
                byte[] brushHeadFile = null;
                String brushHeadPath = PainterLib.getBrushHeadCustomName();
                if(brushHeadPath != null){
                    File file = new File(brushHeadPath);
                    if(file.exists()){
                        try
                        {
                            brushHeadFile = FileManager.read(file);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // The stroke texture follows the same optional rule as the brush head.
                byte[] strokeTextureFile = null;
                String strokeTexturePath = PainterLib.getBrushStrokeTextureCustomName();
                if(strokeTexturePath != null){
                    File file = new File(strokeTexturePath);
                    if(file.exists()){
                        try
                        {
                            strokeTextureFile = FileManager.read(file);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // mkdirs only creates the directory on the first brush; later calls find it
                // already present.
                new File(subDirectoryPath).mkdirs();
                // Each file is named after the selected brush's custom name, for example
                // "Ink.prbr", and holds its properties string plus the bytes gathered above.
                BrushZip.save(
                    subDirectoryPath+File.separator+PainterLib.getBrushCustomName()+".prbr",
                    PainterLib.getBrushProperties().getBytes(),
                    preview,
                    brushHeadFile,
                    strokeTextureFile
                );
            }

            // Restores the selection saved at entry; this runs after each folder's brushes are
            // written.
            PainterLib.setBrushType(originalBrushId, originalBrushCustomName);
        }
    }

    /**
     * Imports a .przp archive: it extracts the archive into the cache, then turns each folder
     * listed in the index into a saved custom brush folder whose brushes point at copied .prbr
     * files. Failures are logged, not thrown.
     */
    public void load(Activity activity, String filePath)
    {
        Debugger.startTracking();
        
        String destinationPath = FileManager.getFilePath(
            FileManager.getCachePath(),
            ""
        );

        // The archive copy and the extraction both write into this cache directory, so it must
        // exist first.
        File destinationFile = new File(destinationPath);
        if(!destinationFile.exists()){
            destinationFile.mkdirs();
        }

        File sourceFile = new File(filePath);
        File projectFile = new File(FileManager.getFilePath(
            FileManager.getCachePath(),
            sourceFile.getName()
        ));

        // unpackZip reads the archive from the cache, not from filePath, so it is copied there
        // under the same name unless a copy already exists.
        if(!projectFile.exists())
        {
            try
            {
                FileManager.copyFile(sourceFile, projectFile);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        unpackZip(
            destinationPath,
            sourceFile.getName()
        );

        // For example, "Pack.przp" gives "Pack", which is the folder unpackZip extracts into.
        String folderName = sourceFile.getName().replace(SUFFIX, "");

        InputStream inputStream = null;

        try
        {
            // A null stream skips the whole import, and only the tracking call runs.
            inputStream = FileManager.getFile(
                FileManager.getCachePath()+File.separator+folderName,
                INDEX

            );

            if(inputStream != null)
            {
                // Lines are joined without newlines, which does not change how the JSON parses.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer stringBuffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    stringBuffer.append(line);
                }
                reader.close();

                String json = stringBuffer.toString();

                // The index must be a JSON object at the top level.
                JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();

                // The value is not used; getInt throws a JSONException when version is absent or
                // not a number, and the catch below then aborts the rest of the import.
                jsonObject.getInt(JSON_VERSION);
                
                if(jsonObject.has(JSON_BRUSH_FOLDERS)){
                    JSONArray jsonArray = jsonObject.getJSONArray(JSON_BRUSH_FOLDERS);

                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonBrushFolder = jsonArray.getJSONObject(i);
                        CustomBrushFolder brushFolder = new CustomBrushFolder(activity);
                        brushFolder.init();

                        // The on-disk name is the last path part of the display name, so "a/b"
                        // gives "b". If "b.json" exists, the loop tries "b-1", "b-2" and so on.
                        // After "b-9999" it stops and keeps that name without checking it.
                        String displayName = jsonBrushFolder.getString("name");//TODO make a small helper to clean up naming
                        String fileName = new File(displayName).getName();
                        String name = fileName;
                        int counter = 1;
                        String downloadDirectory = FileManager.getCustomBrushFoldersPath();
                        while(FileManager.fileExists(downloadDirectory, name + ".json")){
                            name = fileName + "-"+counter;
                            counter++;//TODO cycle through?
                            if(counter > 9999){
                                break;
                            }
                        }
                        // name is the file name on disk, while displayName keeps the original
                        // string from the index.
                        brushFolder.name = name;
                        brushFolder.displayName = displayName;

                        //Write the brush folder json file
                        try
                        {
                            // The folder's JSON from the index is written as-is to name.json in
                            // the custom brush folders path before brushFolder.load() runs.
                            FileOutputStream fos = FileManager.getFileOutputStream(
                                    FileManager.getCustomBrushFoldersPath(),
                                    name + ".json"
                            );

                            Writer output = new OutputStreamWriter(fos);
                            output.write(jsonBrushFolder.toString());
                            output.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        brushFolder.load();
                        brushFolder.convertAllBrushesToCustomBrushes();

                        // The Brushes directory is shared by the whole archive, so each folder
                        // entry in the index copies every extracted .prbr file under new unique
                        // names.
                        for(String brushZip : FileManager.getFiles(
                            FileManager.getCachePath()+File.separator+folderName+File.separator+BRUSHES,
                            false
                        )){
                            String _brushName = brushZip.replace(".prbr", "");//TODO if final brush name contains the suffix in the name, it'll be messed up
                            // For example, folder file name "Pack" and "Ink.prbr" give
                            // "Pack_Ink.prbr". If that is taken, "Pack_Ink-1.prbr" is tried next,
                            // with the same 9999 cap as the folder names.
                            String brushName = fileName + "_" + _brushName;
                            String brushPath = FileManager.getDownloadBrushesPath();
                            String downloadName = brushName + ".prbr";
                            counter = 1;
                            while(FileManager.fileExists(brushPath, downloadName)){//refers back to downloads
                                downloadName = brushName+ "-" + counter + ".prbr";
                                counter++;
                                if(counter > 9999){
                                    break;
                                }
                            }
                            try
                            {
                                FileManager.copyTo(
                                    FileManager.getCachePath()+File.separator+folderName+File.separator+BRUSHES,
                                    brushZip,
                                    brushPath,
                                    downloadName
                                );

                                // The copy is registered with ActivityBrushes only after it
                                // succeeds; a failed copy skips both this call and the renaming
                                // below.
                                ActivityBrushes.download(downloadName);

                                // Brushes whose name exactly equals the archived name are renamed
                                // to the copied file's name without ".prbr", for example "Ink"
                                // becomes "Pack_Ink-1", so the folder refers to the copied file.
                                for(Brush brush : brushFolder.brushes){
                                    if(brush.getName().compareTo(_brushName) == 0){
                                        brush.setName(downloadName.replace(".prbr", ""));
                                    }
                                }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // The folder is saved after the renaming so the stored folder keeps the
                        // new brush names, and only then is it registered with BrushPackManager.
                        brushFolder.save();

                        BrushPackManager.addFolder(brushFolder);
                    }
                }
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        Debugger.stopTracking("unzipping file");
    }

    /**
     * Reads one entry from projectName plus ".przp" in the projects path; the result is null when
     * the archive or the entry is missing or reading fails.
     */
    public byte[] getFile(String projectName, String fileName){
        String sourcePath = FileManager.getFilePath(
            FileManager.getProjectsPath(),
            ""
        );

        String path = sourcePath+projectName+SUFFIX;
        return searchZipForFile(path, fileName);
    }

    /**
     * Opens the archive only to look up the entry; the result is false when the entry is absent or
     * the archive cannot be opened.
     */
    public boolean hasFile(String projectName, String fileName){
        String sourcePath = FileManager.getFilePath(
            FileManager.getProjectsPath(),
            ""
        );

        boolean hasFile = false;
        try
        {
            ZipFile zipFile = new ZipFile(sourcePath+projectName+SUFFIX);
            ZipEntry zipEntry = zipFile.getEntry(fileName);
            if(zipEntry != null){
                hasFile = true;
            }
            zipFile.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return hasFile;
    }

    //Reads a single entry out of the zip without extracting the rest
    public byte[] searchZipForFile(String zipFilePath, String searchFilePath){
        byte[] byteArray = null;
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            ZipEntry zipEntry = zipFile.getEntry(searchFilePath);
            // A missing entry leaves byteArray null, which is what callers receive.
            if(zipEntry != null){
                InputStream inputStream = zipFile.getInputStream(zipEntry);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int size = 0;

                while ((size = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, size);
                }
                output.flush();
                output.close();
                inputStream.close();

                byteArray = output.toByteArray();
            }
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    /**
     * Extracts path+zipFileName into path plus the archive name without its suffix. It returns
     * true once every entry has been read and false on any IOException, leaving earlier entries
     * already written.
     */
    private boolean unpackZip(String path, String zipFileName)
    {
        String folderName = zipFileName.replace(SUFFIX, "");
        InputStream inputStream = null;
        ZipInputStream zipInputStream = null;

        try {
            inputStream = new FileInputStream(path+zipFileName);
            zipInputStream =
                new ZipInputStream(
                    new BufferedInputStream(
                        inputStream
                    )
                );

            ZipEntry zipEntry = null;
            FileOutputStream fileOutputStream = null;
            byte[] buffer = new byte[BUFFER_SIZE];
            int size = 0;
            // The trailing separator stops the prefix check from also accepting a sibling folder
            // such as "Pack2" when the target is "Pack".
            String destinationDirectory = new File(path + folderName).getCanonicalPath() + File.separator;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Entry names are placed under the folder name, matching the relative names
                // zipFileAtPath writes.
                String zipEntryName = folderName + File.separator + zipEntry.getName();
                // Skip entries that would land outside the extraction folder
                if (!new File(path + zipEntryName).getCanonicalPath().startsWith(destinationDirectory)){
                    continue;
                }
                if (zipEntry.isDirectory()){
                    File directory = new File(path + zipEntryName);
                    if (!directory.exists())
                    {
                        directory.mkdirs();
                    }
                }else{
                    // Parent directories are created here because an archive may hold file entries
                    // without separate directory entries.
                    File file = new File(path + zipEntryName);
                    File parentFile = file.getParentFile();
                    if (!parentFile.exists())
                    {
                        parentFile.mkdirs();
                    }

                    fileOutputStream = new FileOutputStream(path + zipEntryName);
                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive, so each file gets exactly its own bytes.
                    while ((size = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, size);
                    }

                    fileOutputStream.close();
                    zipInputStream.closeEntry();
                }
            }
            zipInputStream.close();
            inputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Zips a directory recursively, or a single file as one entry, into toLocation. It returns
     * false if any exception occurs.
     */
    public boolean zipFileAtPath(String sourcePath, String toLocation) {
        File sourceFile = new File(sourcePath);
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(toLocation);
            ZipOutputStream out =
                new ZipOutputStream(
                    new BufferedOutputStream(
                        dest
                    )
                );

            if (sourceFile.isDirectory()) {
                // Adding 1 also strips the separator. For a source "/cache/Pack" (11 characters),
                // files are named "index.json" and "Brushes/Ink.prbr", so the archive root holds
                // the folder's contents, not the folder itself.
                zipSubFolder(out, sourceFile, sourceFile.getPath().length() + 1);

            } else {
                byte[] data = new byte[BUFFER_SIZE];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin =
                    new BufferedInputStream(
                        fi,
                        BUFFER_SIZE
                    );

                // The single entry is named after the last "/" segment of the path.
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                entry.setMethod(COMPRESS_ENTRY);
                // Size and CRC are computed before putNextEntry, as STORED entries require.
                precalc(entry, fi.getChannel());
                // Empty files are left out: precalc sets no size for them, so getSize stays -1 and
                // this test fails.
                if (entry.getSize() > 0){
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                }

                fi.close();
                origin.close();
            }
            out.close();
            dest.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes each child of folder, naming entries relative to the root that zipFileAtPath started
     * from. Subfolders get an entry ending in a separator and are then walked with the same
     * basePathLength.
     */
    private void zipSubFolder(ZipOutputStream out, File folder,
                              int basePathLength) throws IOException {

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            String filePath = file.getPath();
            String zipEntryName = filePath.substring(basePathLength);
            if (file.isDirectory()) {
                out.putNextEntry(new ZipEntry(zipEntryName + File.separator));
                zipSubFolder(out, file, basePathLength);

            } else {
                byte[] data = new byte[BUFFER_SIZE];
                FileInputStream fi = new FileInputStream(filePath);
                origin =
                    new BufferedInputStream(
                        fi,
                        BUFFER_SIZE
                    );

                ZipEntry entry = new ZipEntry(zipEntryName);
                entry.setMethod(COMPRESS_ENTRY);
                precalc(entry, fi.getChannel());
                // Empty files are skipped here for the same reason as in zipFileAtPath.
                if (entry.getSize() > 0){
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                }

                origin.close();
                fi.close();
            }
        }
    }

    /**
     * For example, "/a/b/c.json" gives "c.json".
     */
    private String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        String lastPathComponent = segments[segments.length - 1];
        return lastPathComponent;
    }

    // Stored entries need their size and CRC set before they are written
    private void precalc(ZipEntry entry, FileChannel fc) throws IOException {
        // For any other method only the size is set; no CRC is needed there.
        if (entry.getMethod() != ZipEntry.STORED){
            entry.setSize(fc.size());
            return;
        }

        long size = fc.size();
        // An empty file gets neither size nor CRC, which is how the callers recognise it and skip
        // it.
        if (size == 0){
            return;
        }

        CRC32 crc = new CRC32();
        // The buffer is never larger than the file; a 5000-byte file gets a 5000-byte buffer, and
        // a larger one gets BUFFER_SIZE.
        ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(size, BUFFER_SIZE));
        // clear resets the position after each chunk, so the next read fills the buffer from its
        // start and only the n new bytes feed the CRC.
        for (int n; (n = fc.read(buffer)) != -1; ((Buffer) buffer).clear()){
            crc.update(buffer.array(), buffer.arrayOffset(), n);
        }
        entry.setSize(size);
        entry.setCrc(crc.getValue());
        // The channel shares its position with the FileInputStream it came from, so it is rewound
        // here for the caller's copy loop to start at the first byte.
        fc.position(0);
    }
}
