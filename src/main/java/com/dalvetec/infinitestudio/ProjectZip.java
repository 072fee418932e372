/*
 * Moves a project between its working folder and its zip in the projects folder. save hands the
 * folder to zipFileAtPath, which walks it with addFolder; every entry is STORED, so precalc takes
 * each file's size and CRC before its entry starts. load does the reverse: it clears the folder,
 * then unpacks every entry that resolves inside it. getFile, hasFile and searchZipForFile read
 * single entries straight from the zip without unpacking it.
 */
package com.dalvetec.infinitestudio;

import com.dalvetec.painter.brushes.BrushZip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A project is kept in the projects folder as one zip, name + suffix, holding the files of its
 * working folder ("temp" while it is open) under their paths relative to that folder.
 */
public class ProjectZip {

	/**
	 * Appended to a project name to make the file name of its zip.
	 */
	public static final String suffix = ".pntr";

	/**
	 * Chunk size for every copy and CRC pass here, 16 KB.
	 */
	private static final int BUFFER_SIZE = 16384;

	/**
	 * Zips the project folder "folder" of the projects path into the project zip "name".
	 */
	public static void save(String folder, String name){
		zipFileAtPath(FileManager.getFilePath(FileManager.getProjectsPath(), folder), getPath(name));
	}

	/**
	 * Unzips the project zip "name" into the project folder "folder", replacing what it held.
	 */
	public static boolean load(String name, String folder){
		// The old folder is deleted first so that files absent from the zip do not survive the
		// load. If the zip cannot be opened, the folder is left empty and false is returned.
		String projectsPath = FileManager.getProjectsPath();
		FileManager.delete(projectsPath, folder);
		File root = new File(FileManager.getFilePath(projectsPath, folder));
		root.mkdirs();
		ZipFile zip = null;
		try {
			zip = new ZipFile(getPath(name));
			Enumeration<? extends ZipEntry> entries = zip.entries();
			byte[] buffer = new byte[BUFFER_SIZE];
			while(entries.hasMoreElements()){
				ZipEntry entry = entries.nextElement();
				File file = new File(root, entry.getName());
				// entries must stay inside the project folder
				if(!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) continue;
				// Directory entries come from addFolder's entries for folders, so empty folders
				// reappear after a save and load.
				if(entry.isDirectory()){
					file.mkdirs();
					continue;
				}
				// Parents are made for every file because a file's entry may come before its
				// folder's entry, or without one.
				file.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				FileOutputStream out = new FileOutputStream(file);
				int read;
				// Each entry is copied in BUFFER_SIZE chunks, and the one buffer is reused across
				// entries.
				while((read = in.read(buffer)) != -1){
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
			}
			zip.close();
			return true;
		} catch (IOException e) {
			// Any read or write failure ends the load with false and leaves whatever was unpacked
			// so far.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Example: name "sketch" gives "sketch.pntr" inside the projects folder.
	 */
	public static String getPath(String name){
		return FileManager.getFilePath(FileManager.getProjectsPath(), name + suffix);
	}

	public static byte[] getFile(String name, String file){
		return searchZipForFile(getPath(name), file);
	}

	/**
	 * Entry names are paths relative to the project folder, joined with "/" as addFolder writes
	 * them. A zip that cannot be opened counts as not having the file.
	 */
	public static boolean hasFile(String name, String file){
		try {
			ZipFile zip = new ZipFile(getPath(name));
			boolean found = zip.getEntry(file) != null;
			zip.close();
			return found;
		} catch (IOException e) {
			return false;
		}
	}

	public static byte[] searchZipForFile(String zipFile, String desiredFile){
		// a project is read from its zip the same way as a brush
		return BrushZip.searchZipForFile(zipFile, desiredFile);
	}

	/**
	 * Zips everything under sourcePath (folders included, even empty ones) into toLocation.
	 */
	public static void zipFileAtPath(String sourcePath, String toLocation){
		File source = new File(sourcePath);
		File target = new File(toLocation);
		// written beside the target first, so a failed save leaves the old zip whole
		File part = new File(toLocation + ".part");
		// The zip is completed in the .part file and only then swapped in. On any failure the
		// partial file is removed and the old zip is left as it was.
		try {
			FileOutputStream dest = new FileOutputStream(part);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			addFolder(out, source, "");
			out.close();
			dest.close();
			// File.renameTo onto an existing file behaves differently from platform to platform,
			// so the target is removed first.
			target.delete();
			part.renameTo(target);
		} catch (Exception e) {
			e.printStackTrace();
			part.delete();
		}
	}

	/**
	 * Recursively writes the children of folder, with path as their name prefix. path is "" at the
	 * root and ends with "/" below it, so file b in folder a becomes "a/b". A folder for which
	 * listFiles gives null adds nothing.
	 */
	private static void addFolder(ZipOutputStream out, File folder, String path) throws IOException {
		File[] files = folder.listFiles();
		if(files == null) return;
		byte[] buffer = new byte[BUFFER_SIZE];
		for (File file : files) {
			String name = path + file.getName();
			if (file.isDirectory()) {
				// A folder gets its own empty STORED entry, named with a trailing slash, so that
				// empty folders are kept. A STORED entry needs its size and CRC set, here both 0.
				ZipEntry entry = new ZipEntry(name + "/");
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(0);
				entry.setCrc(0);
				out.putNextEntry(entry);
				addFolder(out, file, name + "/");
				continue;
			}
			// stored, not deflated: layers and previews are already compressed images
			ZipEntry entry = new ZipEntry(name);
			entry.setMethod(ZipEntry.STORED);
			FileInputStream fileInput = new FileInputStream(file);
			BufferedInputStream buffInput = new BufferedInputStream(fileInput, BUFFER_SIZE);
			// Must run before putNextEntry, which needs the STORED size and CRC. It must also run
			// before the first read of buffInput, because both read through the same file
			// position.
			ProjectZip.precalc(entry, fileInput.getChannel());
			out.putNextEntry(entry);
			int len = -1;
			while ((len = buffInput.read(buffer, 0, BUFFER_SIZE)) != -1) {
				out.write(buffer, 0, len);
			}
			buffInput.close();
			fileInput.close();
		}
	}

	/**
	 * Reads the whole file once through its channel to get its size and CRC, then rewinds to 0 so
	 * the same stream can copy it from the start. Example: a 40 000-byte file is read as 16 384,
	 * 16 384 and 7 232 bytes, then -1.
	 */
	private static void precalc(ZipEntry entry, FileChannel fileChannel) throws IOException {
		// stored entries need their size and CRC set before they are written
		long size = fileChannel.size();
		CRC32 crc32 = new CRC32();
		// The buffer is as large as the file but no larger than BUFFER_SIZE, and at least one
		// byte, so an empty file still gets a buffer with room to read into.
		ByteBuffer buff = ByteBuffer.allocate((int) Math.max(1, Math.min(size, BUFFER_SIZE)));
		while(true){
			int n = fileChannel.read(buff);
			if (n == -1) {
				break;
			}
			crc32.update(buff.array(), buff.arrayOffset(), n);
			// clear resets the position, so each read fills the buffer from index 0, which matches
			// the arrayOffset used above.
			buff.clear();
		}
		entry.setSize(size);
		entry.setCrc(crc32.getValue());
		fileChannel.position(0);
	}
}
