/*
 * Offers a dialog of image sources (gallery picker, camera, generic file picker, clipboard, image
 * search and an optional caller-supplied entry) and starts the matching activity for a result.
 * When the host activity's onActivityResult passes that result to handleReturn, the returned
 * content becomes a local file. Before the gallery, camera and search launches, a destination path
 * is stored in SharedPreferences under FILE_PATH so handleReturn can find it after the round trip;
 * init must therefore run before either method. Project, brush, zip and PSD files go to their
 * importers by extension. Other files are copied into the temp project's Resources folder,
 * published through ImageManager.imageUri and handed to the caller's listener.
 */
package com.dalvetec.painter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.ProjectGallery;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityClipboard;
import com.dalvetec.infinitestudio.activities.ActivityImageSearch;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.painter.activities.ActivityBrushes;
import com.dalvetec.painter.activities.ActivityMain;
import com.dalvetec.painter.brushes.BrushPackManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageRetriever {
	
	/**
	 * Set by init. The gallery, camera and search handlers and handleReturn read it without a null
	 * check, so they need init to have run first.
	 */
	private static SharedPreferences prefs;
	/**
	 * This class only ever clears these two public flags: when the dialog is cancelled and at the
	 * end of handleReturn.
	 */
	public static boolean loadBrushHead;
	public static boolean loadBrushTexture;
	
	public final static int RETURNING_IMAGE_FOR_BACKGROUND = 9;
	/**
	 * These are the request codes given to startActivityForResult, and handleReturn dispatches on
	 * them. The host must forward the requestCode it received unchanged. The file picker also uses
	 * the gallery code, so its results take the gallery branch.
	 */
	public final static int RETURNING_IMAGE_FROM_GALLERY = 10;
	public final static int RETURNING_IMAGE_FROM_CAMERA = 11;
	public final static int RETURNING_IMAGE_FROM_WEB_SEARCH = 12;
	public final static int RETURNING_IMAGE_FROM_CLIPBOARD = 13;

	public static void init(SharedPreferences prefs) {
		ImageRetriever.prefs = prefs;
	}
	
	/**
	 * Shows the dialog without a caller-supplied extra entry.
	 */
	public static void showOptions(Activity activity, View view)
	{
		showOptions(activity, view, null);
	}
	
	/**
	 * Builds the option list, sorts it, and shows it either as a drop-down anchored to view or,
	 * when view is null, as a plain dialog. Each entry dismisses the dialog before it launches
	 * anything.
	 */
	public static void showOptions(final Activity activity, View view, MenuOption option)
	{
		// Both listeners are cleared on every call, whether or not an option is later chosen.
		ActivityMain.resourceListener = null;
		ActivityMain.createListener = null;
		
		final List<MenuOption> options = new ArrayList<>();
		
		// Create dialog, add options
		final CustomDialog dialog = new CustomDialog(activity);
		
		MenuOption o = new MenuOption(Strings.get(R.string.gallery), 1, R.drawable.gallery) {
				@Override
				public void onClicked() {
					{
						dialog.dismiss();
						
						// A fresh path is reserved and saved before the launch because
						// handleReturn only receives the result Intent. When that Intent carries
						// no usable uri, handleReturn reads this path back from FILE_PATH. commit
						// writes synchronously, so the value is stored before the picker starts.
						String filePath = FileManager.getNewExtraPath(null);
						
						// Save path for later
						prefs.edit().putString("FILE_PATH", filePath).commit();
						File file = new File(filePath);

						// Launch selector activity
						Intent getContentIntent = new Intent();
						// The output uri comes from the FileProvider authority given here, which
						// has to match the provider the app declares.
						getContentIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "painter.funny.canvas.pigment.provider", file));
						getContentIntent.setType("image/*");

						// Above API 19, ACTION_OPEN_DOCUMENT is used, and handleReturn can persist
						// its grant with takePersistableUriPermission. Older versions use
						// ACTION_GET_CONTENT.
						if (Build.VERSION.SDK_INT > 19)
						{
							getContentIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
						}
						else
						{
							getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
						}
						getContentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						getContentIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

						// If no picker app exists, the exception is swallowed and the only visible
						// effect is the dismissed dialog.
						try {
							activity.startActivityForResult(getContentIntent, RETURNING_IMAGE_FROM_GALLERY);
						} catch (ActivityNotFoundException e) {
							// no picker available
						}
					}
				}};
		options.add(o);
			
		o = new MenuOption(Strings.get(R.string.camera),2,R.drawable.camera_2) {
				@Override
				public void onClicked() {
					{
						dialog.dismiss();
						
						// The camera writes the full image to the FileProvider uri for this path.
						// The camera branch of handleReturn reads the image back through
						// FILE_PATH, not from the result Intent.
						String filePath = FileManager.getNewExtraPath(null);
						
						// Save path for later
						prefs.edit().putString("FILE_PATH", filePath).commit();
						File file = new File(filePath);
						
						// Launch camera activity
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "painter.funny.canvas.pigment.provider", file));
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						activity.startActivityForResult(intent, RETURNING_IMAGE_FROM_CAMERA);
					}
				}};
		options.add(o);
			
		o = new MenuOption(Strings.get(R.string.files),3,R.drawable.folder) {
				@Override
				public void onClicked() {
					{
						dialog.dismiss();
						
						// Any MIME type is accepted because project, brush, zip and PSD files come
						// back through the same result branch as images.
						Intent intent = new Intent()
								.setType("*/*")
								.setAction(Intent.ACTION_GET_CONTENT)
								.addCategory(Intent.CATEGORY_OPENABLE);

						// A device-specific file manager action is checked first, and the generic
						// picker is used when that action does not resolve.
						Intent myfilePickerIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
						myfilePickerIntent.addCategory(Intent.CATEGORY_DEFAULT);


						try {
							Intent chooserIntent = null;

							// Prefer the Samsung file picker when present, offering the generic picker alongside
							if (activity.getPackageManager().resolveActivity(myfilePickerIntent, 0) != null)
							{
								List<Intent> intentList = new ArrayList<>();
								intentList.add(intent);

								chooserIntent = Intent.createChooser(
										myfilePickerIntent, "Open file");

								chooserIntent.putExtra(
										Intent.EXTRA_INITIAL_INTENTS,
										intentList.toArray(new Intent[intentList
												.size()]));
							}
							else
							{
								chooserIntent = Intent.createChooser(intent, "Open file");
							}


							// The gallery request code is used here, so handleReturn treats
							// file-picker results exactly like gallery results.
							activity.startActivityForResult(chooserIntent, RETURNING_IMAGE_FROM_GALLERY);
						} catch (ActivityNotFoundException e) {
							// no picker available
						}
					}
				}};
		options.add(o);
		
		// The clipboard entry appears only when ActivityClipboard holds at least one clipping.
		if (!ActivityClipboard.getClippings().isEmpty())
		{
			o = new MenuOption(Strings.get(R.string.clipboard),3,R.drawable.clipboard) {
				@Override
				public void onClicked() {
					{
						dialog.dismiss();
						
						Intent intent = new Intent(activity, ActivityClipboard.class);
						activity.startActivityForResult(intent, RETURNING_IMAGE_FROM_CLIPBOARD);
					}
				}
			};
			options.add(o);
		}
		
		options.add(new MenuOption(Strings.get(R.string.search),4,R.drawable.search) {
			@Override
			public void onClicked() {
					{
						dialog.dismiss();
						// A fresh path is saved in FILE_PATH, and the web-search branch of
						// handleReturn later reads the image from that path.
						String filePath = FileManager.getNewExtraPath(null);
						prefs.edit().putString("FILE_PATH", filePath).commit();
						launchGoogleSearch(activity, null);
					}
			}});
			
		// The caller's option is wrapped with its own name and icon, so the dialog is dismissed
		// before the original onClicked runs.
		if (option != null)
		{
			o = new MenuOption(option.name,5,option.resId) {
				@Override
				public void onClicked() {
						dialog.dismiss();
						option.onClicked();
				}};
			options.add(o);
		}
		
		// MenuOption's own ordering decides the display order, not the order in which options were
		// added.
		Collections.sort(options);
		
		dialog.setOnCancelListener(new OnCancelListener(){

			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling the dialog clears both flags, just as a completed handleReturn does.
				loadBrushHead = false;
				loadBrushTexture = false;
			}});

		// show available options
		if (view != null)
		{
			// With an anchor view the options appear as a drop-down. Otherwise the dialog is shown
			// first and filled afterwards.
			dialog.showDropDown(activity, view, options);
		}
		else
		{
			dialog.show();
			dialog.setOptions(options);
		}
	}
	
	public static void launchGoogleSearch(Activity activity, String url)
	{
		// The search activity's result comes back through handleReturn under the web-search code.
		Intent intent = new Intent(activity, ActivityImageSearch.class);
		activity.startActivityForResult(intent, RETURNING_IMAGE_FROM_WEB_SEARCH);
	}
	
	// Called from OnActivityResult
	public static void handleReturn(Activity activity, Intent data, int requestCode, OnClickListener listener, boolean direct) {

		// For gallery and file-picker results the uri is taken from getData, then from
		// EXTRA_STREAM, then from the saved FILE_PATH. A content uri is copied into the cache
		// first, and the extension of the resulting path picks the importer. For image results,
		// listener must be non-null.
		if(requestCode==RETURNING_IMAGE_FROM_GALLERY) {

			String filePathCurrent = prefs.getString("FILE_PATH", null);
			Uri uri = data.getData();
			if (uri == null)
			{
				uri = (Uri) data.getParcelableExtra(Intent.EXTRA_STREAM);
			}
			try {
				if (Build.VERSION.SDK_INT >= 19)
				{
					if (uri != null)
					{
						// Only the read bit of the result's flags is kept for the grant. A
						// provider that offers no persistable grant throws SecurityException,
						// which is ignored.
						int takeFlags = data.getFlags();
						takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION);
						activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);
					}
				}
			} catch (SecurityException e) {
				// permission not persistable
			}
			// An absent or empty uri falls back to the path saved before launch.
			if (uri == null || uri.toString().length() == 0)
			{
				if (filePathCurrent != null)
				{
					uri = Uri.fromFile(new File(filePathCurrent));
				}
			}
			if (uri == null){return;}
			boolean usedCache = false;
			// A content uri has no file path to route on. The display name is queried for its
			// extension, and the stream is copied into a uniquely named cache file with that
			// extension.
			if (uri.getScheme().equals("content"))
			{
				// Copy content into the cache so it can be handled by file path
				try
				{
					Cursor returnCursor =
							activity.getContentResolver().query(uri, null, null, null, null);
					int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					returnCursor.moveToFirst();
					String nameString = returnCursor.getString(nameIndex);
					returnCursor.close();
					// The extension is everything after the last dot, lower-cased; for example,
					// "Photo.JPG" gives "jpg". A name with no dot gives the whole name, since
					// lastIndexOf returns -1 and the substring starts at 0.
					String extension = nameString.substring(nameString.lastIndexOf('.') + 1);
					extension = extension.toLowerCase();

					{
						String dir = FileManager.getCachePath();
						InputStream is = activity.getContentResolver().openInputStream(uri);
						String tempFileName = FileManager.getNewFileName(dir, "temp", "." + extension);
						FileOutputStream os = FileManager.getFileOutputStream(dir, tempFileName);
						// If either stream failed to open, uri stays the original content uri.
						if (is != null && os != null)
						{
							byte[] buffer = new byte[16384];
							int length;

							while ((length = is.read(buffer)) > 0) {
								os.write(buffer, 0, length);
							}
							is.close();
							os.close();
							uri = Uri.fromFile(new File(FileManager.getFilePath(dir, tempFileName)));
						}
					}
				}
				catch(Exception e)
				{
					// fall back to the original uri
				}
				// This is set for every content uri, even when the copy threw and uri is still the
				// original.
				usedCache = true;
			}
			String filePath = uri.getPath();
			if (filePath == null)
			{
				Toast.makeText(activity, "File could not load", Toast.LENGTH_LONG).show();
				return;
			}
			// The extension is taken the same way from the path, so "/x/Drawing.PNTR" gives "pntr"
			// and takes the project branch.
			String filePathLowerCase = filePath.substring(filePath.lastIndexOf('.') + 1);
			filePathLowerCase = filePathLowerCase.toLowerCase();
			if(filePathLowerCase.compareTo("pntr")==0)
			{
				// The project file is copied into the projects folder under a new project name
				// plus ProjectZip.suffix, and then message 256 is sent to Main.handler.
				String proposedName = ProjectGallery.getNewProjectName(false);
				File file = new File(filePath);
				try {
					FileManager.copyFile(file, new File(FileManager.getFilePath(FileManager.getProjectsPath(), proposedName+ProjectZip.suffix)));
					Toast.makeText(activity, "Project imported as " + proposedName, Toast.LENGTH_LONG).show();
					Main.handler.sendEmptyMessage(256);
				} catch (IOException e) {e.printStackTrace();}
				if (usedCache)
				{
					FileManager.clearCache();
				}
			}
			else if(filePathLowerCase.compareTo("prbr")==0)
			{
				// A brush pack gets a unique "imported" name in the downloaded-brushes folder. It
				// is registered through ActivityBrushes.download, and then the folder list is
				// refreshed.
				String proposedName = FileManager.getNewFileName(FileManager.getDownloadBrushesPath(), "imported", ".prbr");
				File file = new File(filePath);
				try {
					FileManager.copyFile(file, new File(FileManager.getFilePath(FileManager.getDownloadBrushesPath(), proposedName)));
					ActivityBrushes.download(proposedName);
					BrushPackManager.refreshDownloadedFolder();
					Toast.makeText(activity, "Brush imported successfully" , Toast.LENGTH_LONG).show();
				} catch (IOException e) {e.printStackTrace();}

				Toast.makeText(activity, "Brush added to Downloads", Toast.LENGTH_LONG).show();
				if (usedCache)
				{
					FileManager.clearCache();
				}
			}
			else if(filePathLowerCase.compareTo("przp")==0)
			{
				// The zip is loaded by PainterZip, and the cache is cleared here regardless of
				// usedCache.
				importZip(activity, filePath);
				FileManager.clearCache();
			}
			else if (filePathLowerCase.compareTo("psd")==0)
			{
				// A PSD file is not copied. Its path goes to the renderer through a static field,
				// and message 2 is posted to ActivityMain.handler.
				PainterGraphicsRenderer.loadPSD = filePath;
				ActivityMain.handler.sendEmptyMessage(2);
			}
			else
			{
				// When direct is false, the image is copied into the temp project's Resources
				// folder and that copy becomes imageUri. When direct is true, the uri is used in
				// place. If the copy fails, the toast is shown and imageUri keeps its previous
				// value.
				if (!direct)
				{
					try
					{
						String tempProjectPath = FileManager.getTempProjectPath();
						String dir = tempProjectPath + File.separator + "Resources";
						InputStream is = activity.getContentResolver().openInputStream(uri);
						String tempFileName = FileManager.getNewFileName(dir, "temp", "");
						FileOutputStream os = FileManager.getFileOutputStream(dir, tempFileName);
						if (is != null && os != null)
						{
							byte[] buffer = new byte[16384];
							int length;

							while ((length = is.read(buffer)) > 0) {
								os.write(buffer, 0, length);
							}
							is.close();
							os.close();
							ImageManager.imageUri = Uri.fromFile(new File(FileManager.getFilePath(dir, tempFileName)));
						}
					}
					catch(IOException e)
					{
						Toast.makeText(activity, "File could not load", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					ImageManager.imageUri = uri;
				}

				// The listener runs even after a failed copy, so it can see a stale imageUri.
				listener.onClick(null);
				// With direct true, imageUri may point into the cache, so the cache is cleared
				// only when the image was copied out of it.
				if (usedCache)
				{
					if (!direct)
					{
						FileManager.clearCache();
					}
				}
			}
		}else if(requestCode==RETURNING_IMAGE_FROM_CAMERA)
		{
			// The camera wrote to the saved path, so the result Intent is ignored. The file is
			// copied into Resources and imageUri becomes the copy; if the copy fails, imageUri
			// stays on the camera file.
			String filePath = prefs.getString("FILE_PATH", null);
			if(filePath == null){return;}
				
			ImageManager.imageUri = Uri.fromFile(new File(filePath));
			
			try
			{
				String tempProjectPath = FileManager.getTempProjectPath();
				String dir = tempProjectPath + File.separator + "Resources";
				InputStream is = activity.getContentResolver().openInputStream(ImageManager.imageUri);
				String tempFileName = FileManager.getNewFileName(dir, "temp", "");
				FileOutputStream os = FileManager.getFileOutputStream(dir, tempFileName);
				if (is != null && os != null)
				{
					byte[] buffer = new byte[16384];
					int length;
					
					while ((length = is.read(buffer)) > 0) {
						os.write(buffer, 0, length);
					}
					is.close();
					os.close();
					ImageManager.imageUri = Uri.fromFile(new File(FileManager.getFilePath(dir, tempFileName)));
				}
			}
			catch(IOException e)
			{
				Toast.makeText(activity, "File could not load", Toast.LENGTH_LONG).show();
			}
			
			listener.onClick(null);
		}else if(requestCode==RETURNING_IMAGE_FROM_WEB_SEARCH)
		{
			// The image is read from the FILE_PATH saved when the search option was picked, and
			// then copied the same way as a camera image.
			String filePath = prefs.getString("FILE_PATH", null);
			if(filePath == null){return;}
				
			ImageManager.imageUri = Uri.fromFile(new File(filePath));
			
			try
			{
				String tempProjectPath = FileManager.getTempProjectPath();
				String dir = tempProjectPath + File.separator + "Resources";
				InputStream is = activity.getContentResolver().openInputStream(ImageManager.imageUri);
				String tempFileName = FileManager.getNewFileName(dir, "temp", "");
				FileOutputStream os = FileManager.getFileOutputStream(dir, tempFileName);
				if (is != null && os != null)
				{
					byte[] buffer = new byte[16384];
					int length;
					
					while ((length = is.read(buffer)) > 0) {
						os.write(buffer, 0, length);
					}
					is.close();
					os.close();
					ImageManager.imageUri = Uri.fromFile(new File(FileManager.getFilePath(dir, tempFileName)));
				}
			}
			catch(IOException e)
			{
				Toast.makeText(activity, "File could not load", Toast.LENGTH_LONG).show();
			}
			
			listener.onClick(null);
		}else if(requestCode==RETURNING_IMAGE_FROM_CLIPBOARD)
		{
			// The clipboard image is read through the saved FILE_PATH. Because of the assignment
			// after the try, imageUri becomes the source file uri when the copy fails.
			String filePath = prefs.getString("FILE_PATH", null);
			if(filePath == null){return;}
				
			Uri uri = Uri.fromFile(new File(filePath));
			
			try
			{
				String tempProjectPath = FileManager.getTempProjectPath();
				String dir = tempProjectPath + File.separator + "Resources";
				InputStream is = activity.getContentResolver().openInputStream(uri);
				String tempFileName = FileManager.getNewFileName(dir, "temp", "");
				FileOutputStream os = FileManager.getFileOutputStream(dir, tempFileName);
				if (is != null && os != null)
				{
					byte[] buffer = new byte[16384];
					int length;
					
					while ((length = is.read(buffer)) > 0) {
						os.write(buffer, 0, length);
					}
					is.close();
					os.close();
					uri = Uri.fromFile(new File(FileManager.getFilePath(dir, tempFileName)));
					ImageManager.imageUri = uri;
				}
			}
			catch(IOException e)
			{
				Toast.makeText(activity, "File could not load", Toast.LENGTH_LONG).show();
			}
			
			ImageManager.imageUri = uri;
			listener.onClick(null);
		}
		// These are reached only when no earlier return was taken.
		loadBrushHead = false;
		loadBrushTexture = false;
	}
	
	public static void importZip(Activity activity, String loadPath)
	{
		PainterZip painterZip = new PainterZip();
		// The toast follows load directly, and no outcome of load is checked.
		painterZip.load(activity, loadPath);
		Toast.makeText(activity, Strings.get(R.string.file_imported), Toast.LENGTH_LONG).show();
	}

}
