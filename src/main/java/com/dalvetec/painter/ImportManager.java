/*
 * Wraps ImageRetriever.handleReturn with a listener that runs once an image is in
 * ImageManager.imageUri: it reads the image's size, swaps width and height for EXIF 90/270
 * rotations, then asks how to use the image. With createProject false the choices are a layer or a
 * reference. With it true they are a new project from the image, a trace or a clone, each sized to
 * the image. Each choice signals the renderer through static fields on PainterGraphicsRenderer and
 * PainterLib, posts message 2 to Main.handler, then calls the caller's listener. createProject is
 * also passed as handleReturn's direct flag, so for new projects the picked file is used in place
 * rather than copied into the temp project.
 */
package com.dalvetec.painter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.painter.ui.SimpleUI;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImportManager {
	
	/**
	 * The caller's listener runs only after the user picks an option. If the image has no readable
	 * size, no dialog appears and the listener is never called.
	 */
	public static void handleImport(final Activity activity, final SimpleUI ui, Intent data, int requestCode, final boolean createProject, final OnClickListener listener)
	{	
		ImageRetriever.handleReturn(activity, data, requestCode, new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				                 
				// Retrieve image dimensions
				BitmapFactory.Options options = new BitmapFactory.Options();
		        // This decodes only the bounds to read the size without allocating pixels. An
		        // undecodable stream leaves outWidth/outHeight as 0 or -1; both are rejected
		        // below.
		        options.inJustDecodeBounds = true;
		        try {
					InputStream is = activity.getContentResolver().openInputStream(ImageManager.imageUri);
					BitmapFactory.decodeStream(is, null, options);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		        options.inJustDecodeBounds = false;

		        int w = options.outWidth;
		        int h = options.outHeight;
		        
		        if (w<=0||h<=0){return;}
		        
		        // Swap dimensions for images rotated by 90 or 270 degrees
		        try{
		        	InputStream is = activity.getContentResolver().openInputStream(ImageManager.imageUri);
					ExifInterface ei;
					// Above API 23, EXIF is read from the stream. Older versions read it through
					// the uri's path, which only resolves for file uris.
					if (Build.VERSION.SDK_INT > 23)
					{
						ei = new ExifInterface(is);
					}
					else
					{
						ei = new ExifInterface(ImageManager.imageUri.getPath());
					}
					is.close();
		        	int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		        	// For example, a 4000x3000 photo tagged ROTATE_90 yields w=3000 and h=4000 for
		        	// the project size.
		        	if(orientation==ExifInterface.ORIENTATION_ROTATE_90||orientation==ExifInterface.ORIENTATION_ROTATE_270)
		        	{
		        		int temp = w;
		        		w = h;
		        		h = temp;
		        	}
		        }catch(IOException e){}
		        
		        // Prompt to ask how image should be used
				final List<MenuOption> options1 = new ArrayList<>();
				// Create dialog, add options
				final CustomDialog dialog = new CustomDialog(activity);
				String layerName = Strings.get(R.string.layer);
				String optionName = createProject ? Strings.get(R.string.image) : layerName;
				// The sizes are copied into final locals because the anonymous options capture
				// them.
				final int projectWidth = w;
				final int projectHeight = h;
				MenuOption option = new MenuOption(optionName,0, R.drawable.layer) {
						@Override
						public void onClicked() {

							// Adding a layer is refused while ui reports the layer limit, and the
							// dialog stays open in that case.
							if (!createProject && ui.atMaxLayers(activity))
							{
								return;
							}
							dialog.dismiss();
							// A new project is created from the image
							if (createProject)
							{
								PainterLib.setNewProjectWidth(projectWidth);
								PainterLib.setNewProjectHeight(projectHeight);
								
								// For a new project the import flags are set only when
								// newProjectListener is invoked, not immediately as in the layer
								// case.
								PainterGraphicsRenderer.newProjectListener = new OnClickListener(){
									@Override
									public void onClick(View arg0)
									{
										PainterGraphicsRenderer.importType = 0;
										PainterGraphicsRenderer.importImage = true;
									}};
							}else{
								// importType differs per choice: 0 for a new project from the
								// image, 1 for a layer, 2 for a trace and 3 for a clone.
								PainterGraphicsRenderer.importType = 1;
								PainterGraphicsRenderer.importImage = true;
							}
							Main.handler.sendEmptyMessage(2);
							listener.onClick(null);
						}};
				options1.add(option);
					
				if (!createProject)
				{
					option = new MenuOption(Strings.get(R.string.reference),0,R.drawable.refs) {
						@Override
						public void onClicked() {
								dialog.dismiss();
								if (createProject)
								{
									PainterGraphicsRenderer.newProjectListener = new OnClickListener(){
										@Override
										public void onClick(View arg0)
										{
											PainterGraphicsRenderer.importReference = ImageManager.imageUri.toString();
											Main.handler.sendEmptyMessage(10);
										}};
								}else{
									// A reference passes the uri as a string and posts message 10
									// before message 2.
									PainterGraphicsRenderer.importReference = ImageManager.imageUri.toString();
									Main.handler.sendEmptyMessage(10);
								}
								Main.handler.sendEmptyMessage(2);
								listener.onClick(null);
						}};
					options1.add(option);
				}
					
				if (createProject)
				{					
					final int traceWidth = w;
					final int traceHeight = h;
					option = new MenuOption(Strings.get(R.string.trace),0,R.drawable.trace_thin) {
						@Override
						public void onClicked() {
							dialog.dismiss();
							PainterLib.setNewProjectWidth(traceWidth);
							PainterLib.setNewProjectHeight(traceHeight);
							
							PainterGraphicsRenderer.newProjectListener = new OnClickListener(){
								@Override
								public void onClick(View arg0)
								{
									PainterGraphicsRenderer.importType = 2;
									PainterGraphicsRenderer.importImage = true;
								}};
							
							// Trace and clone also set createProject, turn pattern mode off, and
							// clear both the stored and the in-memory project name before posting
							// message 2.
							PainterGraphicsRenderer.createProject = true;
							PainterLib.setPatternMode(false);
							Main.prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
							Main.projectName = null;
							Main.handler.sendEmptyMessage(2);
							listener.onClick(null);
						}};
					options1.add(option);
						
					option = new MenuOption(Strings.get(R.string.clone),0,R.drawable.clone) {
						@Override
						public void onClicked() {
								dialog.dismiss();
								PainterLib.setNewProjectWidth(traceWidth);
								PainterLib.setNewProjectHeight(traceHeight);
								
								PainterGraphicsRenderer.newProjectListener = new OnClickListener(){
									@Override
									public void onClick(View arg0)
									{
										PainterGraphicsRenderer.importType = 3;
										PainterGraphicsRenderer.importImage = true;
									}};
								
								PainterGraphicsRenderer.createProject = true;
								PainterLib.setPatternMode(false);
								Main.prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
								Main.projectName = null;
								Main.handler.sendEmptyMessage(2);
								listener.onClick(null);
						}};
					options1.add(option);
				}
				
				Collections.sort(options1);
				// The dialog is shown before its options and message are set.
				dialog.show();
				dialog.setOptions(options1);
				dialog.setMessage(Strings.get(R.string.import_as));
			}}, createProject);
	}
}
