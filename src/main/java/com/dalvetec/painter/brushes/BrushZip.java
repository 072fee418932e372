/*
 * Reads and writes brush packages as uncompressed zip archives with up to four fixed entry names:
 * properties, preview, head and texture. save writes each non-null part, streaming it from a File
 * or writing it from a byte array, and sets the size and CRC that STORED entries need before they
 * are written. searchZipForFile reads one entry fully into memory. Errors are printed and
 * swallowed, so a failed save can leave a partial file and a failed read returns null.
 */
package com.dalvetec.painter.brushes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class BrushZip {

	public static final String SUFFIX = ".prbr";

	public static final String PREVIEW = "preview";
	public static final String PROPERTIES = "properties.json";
	public static final String HEAD = "head";
	public static final String TEXTURE = "texture";

	private static final int BUFFER_SIZE = 16384;

	/**
	 * Each part must be a File or a byte[]; any other type throws ClassCastException, which the
	 * catch swallows, ending the save at that point.
	 */
	public static void save(String fileToSave, Object properties, Object preview, Object head, Object texture){
		Object tmp[] = new Object[]{properties, preview, head, texture};
		String tmp_[] = new String[]{PROPERTIES, PREVIEW, HEAD, TEXTURE};
		try {
			FileOutputStream dest = new FileOutputStream(fileToSave);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			for (int i = 0; i < tmp.length; i++) {
				// A null part is skipped, so its entry is absent from the archive.
				if (tmp[i] == null) continue;
				String name = tmp_[i];
				byte[] buffer = new byte[BUFFER_SIZE];
				ZipEntry entry = new ZipEntry(name);
				entry.setMethod(ZipEntry.STORED);
				if (tmp[i] instanceof File) {
					File file = (File) tmp[i];
					FileInputStream fileInput = new FileInputStream(file);
					BufferedInputStream buffInput = new BufferedInputStream(fileInput, BUFFER_SIZE);
					// Size and CRC are read through the file's channel, and the channel is then
					// rewound so the buffered stream reads the file from the start.
					BrushZip.precalc(entry, fileInput.getChannel());
					// A zero-length file is left out because precalc never sets its size, so
					// getSize stays -1.
					if (entry.getSize() > 0) {
						out.putNextEntry(entry);
						int len = -1;
						while ((len = buffInput.read(buffer, 0, BUFFER_SIZE)) != -1) {
							out.write(buffer, 0, len);
						}
					}
					buffInput.close();
					fileInput.close();
				} else {
					// For byte arrays, the size and CRC are computed directly; an empty array is
					// still written as a zero-length entry.
					byte[] bytes = (byte[]) tmp[i];
					CRC32 crc32 = new CRC32();
					crc32.update(bytes);
					entry.setSize(bytes.length);
					entry.setCrc(crc32.getValue());
					out.putNextEntry(entry);
					out.write(bytes);
				}
			}
			out.close();
			dest.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static byte[] getFile(String file, String name){
		return searchZipForFile(file, name);
	}

	public static byte[] searchZipForFile(String zipFile, String desiredFile){
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			ZipEntry entry = zip.getEntry(desiredFile);
			// A missing entry returns null, the same result as an I/O error.
			if(entry != null){
				InputStream in = zip.getInputStream(entry);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while((read = in.read(buffer)) != -1){
					out.write(buffer, 0, read);
				}
				out.flush();
				out.close();
				in.close();
				byte[] data = out.toByteArray();
				zip.close();
				return data;
			}
			zip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the whole channel in chunks of up to BUFFER_SIZE; a 40000-byte file uses a 16384-byte
	 * buffer and reads 16384, 16384 and 7232 bytes before getting -1.
	 */
	private static void precalc(ZipEntry entry, FileChannel fileChannel) throws IOException {
		// stored entries need their size and CRC set before they are written
		if (entry.getMethod() == ZipEntry.STORED){
			long size = fileChannel.size();
			if (size == 0) {
				return;
			}
			CRC32 crc32 = new CRC32();
			ByteBuffer buff = ByteBuffer.allocate((int) Math.min(size, BUFFER_SIZE));
			while(true){
				int n = fileChannel.read(buff);
				if (n == -1) {
					break;
				}
				crc32.update(buff.array(), buff.arrayOffset(), n);
				buff.clear();
			}
			entry.setSize(size);
			entry.setCrc(crc32.getValue());
			fileChannel.position(0);
		}
	}
}
