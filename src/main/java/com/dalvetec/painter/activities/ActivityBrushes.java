/*
 * Shows the Downloaded brush folder as a screen and, through the static download, turns a brush
 * file in the download folder into a custom brush. download takes the parts out of the zip and
 * writes them to the custom brushes folder. It then borrows the engine's current brush to save the
 * new brush with paths to the written head and texture. write is its helper and returns the
 * written path, or null.
 */
package com.dalvetec.painter.activities;

import android.os.Bundle;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityMaster;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;
import com.dalvetec.painter.brushes.BrushPackManager;
import com.dalvetec.painter.brushes.BrushZip;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the downloaded brushes, and installs a downloaded brush (.prbr) as a custom brush.
 */
public class ActivityBrushes extends ActivityMaster {

	@Override
	protected String getTitleText() {
		return Strings.get(R.string.downloaded);
	}

	@Override
	protected int getMainContent() {
		return R.layout.activity_brushes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new folder object is built here instead of reusing BrushPackManager's, and init lists
		// the download folder's files into it.
		BrushPackManager.DownloadedBrushFolder folder = new BrushPackManager.DownloadedBrushFolder(this);
		folder.init();
		folder.refreshView(findViewById(R.id.main_content), null, true);
	}

	/**
	 * Unpacks the brush file of this name in the download folder into the custom brushes folder:
	 * its properties as the brush's JSON, its preview, head and texture beside it. The engine then
	 * points the brush at this copy of its head and texture and saves it, and the brush that was
	 * current is put back. Returns false when the file holds no brush.
	 */
	public static boolean download(String fileName) {
		String zip = FileManager.getFilePath(FileManager.getDownloadBrushesPath(), fileName);
		// The name is the file name without BrushZip.SUFFIX, so "ink.prbr" becomes "ink". A file
		// name shorter than the suffix makes substring throw.
		String name = fileName.substring(0, fileName.length() - BrushZip.SUFFIX.length());
		byte[] properties = BrushZip.getFile(zip, BrushZip.PROPERTIES);
		// Only missing properties reject the file. A missing preview, head or texture is simply
		// not written.
		if (properties == null) return false;
		String path = FileManager.getCustomBrushesPath();
		write(path, name + ".json", properties);
		write(path, "preview_" + name, BrushZip.getFile(zip, BrushZip.PREVIEW));
		String head = write(path, "head_" + name, BrushZip.getFile(zip, BrushZip.HEAD));
		String texture = write(path, "texture_" + name, BrushZip.getFile(zip, BrushZip.TEXTURE));

		// The current brush is remembered because setBrushType below replaces it, and it is
		// selected again after saving.
		int originalBrushId = PainterLib.getBrushType();
		String originalBrushCustomName = PainterLib.getBrushCustomName();
		PainterLib.setBrushType(0, name);
		// Only parts that were actually written are pointed at the new files.
		if (head != null) PainterLib.setBrushHeadCustomName(head);
		if (texture != null) PainterLib.setBrushStrokeTextureCustomName(texture);
		PainterLib.saveBrush();
		// This restore runs after saveBrush, so what gets saved is the downloaded brush.
		PainterLib.setBrushType(originalBrushId, originalBrushCustomName);
		return true;
	}

	/** Writes the bytes, if any, and returns the file's path, or null when nothing was written. */
	private static String write(String path, String name, byte[] data) {
		if (data == null) return null;
		try {
			// A failed write is logged and gives null, so the engine is not pointed at that part.
			FileOutputStream out = FileManager.getFileOutputStream(path, name);
			out.write(data);
			out.close();
			return FileManager.getFilePath(path, name);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
