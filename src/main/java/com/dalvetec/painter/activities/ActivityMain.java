/*
 * Runs the main drawing screen. At startup it sets up the native painting library and file paths,
 * picks a starting project (the demo image, the temp project, or the gallery), and inflates the
 * interface off the main thread behind a splash screen before attaching the inking canvas. Most UI
 * work goes through handleMessageCall, which dispatches integer codes posted to the shared
 * Main.handler; codes 2, 10 and 11 ask for a render, an interface refresh and a layer list
 * refresh, and many other cases chain them. The layer and swatch panels are drag-sort lists that
 * mirror library state, and static fields carry listeners and a pending intent between callbacks.
 */
package com.dalvetec.painter.activities;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import com.dalvetec.infinitestudio.AppRater;
import com.dalvetec.infinitestudio.ChromebookUtils;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MainControls;
import com.dalvetec.infinitestudio.ProjectGallery;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityExport;
import com.dalvetec.infinitestudio.activities.ActivityPatterns;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.color.ColorPickerManager;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.geometry.Line;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.PanelDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.ToastDrawable;
import com.dalvetec.infinitestudio.ui.TypefaceTextView;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.infinitestudio.ui.dslv.DragSortController;
import com.dalvetec.infinitestudio.ui.dslv.DragSortListView;
import com.dalvetec.infinitestudio.utils.Debugger;
import com.dalvetec.painter.BetaTesting;
import com.dalvetec.painter.ImageRetriever;
import com.dalvetec.painter.ImportManager;
import com.dalvetec.painter.MemoryManager;
import com.dalvetec.painter.PainterColorPickerDialog;
import com.dalvetec.painter.PainterGraphicsRenderer;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.PainterMainControls;
import com.dalvetec.painter.PainterProjectGallery;
import com.dalvetec.painter.PainterZeroLatency;
import com.dalvetec.painter.PlaybackManager;
import com.dalvetec.painter.PurchaseManager;
import com.dalvetec.painter.R;
import com.dalvetec.painter.ShareManager;
import com.dalvetec.painter.ui.MainView;
import com.dalvetec.painter.ui.SimpleUI;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityMain extends Main{
	
	/**
	 * Preference key for the first-launch help screen. Its default of true means help shows until
	 * HIDE_LOAD_SCREEN clears it, and it is only cleared for non-demo users.
	 */
	public static final String PREF_STARTUP_HELP = "PREF_STARTUP_HELP";

	/**
	 * Message codes for handleMessageCall. The handler also uses small literal codes (2 render, 3
	 * toggle bars, 4 undo, 5 redo, 6 and 7 progress, 8 note, 10 interface, 11 layers), so new
	 * constants must not reuse those values or each other. The values here are not in numeric
	 * order.
	 */
	public static final int 	HIDE_MENU_BARS = 207,
								SHOW_MENU_BARS = 208,
								LAUNCH_PROGRESS_DIALOG = 215,
								DISMISS_PROGRESS_DIALOG = 216,
								SAVE_LAYER = 213,

								GET_IMAGE = 211,
								LAUNCH_SETTINGS = 218,
								LAYER_DOWN_PRESSED = 219,
								LAYER_UP_PRESSED = 220,
								DECREASE_SIZE_PRESSED = 221,
								INCREASE_SIZE_PRESSED = 222,
								DECREASE_OPACITY_PRESSED = 223,
								INCREASE_OPACITY_PRESSED = 224,
								HIDE_LOAD_SCREEN = 226,
								EXIT = 227,
								UPDATE_SOURCE = 228,
								
								LAUNCH_COLOR_PICKER = 234,
								RUN_ASYNCTASK = 241,
								LAUNCH_MAX_LAYERS_DIALOG = 242,
								LAUNCH_EXPORT = 246,
								SHOW_BRUSH_SETTINGS = 247,
								SHOW_GALLERY = 248,
								UPDATE_CAMERA_ICON = 249,
								HIDE_SPLASH_SCREEN = 255,
								REFRESH_GALLERY = 256,
								LAUNCH_BRUSH_CREATOR = 253,
								SHOW_PLAYBACK = 254,
								UPDATE_DEBUG_VIEWS = 261,
								CLEAN_CACHED_LAYERS = 262,
								CLEAR_SELECTION_MASK = 263,
								CANCEL_TOUCH = 260;
	
								
	/**
	 * Pending incoming share or view intent. onCreate, onResume and onNewIntent each copy it, null
	 * the field, and then handle the copy, so a given intent is imported at most once.
	 */
	public static Intent shareIn;
	/**
	 * Actions run around a layer save. The SAVE_LAYER case reads both and then resets them to
	 * null, so each pair applies to exactly one save message.
	 */
	public static OnClickListener saveAction;
	public static OnClickListener savePostAction;
	/**
	 * Chooses the import path in onActivityResult: createListener is checked first, then
	 * resourceListener, then a default. Both are nulled at the end of every onActivityResult call.
	 */
	public static OnClickListener resourceListener;
	public static OnClickListener createListener;
	
	private PainterProjectGallery gallery = new PainterProjectGallery();
	private ProgressDialog progressDialog;
	private AsyncLayoutInflater interfaceLoader;
	private ViewGroup inkingContainer;
	
	private SimpleUI ui = new SimpleUI();
	private View layersBar;
	private TextView debugLogs, debugFiles;
	private TextView fps;
	private View progress;
	private MainView inkingCanvas;
	private LayersAdapter adapter;
	private SwatchAdapter swatchAdapter;
	private View swatchBar;
	private DragSortController layerController;
	private DragSortController swatchController;
	private DragSortListView layerList;
	/**
	 * Thumbnail loading queue: queuedUpdateTask is the single LoadLayerTask currently running, or
	 * null, and the list holds tasks waiting for it to finish. LayerRef.update and
	 * LoadLayerTask.onPostExecute are the only places that start a task.
	 */
	private ArrayList<LoadLayerTask> queuedUpdateTasks = new ArrayList<LoadLayerTask>();
	private LoadLayerTask queuedUpdateTask;
	/**
	 * Cached layer rows in display order, with the top layer at row 0. This is the reverse of the
	 * library's index order. LayersAdapter wraps this same list object, so it is refilled in place
	 * rather than reassigned.
	 */
	private List<LayerRef> layers = new ArrayList<LayerRef>();
	private int selected = 0;
	/**
	 * Snapshot from the previous layer refresh: selected id, tool type and target layer. Starting
	 * at -1 makes the first comparison report a change unless the library itself returns -1.
	 */
	private int prevLayerSelected = -1;
	private int prevLayerToolType = -1;
	private int prevLayerTargetIndex = -1;
	private int prevColor;
	private boolean disableBack;
	/**
	 * Time in milliseconds when the splash was first drawn, or 0 before that. HIDE_SPLASH_SCREEN
	 * uses it to keep the splash on screen for at least one second.
	 */
	private long splashDrawn;
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// When ChromebookUtils.isChromebook is true, shows a transparent full-screen dialog,
		// replacing any earlier fragment tagged "dialog", and selects predicted preview segments.
		// Other devices use constructing segments.
		if(ChromebookUtils.isChromebook(this)) {
			FragmentManager f = getFragmentManager();
			FragmentTransaction ft = f.beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			DialogFragment dialogFragment = new TransparentDialogFragment();
			dialogFragment.show(ft, "dialog");

			PainterLib.setPreviewSegmentsStyle(PainterLib.PREVIEW_PREDICTED_SEGMENTS);
		}else {
			PainterLib.setPreviewSegmentsStyle(PainterLib.PREVIEW_CONSTRUCTING_SEGMENTS);
		}
		this.inkingContainer = findViewById(R.id.inking_container);

		BetaTesting.init(this);
		PlaybackManager.init(this);

		final View splash = findViewById(R.id.splash_screen);
		if(splash != null){
			// Records only the first pre-draw, because of the zero check. Returning true lets each
			// draw go ahead. This listener is never removed, so it runs on every frame of the
			// splash.
			splash.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if(splashDrawn == 0) splashDrawn = System.currentTimeMillis();
					return true;
				}
			});
			TextView version = findViewById(R.id.splash_version_text);
			try {
				// Concatenating with an empty string turns a null versionName into the text "null"
				// instead of throwing when it is displayed.
				String versionString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "";
				version.setText(BetaTesting.isTestVersion ? versionString + " Beta" : versionString);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		debugLogs = findViewById(R.id.debug_logs);
		debugFiles = findViewById(R.id.debug_files);

		ImageRetriever.init(prefs);

		UIManager.ui = ui;
		MemoryManager.init((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		
		//File directories
		FileManager.init(this, "Painter");
		// The library's file manager gets the external storage root and the same folder name as
		// FileManager, so Java code and native code resolve the same project and brush paths.
		PainterLib.initFileManager(Environment.getExternalStorageDirectory().toString(), "Painter", getAssets());
		FileManager.createDirectory(FileManager.getBrushesPath(), "");
		FileManager.createDirectory(FileManager.getCustomBrushesPath(), "");

		//Move users brushes from old path to new path
		fixBrushFolderIssueFromV5toV6();

		updateFromPreferences();
		
		//Start up project
		Intent startupIntent = shareIn;
		// Handles an intent stored in shareIn before this activity existed. The field is cleared
		// first, so a later onResume does not import it again.
		if(startupIntent != null) {
			shareIn = null;
			handleShareIn(startupIntent);
		}
		// Runs only when no project creation is already flagged. Demo users always get a fresh
		// project built from the bundled demo drawable. A temp project, or help that has not been
		// shown yet, reopens "temp". In every other case the project name is cleared and the
		// gallery opens with its splash.
		if(!PainterGraphicsRenderer.createProject){
			if (PurchaseManager.isDemoUser()){
				FileManager.delete(FileManager.getProjectsPath(), "temp");
				prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
				projectName = null;
				int w = Camera.screen_w;
				int h = Camera.screen_h;
				Resources r = getResources();
				// Builds an android.resource URI for the demo drawable so the normal image import
				// path can read it like any other image. The new canvas takes the drawable's
				// intrinsic width and height.
				Uri resourceUri = new Uri.Builder()
						.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
						.authority(r.getResourcePackageName(R.drawable.demo_project))
						.appendPath(r.getResourceTypeName(R.drawable.demo_project))
						.appendPath(r.getResourceEntryName(R.drawable.demo_project))
						.build();

				Drawable d = r.getDrawable(R.drawable.demo_project);
				// Once the renderer finishes creating the demo project, HIDE_LOAD_SCREEN is
				// posted, and that case launches the help activity.
				PainterGraphicsRenderer.newProjectListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Main.handler.sendEmptyMessage(HIDE_LOAD_SCREEN);
					}
				};
				PainterLib.setNewProjectWidth(d.getIntrinsicWidth());
				PainterLib.setNewProjectHeight(d.getIntrinsicHeight());
				PainterGraphicsRenderer.createProject = true;
				PainterGraphicsRenderer.importType = 0;
				ImageManager.imageUri = resourceUri;
				PainterGraphicsRenderer.importImage = true;

			}else if(ProjectGallery.hasTemp() || prefs.getBoolean(PREF_STARTUP_HELP, true)){
				PainterGraphicsRenderer.loadProject = "temp";
				// Requests a render so that the renderer runs and notices loadProject.
				Main.handler.sendEmptyMessage(2);
				AppRater.launch(this);
			}
			else{
				projectName = null;
				prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
				PainterProjectGallery.showSplash = true;
				gallery.show(this, null, (ViewGroup) findViewById(R.id.projects_gallery));
			}
		}

		// Inflates the interface once: only when no inflation is in progress and the inking
		// container is empty. If the layout has no splash view, nothing is inflated on this path.
		if(interfaceLoader == null){
			if(inkingContainer.getChildCount() == 0){
				final ViewGroup mainContainer = findViewById(R.id.main_container);
				if(splash != null) {

					ThemeManager.init(this);
					// Waits until the splash is about to draw, so it appears before the heavy
					// interface layout is inflated on a background thread. The listener removes
					// itself, so inflation starts once.
					ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							splash.getViewTreeObserver().removeOnPreDrawListener(this);
							interfaceLoader = new AsyncLayoutInflater(ActivityMain.this);
							interfaceLoader.inflate(R.layout.activity_main_interface, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
								@Override
								public void onInflateFinished(View view, int resid, ViewGroup parent) {

									// The completion callback runs on the main thread. Its order
									// matters: set up the overlay, add the canvas, rescale, add
									// the inflated view, then call bindInterface. bindInterface
									// finds views by id through the activity and reads
									// inkingCanvas, so it must come after both additions.
									PainterZeroLatency.setup(prefs, (ViewGroup) findViewById(R.id.ink_overlay_container));

									ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
									inkingCanvas = new MainView(ActivityMain.this);
									inkingCanvas.setLayoutParams(layoutParams);
									inkingCanvas.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
										}
									});
									inkingContainer.addView(inkingCanvas);
									inkingCanvas.setOnDragListener(new DropListener());

									ThemeManager.rescaleUI(ActivityMain.this, ThemeManager.uiScale);

									mainContainer.addView(view);
									bindInterface();

									// Clearing the loader marks inflation as finished. The canvas
									// gets the interface container only after it has been added to
									// the hierarchy.
									interfaceLoader = null;

									ViewGroup interfaceContainer = findViewById(R.id.interface_container);
									inkingCanvas.setInterfaceContainer(interfaceContainer);
								}
							});
							return true;
						}
					};
					splash.getViewTreeObserver().addOnPreDrawListener(listener);
				}
			}
		}

		// A chosen custom pattern is passed through renderer flags. The resource name is cleared
		// so the custom id takes precedence, and a render request makes the renderer load it.
		ActivityPatterns.listener = new ActivityPatterns.OnPatternSelectedListener() {
			@Override
			public void loadPattern(String id) {
				PainterGraphicsRenderer.patternCustomName = id;
				PainterGraphicsRenderer.patternResourceName = null;
				PainterGraphicsRenderer.loadPattern = true;
				Main.handler.sendEmptyMessage(2);
			}
		};

		ActivityExport.listener = new ActivityExport.OnExportSelectedListener() {
			@Override
			public void shareExport(Activity activity, String filePath) {
				ShareManager.launchShareOptions(activity, new File(filePath), null, false);
			}
		};

	}
	
	/**
	 * Copies the whole old brush folder into the new location, then deletes the old one. On
	 * IOException the error is printed and the old folder is kept, so the copy is tried again on
	 * the next launch.
	 */
	private void fixBrushFolderIssueFromV5toV6() {
		if(FileManager.directoryExists(FileManager.getBrushesPathOld())){
			try {
				FileManager.copyDirectory(new File(FileManager.getFilePath(FileManager.getBrushesPathOld(), "")), new File(FileManager.getFilePath(FileManager.getBrushesPath(), "")));
				FileManager.delete(FileManager.getBrushesPathOld(), "");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public MainControls getMainControls() {
		return new PainterMainControls(this);
	}

	@Override
	public void handleMessageCall(Message msg) {
		if(msg.what == HIDE_MENU_BARS){
			ui.hideMenuBars(this, true);
		}
		else if(msg.what == SHOW_MENU_BARS){
			ui.showMenuBars(this, true);
		}
		else if(msg.what == 2){ //Render
			if(inkingCanvas != null){
				inkingCanvas.requestRender();
			}
		}
		else if(msg.what == 3){ //Toggle menu bars
			ui.toggleMenuBars(this);
		}
		else if(msg.what == 4){ //Undo
			// A render is requested even when there is nothing to undo, which keeps the canvas in
			// step with library state.
			if(PainterLib.canUndo()) PainterLib.setUndo();
			handler.sendEmptyMessage(2);
		}
		else if(msg.what == 5){ //Redo
			if(PainterLib.canRedo()) PainterLib.setRedo();
			handler.sendEmptyMessage(2);
		}
		else if(msg.what == 6){ //Show progress
			if(progress != null && progress.getVisibility() != View.VISIBLE)
				progress.setVisibility(View.VISIBLE);
		}
		else if(msg.what == 7){ //Hide progress
			if(progress != null)
				progress.setVisibility(View.GONE);
		}
		else if(msg.what == 11 || msg.what == CLEAN_CACHED_LAYERS){ //Update layers
			if(msg.what == CLEAN_CACHED_LAYERS) layers.clear();
			if(layersBar != null && layersBar.getVisibility() == View.VISIBLE){
				handler.removeMessages(11);
				int layerCount = PainterLib.numberOfLayers();
				int selectedLayerId = PainterLib.selectedLayerId();
				int selectedTool = PainterLib.getToolType();
				int selectedTargetIndex = -1;

				// Only fill, strict fill, the magic wand, and painting while cloning use a target
				// layer, so only those tools record it. Because && binds tighter than ||, the
				// cloning check pairs only with TOOL_PAINT.
				if (PainterLib.getToolType() == PainterLib.TOOL_FILL || PainterLib.getToolType() == PainterLib.TOOL_FILL_STRICT || PainterLib.getToolType() == PainterLib.TOOL_SELECT_WAND
						|| PainterLib.isCloning() && PainterLib.getToolType() == PainterLib.TOOL_PAINT) {
					selectedTargetIndex = PainterLib.getTargetLayerId();
				}

				//Check if the lists differ, or if the tool property has changed
				boolean listChanged = layerCount != layers.size();
				listChanged = listChanged || prevLayerSelected != selectedLayerId;
				listChanged = listChanged || prevLayerToolType != selectedTool;
				listChanged = listChanged || prevLayerTargetIndex != selectedTargetIndex;
				this.prevLayerSelected = selectedLayerId;
				this.prevLayerToolType = selectedTool;
				this.prevLayerTargetIndex = selectedTargetIndex;

				int height = layerCount - 1;
				List<LayerRef> newLayers = new ArrayList<LayerRef>(layerCount);

				//Build new layers list
				for (int i = 0; i < layerCount; i++) {
					int id = PainterLib.getLayerId(i);
					boolean exists = false;
					for (LayerRef layerRef : layers) {
						if (layerRef.id == id) {
							newLayers.add(layerRef);
							exists = true;
							break;
						}
					}
					if (!exists) {
						LayerRef newLayer = new LayerRef(id);
						newLayers.add(newLayer);
						listChanged = true;
					}
				}

				// Library index 0 is the bottom layer, so reversing puts the top layer at row 0.
				// For example, library indexes 0,1,2 holding ids A,B,C become rows C,B,A.
				Collections.reverse(newLayers);

				//Check if values differ
				boolean valuesChanged = false;
				// When nothing has flagged a change yet, compares the ids row by row. Any change
				// already found, or a size mismatch, forces valuesChanged to true, which triggers
				// a full list invalidation.
				if(!listChanged && layers.size() == newLayers.size()){
					for(int i = 0; i < layers.size(); i++){
						LayerRef a = layers.get(i);
						LayerRef b = newLayers.get(i);
						if(a.id != b.id){
							valuesChanged = true;
							break;
						}
					}
				}else{
					valuesChanged = true;
				}

				//Load layer thumbs
				queuedUpdateTasks.clear();
				// Row i maps to library index height - i. With 3 layers, height is 2, so row 0 is
				// index 2 and row 2 is index 0. Clearing the wait list drops loads queued by the
				// previous pass, but a task that is already running finishes.
				for(int i = 0; i < newLayers.size(); i++){
					int index = height - i;
					LayerRef layer = newLayers.get(i);
					layer.update(index, PainterLib.refreshLayerView(index));
				}

				//Update list
				layers.clear();
				for(LayerRef layerRef : newLayers) layers.add(layerRef);
				if(valuesChanged) invalidateLayerList();

				findViewById(R.id.trace_container).setVisibility(View.GONE);
				ImageView imageView = findViewById(R.id.background_tray_visibility);
				// The background tray icon and its accessibility label follow the library's
				// background visibility on every pass.
				if(PainterLib.isBackgroundVisible()) {
					imageView.setImageResource(R.drawable.visibility_on);
					imageView.setContentDescription(Strings.get(R.string.hide));
				} else {
					imageView.setImageResource(R.drawable.visibility_off);
					imageView.setContentDescription(Strings.get(R.string.show));
				}
			}
		}
		else if(msg.what == 10){ //Update interface
			// Refreshes the UI and then chains a layer refresh. The swatch list is rebuilt from
			// ColorBook.colors when the current color, the size or any entry differs; prevColor is
			// only updated after a rebuild.
			ui.update(this);
			handler.sendEmptyMessage(11);

			if(swatchAdapter != null){
				boolean listChanged = prevColor != PainterLib.getColor();
				if(swatch.size() == ColorBook.colors.size()){
					for(int i = 0; i < ColorBook.colors.size(); i++){
						if(ColorBook.colors.get(i) != swatch.get(i)){
							listChanged = true;
							break;
						}
					}
				}else{
					listChanged = true;
				}

				if(listChanged){
					swatch.clear();
					for(int i = 0; i < ColorBook.colors.size(); i++){
						swatch.add(ColorBook.colors.get(i));
					}
					swatchAdapter.notifyDataSetChanged();
					this.prevColor = PainterLib.getColor();
				}
			}

			// If the library reports a pending color point edit, opens the color picker for that
			// color at position (0,0) through the LAUNCH_COLOR_PICKER case.
			if(PainterLib.editColorPoint()){
				Message editColor = Main.handler.obtainMessage(LAUNCH_COLOR_PICKER);
				editColor.arg1 = PainterLib.getEditColorPoint();
				editColor.obj = new Point(0f, 0f);
				Main.handler.sendMessage(editColor);
			}
		}
		else if(msg.what == LAUNCH_COLOR_PICKER){
			// arg1 carries an ARGB color and obj carries a Point giving the popup position. The
			// slider works in percent, and alpha is divided by 2.5, so an alpha of 200 sets the
			// slider to 80.
			LayoutInflater inflater = getLayoutInflater();
			View colorsView = inflater.inflate(R.layout.colors_fill, null);
			final TextView opacityLabel = colorsView.findViewById(R.id.opacity_value);
			int color = msg.arg1;
			Point location = (Point) msg.obj;
			final CustomSeekBar seek = colorsView.findViewById(R.id.opacity_seek);
			UIManager.setSliderControl(this, seek, null, new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Changes only the opacity of the fill adjust color and keeps its red, green
					// and blue channels, each converted to the 0..1 range.
					int adjustColor = PainterLib.getFillAdjustColor();
					PainterLib.setFillAdjustColor(progress / 100f, Color.red(adjustColor) / 255f, Color.green(adjustColor) / 255f, Color.blue(adjustColor) / 255f);
					handler.sendEmptyMessage(2);
					opacityLabel.setText(progress + "");
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			seek.setProgress((int)(Color.alpha(color) / 2.5f));
			PainterColorPickerDialog.setupView(this, inflater, colorsView, new ColorPickerView.OnColorChangeListener() {
				@Override
				public void colorChanged(int color) {
					// A color chosen in the picker keeps the slider's current opacity. A finished
					// change also refreshes the interface; an in-progress change only renders.
					PainterLib.setFillAdjustColor(seek.getProgress() / 100f, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
					handler.sendEmptyMessage(2);
					Main.handler.sendEmptyMessage(10);
				}
				@Override
				public void colorChanging(int color) {
					PainterLib.setFillAdjustColor(seek.getProgress() / 100f, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
					handler.sendEmptyMessage(2);
				}
			}, new OnClickListener() {
				@Override
				public void onClick(View v) {
					ui.dismissPopup();
				}
			}, color, false);
			ui.popup(this, colorsView, (int)location.x, (int)location.y, 0, 0, null, new PanelDrawable(), true);
		}
		else if(msg.what == LAUNCH_PROGRESS_DIALOG){
			// Reuses a dialog that is already showing and just updates its message from obj.
			// Otherwise it creates a new one that cannot be cancelled, so only
			// DISMISS_PROGRESS_DIALOG closes it.
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.setMessage((String) msg.obj);
			}else{
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage((String) msg.obj);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
		else if(msg.what == DISMISS_PROGRESS_DIALOG){
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
		else if(msg.what == LAUNCH_MAX_LAYERS_DIALOG){
			final CustomDialog dialog = new CustomDialog(this);
			dialog.show();
			dialog.setMessage(Strings.get(R.string.prompt_max_layers));
			dialog.setPositiveButton(Strings.get(R.string.ok), new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		else if(msg.what == LAUNCH_EXPORT){
			// obj is the exported file name inside the export folder. Share sends that file with
			// the project name and pattern-mode flag, and the neutral button opens the export
			// manager.
			final CustomDialog dialog = new CustomDialog(this);
			dialog.show();
			dialog.setMessage(Strings.get(R.string.file_saved_to) + ": \n\n" + FileManager.getFilePath(FileManager.getExportPath(), (String) msg.obj));
			final String name = (String) msg.obj;
			dialog.setPositiveButton(Strings.get(R.string.share), new OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareManager.launchShareOptions(ActivityMain.this, new File(FileManager.getFilePath(FileManager.getExportPath(), name)), projectName, PainterLib.isPatternMode());
				}
			});
			dialog.setNeutralButton(Strings.get(R.string.manage_exports), new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(ActivityMain.this, ActivityExport.class));
				}
			});
		}
		else if(msg.what == SAVE_LAYER){
			// With no bitmap, both actions run right away on this thread. With a bitmap, it is
			// written as "layer_<arg1>" PNG into the temp project on the thread pool, and the
			// pre-save action then runs on that worker thread. The task keeps its own copies, so
			// resetting the statics afterwards is safe.
			if(msg.obj == null){
				if(saveAction != null) saveAction.onClick(null); //View == null
				if(savePostAction != null) savePostAction.onClick(null); //View == null
			}else{
				new SaveBitmapTask(FileManager.getTempProjectPath(), "layer_" + msg.arg1, CompressFormat.PNG, saveAction, savePostAction, (Bitmap) msg.obj).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			saveAction = null;
			savePostAction = null;
		}
		else if(msg.what == HIDE_LOAD_SCREEN){
			//Show the startup help for demo users and on first launch
			if(PurchaseManager.isDemoUser() || prefs.getBoolean(PREF_STARTUP_HELP, true)){
				if(!PurchaseManager.isDemoUser()){
					prefs.edit().putBoolean(PREF_STARTUP_HELP, false).commit();
				}
				ActivityHelp.type = 0;
				startActivity(new Intent(this, ActivityHelp.class));
			}
		}
		else if(msg.what == LAUNCH_SETTINGS){
			// Request code 8 is what onActivityResult uses to reload preferences and theme after
			// settings close.
			startActivityForResult(new Intent(this, ActivitySettings.class), 8);
		}
		else if(msg.what == EXIT){
			// obj may carry a custom exit action. The default discards the temp project and clears
			// the project name, then shows the gallery, or finishes the activity if the gallery is
			// already showing. Cancel finishes only from the gallery. launchExitOptions asks about
			// saving first when needed.
			OnClickListener exitAction = (OnClickListener) msg.obj;
			OnClickListener cancelAction;
			if(exitAction == null){
				exitAction = new OnClickListener() {
					@Override
					public void onClick(View v) {
						FileManager.delete(FileManager.getProjectsPath(), "temp");

						prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
						projectName = null;
						if(gallery.isShowing() == false){
							handler.sendEmptyMessage(SHOW_GALLERY);
						}else{
							finish();
						}
					}
				};
				
				cancelAction = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(gallery.isShowing()){
							finish();
						}
					}
				};
				launchExitOptions(exitAction, cancelAction);
			}else{
				cancelAction = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(gallery.isShowing()){
							finish();
						}
					}
				};
				launchExitOptions(exitAction, cancelAction);
			}
			
		}
		//fingers
		else if(msg.what == DECREASE_SIZE_PRESSED){
			// Brush size moves in steps of 5 and is clamped to 1..100; for example, 3 becomes -2
			// and is clamped to 1. Saving the brush preview, rendering, a code 8 note with the new
			// value, and an interface refresh follow each change.
			float size = PainterLib.getBrushSize() - 5f;
			if(size < 1f) size = 1f;
			PainterLib.setBrushSize(size);
			PainterGraphicsRenderer.saveBrushPreview = true;
			handler.sendEmptyMessage(2);
			Message note = handler.obtainMessage(8);
			note.obj = Strings.get(R.string.size) + " = " +(int)size + "%";
			Main.handler.sendMessage(note);
			Main.handler.sendEmptyMessage(10);
		}
		else if(msg.what == INCREASE_SIZE_PRESSED){
			float size = PainterLib.getBrushSize() + 5f;
			if(size > 100f) size = 100f;
			PainterLib.setBrushSize(size);
			PainterGraphicsRenderer.saveBrushPreview = true;
			handler.sendEmptyMessage(2);
			Message note = handler.obtainMessage(8);
			note.obj = Strings.get(R.string.size) + " = " +(int)size + "%";
			Main.handler.sendMessage(note);
			Main.handler.sendEmptyMessage(10);
		}
		else if(msg.what == DECREASE_OPACITY_PRESSED){
			// Opacity is stored in 0..1 and adjusted in percent. For example, 0.03 becomes 3 - 5 =
			// -2, is clamped to 1, and is stored as 0.01.
			float value = (PainterLib.getBrushOpacity() * 100f) - 5f;
			if(value < 1f) value = 1f;
			PainterLib.setBrushOpacity(value / 100f);
			PainterGraphicsRenderer.saveBrushPreview = true;
			handler.sendEmptyMessage(2);
			Message note = handler.obtainMessage(8);
			note.obj = Strings.get(R.string.opacity) + " = " +(int)value + "%";
			Main.handler.sendMessage(note);
			Main.handler.sendEmptyMessage(10);
		}
		else if(msg.what == INCREASE_OPACITY_PRESSED){
			float value = (PainterLib.getBrushOpacity() * 100f) + 5f;
			if(value > 100f) value = 100f;
			PainterLib.setBrushOpacity(value / 100f);
			PainterGraphicsRenderer.saveBrushPreview = true;
			handler.sendEmptyMessage(2);
			Message note = handler.obtainMessage(8);
			note.obj = Strings.get(R.string.opacity) + " = " +(int)value + "%";
			Main.handler.sendMessage(note);
			Main.handler.sendEmptyMessage(10);
		}
		else if(msg.what == LAYER_UP_PRESSED){
			// Rows run top first, so the row at index - 1 is the layer above. When the selection
			// is already at row 0, or is not in the cache (index -1), the "at top" note is posted.
			// A layer refresh follows in either case.
			int layerId = PainterLib.selectedLayerId();
			int index = -1;
			for(int i = 0; i < layers.size(); i++){
				if(layers.get(i).id == layerId){
					index = i;
					break;
				}
			}
			if(index > 0){
				this.selected = layers.get(index - 1).id;
				PainterLib.selectLayer(selected);
				ui.update(this);
				Message note = handler.obtainMessage(8);
				note.obj = Strings.get(R.string.moved_up);
				handler.sendMessage(note);
				Main.handler.sendEmptyMessage(2);
			}else{
				Message note = handler.obtainMessage(8);
				note.obj = Strings.get(R.string.at_top);
				handler.sendMessage(note);
			}
			handler.sendEmptyMessage(2);
			handler.sendEmptyMessage(11);
		}
		else if(msg.what == LAYER_DOWN_PRESSED){
			// Moves to the row below, index + 1. It also checks the library's layer count, so a
			// cache that has fallen behind the library cannot select a row past the last layer.
			int layerId = PainterLib.selectedLayerId();
			int index = -1;
			for(int i = 0; i < layers.size(); i++){
				if(layers.get(i).id == layerId){
					index = i;
					break;
				}
			}
			// The selected layer must be found in the cached list and have a row below it.
			if(index >= 0 && index + 1 < layers.size() && index < PainterLib.numberOfLayers() - 1){
				this.selected = layers.get(index + 1).id;
				PainterLib.selectLayer(selected);
				ui.update(this);
				Message note = handler.obtainMessage(8);
				note.obj = Strings.get(R.string.moved_down);
				handler.sendMessage(note);
				Main.handler.sendEmptyMessage(2);
			}else{
				Message note = handler.obtainMessage(8);
				note.obj = Strings.get(R.string.at_bottom);
				handler.sendMessage(note);
			}
			handler.sendEmptyMessage(2);
			handler.sendEmptyMessage(11);
		}
		else if(msg.what == RUN_ASYNCTASK){
			// obj must implement AsyncTaskListener. Its doInBackground runs on a pool thread and
			// its onPostExecute runs on the main thread.
			final AsyncTaskListener task = (ActivityMain.AsyncTaskListener) msg.obj;
			new Tasker(task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else if(msg.what == SHOW_BRUSH_SETTINGS){
			ui.showBrushSettings = true;
			ui.update(this);
		}
		else if(msg.what == SHOW_GALLERY){
			Point pos = null;
			if(msg.obj != null){
				pos = (Point) msg.obj;
			}
			gallery.show(this, pos, (ViewGroup) findViewById(R.id.projects_gallery));
		}
		else if(msg.what == UPDATE_CAMERA_ICON){
			ui.updateCameraResetIcon();
		}
		else if(msg.what == HIDE_SPLASH_SCREEN){
			// Starts the fade once one second has passed since the first draw. For example, if the
			// splash was drawn 300 ms ago the offset is 700 ms, and an older splash fades with no
			// delay. The view is removed from the root when the animation ends.
			final View splash = findViewById(R.id.splash_screen);
			if(splash != null){
				if(splashDrawn == 0) splashDrawn = System.currentTimeMillis();
				long duration = 1000;
				long offset = duration - (System.currentTimeMillis() - splashDrawn);
				if(offset < 0) offset = 0;
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
				anim.setStartOffset(offset);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						ViewGroup rootView = findViewById(R.id.main_root);
						rootView.removeView(splash);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
				splash.startAnimation(anim);
				splash.setVisibility(View.GONE);
			}
		}
		else if(msg.what == REFRESH_GALLERY){
			if(gallery.isShowing()){
				gallery.load();
			}
		}
		else if(msg.what == LAUNCH_BRUSH_CREATOR){
			String message = (String) msg.obj;
			ui.showBrushCreatorDialog(this, null, message);
		}
		else if(msg.what == SHOW_PLAYBACK){
			Intent intent = new Intent(this, ActivityPlayback.class);
			startActivity(intent);
		}
		else if(msg.what == UPDATE_DEBUG_VIEWS){
			// Each debug panel is filled from scratch on every message: all stored logs, or every
			// file under the temp project, one per line. A panel that is turned off is hidden.
			if(Debugger.showLogs){
				String separator = System.getProperty("line.separator");
				int size = Debugger.logs.size();
				debugLogs.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
				for(int i = 0; i < size; i++){
					sb.append(Debugger.logs.get(i)).append(separator);
				}
				debugLogs.setText(sb.toString());
			}else{
				if(debugLogs.getVisibility() == View.VISIBLE) debugLogs.setVisibility(View.GONE);
			}
			if(Debugger.showFiles){
				String separator = System.getProperty("line.separator");
				List<String> files = FileManager.getAllFiles(FileManager.getTempProjectPath());
				debugFiles.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
				for(String file : files){
					sb.append(file).append(separator);
				}
				debugFiles.setText(sb.toString());
			}else{
				if(debugFiles.getVisibility() == View.VISIBLE) debugFiles.setVisibility(View.GONE);
			}
		}
		else if(msg.what == CLEAR_SELECTION_MASK){
			ui.promptClearSelectionMask(this);
		}
		else if(msg.what == CANCEL_TOUCH){
			inkingCanvas.trackAfterDismissingPopup();
		}
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(PurchaseManager.onActivityResult(this, requestCode, resultCode, data)){
			//Handled in PurchaseManager
		}else if(requestCode == 9){
			if(data != null) gallery.handleSignInResult(data);
		}else if(requestCode == 8){
			PurchaseManager.init(this);
			updateFromPreferences();
			PlaybackManager.init(this);
			// A theme change inflates the interface again synchronously, replaces the main
			// container's contents, and binds again. Render, interface and layer refreshes follow
			// so the new views show current state.
			if(ThemeManager.refresh){
				ThemeManager.refresh = false;
				ThemeManager.init(this);
				View content = getLayoutInflater().inflate(R.layout.activity_main_interface, null);
				ViewGroup container = (ViewGroup) findViewById(R.id.main_container);
				container.removeAllViews();
				container.addView(content);
				bindInterface();
				handler.sendEmptyMessage(2);
				handler.sendEmptyMessage(10);
				handler.sendEmptyMessage(11);
			}
		}else if(resultCode != 0){
			if(createListener != null){
				ImportManager.handleImport(this, ui, data, requestCode, true, createListener);
			}else if(resourceListener != null){
				ImageRetriever.handleReturn(this, data, requestCode, resourceListener, false);
			}else{
				// When the import starts from the gallery, a new project is created instead of
				// importing into the open one, and the gallery closes.
				ImportManager.handleImport(this, ui, data, requestCode, gallery.isShowing(), new OnClickListener() {
					@Override
					public void onClick(View v) {
						//If came from gallery, then create a new project
						if(gallery.isShowing()){
							PainterGraphicsRenderer.createProject = true;
							PainterLib.setPatternMode(false);
							prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
							projectName = null;
						}
						if(gallery.isShowing()){
							gallery.finish();
						}
					}
				});
			}
		}
		ActivityMain.resourceListener = null;
		ActivityMain.createListener = null;
		Main.handler.sendEmptyMessage(10);
		Main.handler.sendEmptyMessage(2);
	}

	/**
	 * Runs at creation and after settings close. Strings are initialized first, then every
	 * preference is copied into static fields or library setters; the defaults apply when a key is
	 * missing.
	 */
	public void updateFromPreferences() {
		Strings.init(this);
		ColorPickerManager.type = prefs.getInt("PREF_COLOR_PICKER_TYPE", 2);
		MainView.doubleTapMode = prefs.getInt("PREF_DOUBLE_TAP_MODE", 0);
		MainView.longPressMode = prefs.getInt("PREF_LONGPRESS_MODE", 0);
		PainterLib.setFingerMode(prefs.getInt("PREF_FINGER_MODE", 0));
		MainView.volumeMode = prefs.getInt("PREF_VOLUME_MODE", 1);
		MainView.expressKeysMode = prefs.getInt("PREF_WACOM_EXPRESS_KEYS_MODE", 2);
		MainView.stylusButton1 = prefs.getInt("PREF_STYLUS_BUTTON_1_MODE", 2);
		MainView.stylusButton2 = prefs.getInt("PREF_STYLUS_BUTTON_2_MODE", 3);
		Camera.rotate = prefs.getBoolean("PREF_ROTATE_CANVAS", true);
		// With canvas rotation disabled, the screen center is mapped into canvas coordinates
		// through the reverse matrix, and the camera snaps to the nearest orthogonal direction
		// around that point.
		if(!Camera.rotate){
			//Snap the canvas around the screen center to the nearest orthogonal direction
			Point center = new Point(Camera.screen_w / 2f, Camera.screen_h / 2f);
			center.transform(Camera.getReverseMatrix());
			Camera.snapToOrthagonalDirection(center.x, center.y);
			Main.handler.sendEmptyMessage(2);
		}
		disableBack = prefs.getBoolean("PREF_DISABLE_BACK", false);
		PainterLib.setGammaCorrection(prefs.getBoolean("PREF_GAMMA_CORRECTION", false));
		PainterLib.setShowLayerChanges(prefs.getBoolean("PREF_SHOW_LAYER_CHANGES", true));
		int maskColor = prefs.getInt("PREF_MASK_COLOR", Color.GRAY);
		// The mask color preference is an ARGB int. Only its red, green and blue channels go to
		// the library, scaled to 0..1, and opacity comes from a separate preference.
		PainterLib.setMaskColor(Color.red(maskColor) / 255f, Color.green(maskColor) / 255f, Color.blue(maskColor) / 255f);
		PainterLib.setMaskOpacity(prefs.getFloat("PREF_MASK_OPACITY", 0.5f));
		PainterLib.setBrushDrawCursor(prefs.getBoolean("PREF_BRUSH_DRAW_CURSOR", false));
		PainterLib.setBrushShapeDetection(prefs.getBoolean("PREF_BRUSH_SHAPE_DETECTION", true));
	}

	/**
	 * Reads the "_data" column of the content URI's first row through managedQuery. When the query
	 * returns no cursor, it falls back to the URI's own path. getColumnIndexOrThrow throws if the
	 * column is missing.
	 */
	public static String getPath(Activity activity, Uri uri) {
		Cursor cursor = activity.managedQuery(uri, new String[]{"_data"}, null, null, null);
		if(cursor != null){
			int column = cursor.getColumnIndexOrThrow("_data");
			cursor.moveToFirst();
			return cursor.getString(column);
		}
		return uri.getPath();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Strings.init(this);
		float width = newConfig.screenWidthDp;
		float height = newConfig.screenHeightDp;
		int newConfigWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, res.getDisplayMetrics());
		int newConfigHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, res.getDisplayMetrics());
		PainterGraphicsRenderer.newConfigWidth = newConfigWidth;
		PainterGraphicsRenderer.newConfigHeight = newConfigHeight;
		PainterGraphicsRenderer.handleNewConfig = true;

		if(ChromebookUtils.isChromebook(this) && inkingCanvas != null) {
			inkingCanvas.setScreenRotation(getWindowManager().getDefaultDisplay().getRotation());
			inkingCanvas.forceLayout();
		}

		// Rebuilds the toolbar for the new configuration, then requests render, interface and
		// layer refreshes.
		ui.addToolBar(this);
		handler.sendEmptyMessage(2);
		handler.sendEmptyMessage(10);
		handler.sendEmptyMessage(11);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PurchaseManager.destroy(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Any exception from restoring saved state is swallowed, so the activity continues with
		// its default state instead of crashing.
		try{
			super.onRestoreInstanceState(savedInstanceState);
		}catch(Exception e){}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Pauses the canvas if it exists, saves gallery state, and stops the project stats timer.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(inkingCanvas != null){
			inkingCanvas.onPause();
		}
		gallery.save();
		PainterLib.stopProjectStatsTimer();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		gallery.load();
	}

	@Override
	protected void onResume() {
		// Theme and fullscreen are applied again on every resume. A share intent that arrived
		// while paused is handled here, once.
		super.onResume();
		ThemeManager.init(this);
		ThemeManager.handleFullscreen(this);
		Intent startupIntent = shareIn;
		if(startupIntent != null){
			shareIn = null;
			handleShareIn(startupIntent);
		}
		if(inkingCanvas != null){
			inkingCanvas.onResume();
		}
		handler.sendEmptyMessage(2);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(shareIn == null) shareIn = intent;
		Intent pendingIntent = shareIn;
		if(pendingIntent != null){
			shareIn = null;
			handleShareIn(pendingIntent);
		}
	}

	/**
	 * Only ACTION_SEND and ACTION_VIEW are imported, using request code 10. It returns true when
	 * the intent was handed to ImportManager; the callers here ignore the result.
	 */
	private boolean handleShareIn(Intent intent) {
		String action = intent.getAction();
		if(Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)){
			ImportManager.handleImport(this, ui, intent, 10, gallery.isShowing(), new OnClickListener() {
				@Override
				public void onClick(View v) {
					//If came from gallery, then create a new project
					if(gallery.isShowing()){
						PainterGraphicsRenderer.createProject = true;
						PainterLib.setPatternMode(false);
						prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
						projectName = null;
					}
					if(gallery.isShowing()){
						gallery.finish();
					}
				}
			});
			return true;
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		PurchaseManager.init(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        	if (MainView.volumeMode != 0) return true;
	        	else super.onKeyDown(keyCode, event);
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        	if(MainView.volumeMode != 0) return true;
	        	else super.onKeyDown(keyCode, event);
	        	return super.onKeyDown(keyCode, event);
		    case KeyEvent.KEYCODE_HOME:
	        case KeyEvent.KEYCODE_BACK:
	        case KeyEvent.KEYCODE_MENU:
	        case KeyEvent.KEYCODE_SEARCH:
	            return true;
            default: return super.onKeyDown(keyCode, event);
	    }
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (MainView.volumeMode == 0) return super.onKeyUp(keyCode, event);
				else controls.handleVolumeUp(MainView.volumeMode);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (MainView.volumeMode == 0) return super.onKeyUp(keyCode, event);
				else controls.handleVolumeDown(MainView.volumeMode);
				return true;
			case KeyEvent.KEYCODE_BACK:
				if(!back()) launchExitOptions();
				return true;
			case KeyEvent.KEYCODE_MENU:
				handler.sendEmptyMessage(3);
				return true;
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			default: return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				if(MainView.volumeMode == 0) return super.dispatchKeyEvent(event);
			default:
				if(gallery.isShowing()){
					gallery.setModifierKeys(event.isCtrlPressed(), event.isShiftPressed());
				}else{
					if(ui.handleShortcutKeys(this, event)) return true;
				}
				return super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	public void launchExitOptions() {
		handler.sendEmptyMessage(EXIT);
	}
	
	/**
	 * Does nothing once the activity is finishing. When there is nothing to save, the action runs
	 * at once with a null view; otherwise the save prompt receives both callbacks.
	 */
	public void launchExitOptions(OnClickListener action, OnClickListener cancelAction){
		if(isFinishing()) return;
		if(projectNeedsSaving()){
			ui.promptSave(this, cancelAction, action);
		}
		else{
			action.onClick(null);
		}
	}

	/**
	 * Returns true as soon as the renderer flags unsaved work. An empty temp project, with no
	 * preview and no layer files, needs no save. A named project counts as saved only when its
	 * stored preview matches the temp preview pixel for pixel. An unnamed project with content
	 * always needs saving.
	 */
	private boolean projectNeedsSaving() {
		if(PainterGraphicsRenderer.projectNeedsSaving) return true;
		if(!FileManager.fileExists(FileManager.getTempProjectPath(), "preview")){
			String[] files = FileManager.getFiles(FileManager.getTempProjectPath() + File.separator + "layers" + File.separator, false);
			if(files == null || files.length == 0) return false;
		}
		//Check if current project differs from the last saved project
		if(projectName != null && projectName.length() > 0){
			byte[] bytes = ProjectZip.getFile(projectName, "preview");
			File file = new File(FileManager.getFilePath(FileManager.getTempProjectPath(), "preview"));
			//Check if bytes are equal in length
			if(bytes != null && bytes.length == file.length()){
				Bitmap storedPreview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				Bitmap recentPreview = BitmapFactory.decodeFile(file.getPath());
				int width = storedPreview.getWidth();
				int height = storedPreview.getHeight();
				if(width == recentPreview.getWidth() && height == recentPreview.getHeight()){
					int[] storedPixels = new int[width * height];
					int[] recentPixels = new int[width * height];
					storedPreview.getPixels(storedPixels, 0, width, 0, 0, width, height);
					recentPreview.getPixels(recentPixels, 0, width, 0, 0, width, height);
					for(int i = 0; i < storedPixels.length; i++){
						//Compare pixels
						if(storedPixels[i] != recentPixels[i]){
							return true;
						}
					}
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean back(){
		if(gallery.back()) return true;
		if(ui.back(this)) return true;
		return disableBack;
	}

	/**
	 * Builds a drag-sort controller that starts drags from the row's drag handle view and has
	 * expand and sort gestures enabled. The layer and swatch panels each build their own.
	 */
	public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setExpandEnabled(true);
        controller.setSortEnabled(true);
        controller.setDragInitMode(2);
        return controller;
    }

	private void setupLayersPanel(View parent) {
		layers.clear();
		// The adapter wraps the layers field itself, so every later change to layers, and every
		// adapter remove or insert, affects the same list.
		adapter = new LayersAdapter(this, layers);
		
		layerList = (DragSortListView) parent.findViewById(R.id.container);
        layerList.setAdapter(adapter);

        layerController = buildController(layerList);
        layerList.setFloatViewManager(layerController);
        layerList.setOnTouchListener(layerController);
        layerList.setDragEnabled(true);
        
        layerList.setRemoveListener(onRemove);
        layerController.setRemoveEnabled(true);
        
        layerController.setClickListener(new DragSortController.ClickListener() {
			@Override
			public void onClick(int position) {
				clickLayer(position);
			}
        });

		layerController.setDoubleTapListener(new DragSortController.DoubleClickListener() {
			@Override
			public void onClick(int position) {
				clickLayer(position);
			}
			@Override
			public boolean confirmTap(int position) {
				//Ensure that tap matches selected layer position (to avoid extra tap)
				int index = layers.size() - position - 1;
				int selectedLayerId = PainterLib.selectedLayerId();
				return index == selectedLayerId;
			}
		});

        //Bind selection button and trace button to the layer controller
        layerController.bindExpandListener(findViewById(R.id.selection_over_button));
        layerController.bindExpandListener(findViewById(R.id.trace_over_button));
        
        layerList.setDropListener(onDrop);
        layerList.setRemoveListener(onRemove);
        
        final View
                layersAddMerge = parent.findViewById(R.id.layers_add_merge_button),
                layersAddDuplicate = parent.findViewById(R.id.layers_add_duplicate_button),
        		layersAddAdjustment = parent.findViewById(R.id.layers_add_adjustment_button),
        		layerSelectionText = parent.findViewById(R.id.layer_selection_text),
        		layerPhotoText = parent.findViewById(R.id.layer_photo_text);

        layerController.bindExpandListener(findViewById(R.id.layers_add_button));
        layerController.bindExpandListener(layersAddMerge);
        layerController.bindExpandListener(layersAddDuplicate);
        layerController.bindExpandListener(layersAddAdjustment);
        layerController.bindExpandListener(layerSelectionText);
        layerController.bindExpandListener(layerPhotoText);

        layerController.bindExpandListener(parent.findViewById(R.id.background_tray_container));
        layerController.bindExpandListener(parent.findViewById(R.id.background_tray_visibility));

        // Handles horizontal swipes on the layer panel. Once a gesture's offset passes the small
        // button size, it acts once: a leftward swipe shows the merge, duplicate and adjustment
        // buttons and expands the panel to a zero margin, while a rightward swipe hides them and
        // collapses it to the collapsed margin.
        layerController.setExpandListener(new DragSortController.ExpandListener(){
			private boolean expanded;
			private int index;
			@Override
			public void onExpandStarted(int offset, int position) {
				expanded = false;
				index = position;
			}
			@Override
			public boolean willExpand(int offset) {
				//Check if extend direction is left
				return offset < 0;
			}
			@Override
			public void onExpand(int offset) {
				int triggerExpandMargin = Main.res.getDimensionPixelSize(R.dimen.button_size_small);
				if(!expanded && Math.abs(offset) > triggerExpandMargin){
					expanded = true;
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layersBar.getLayoutParams();
                    final int collapsedMargin = (int) Main.res.getDimension(R.dimen.layer_panel_collapse_margin);
                    final int expandedMargin = 0;
					int start = params.rightMargin;
					int end = 0;
					if(offset < 0){
						layersAddAdjustment.setVisibility(View.VISIBLE);
						layersAddDuplicate.setVisibility(View.VISIBLE);
						layersAddMerge.setVisibility(View.VISIBLE);
						layerSelectionText.setVisibility(View.GONE);
						layerPhotoText.setVisibility(View.GONE);
						end = expandedMargin;
					}else{
						layersAddAdjustment.setVisibility(View.GONE);
						layersAddDuplicate.setVisibility(View.GONE);
						layersAddMerge.setVisibility(View.GONE);
						layerSelectionText.setVisibility(View.VISIBLE);
						layerPhotoText.setVisibility(View.VISIBLE);
						end = collapsedMargin;
						//Swiping right on an already collapsed panel toggles the layer's clipping mask
						if(end == start && index != -1){
							LayerRef layerRef = layers.get(index);
							boolean current = PainterLib.getLayerClippingMaskWithId(layerRef.id);
							PainterLib.setLayerClippingMaskWithId(layerRef.id, !current);
							Main.handler.sendEmptyMessage(2);
                            adapter.notifyDataSetChanged();
						}
					}
					if(end == start) return;
					// Animates from 0 to 1 over 200 ms, slowing toward the end. The margin is from
					// + (to - from) * value, so going from 40 to 0 at value 0.5 gives 20.
					ValueAnimator valueAnimator = ValueAnimator.ofObject(new FloatEvaluator(), 0, 1);
					valueAnimator.setDuration(200l);
					valueAnimator.setInterpolator(new DecelerateInterpolator(2f));
					final int to = end, from = start;
					valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							float value = (Float)animation.getAnimatedValue();
							int margin = (int)(from + (to - from) * value);
							params.rightMargin = margin;
							layersBar.setLayoutParams(params);
						}
					});
					valueAnimator.start();
				}
			}
			@Override
			public void onExpandFinished() {
			}
			@Override
			public boolean isExpanded() {
				// The expanded state is not stored; it is read from whether the duplicate button
				// is visible.
				return layersAddDuplicate.getVisibility() == View.VISIBLE;
			}
		});
	}
	
	/**
	 * Rows scrolled off screen have no child view and are ignored. With the transform tool a tap
	 * toggles multi-selection and rebinds only that row. Otherwise, tapping the selected layer
	 * opens its options, and tapping any other layer selects it.
	 */
	private void clickLayer(int position){
		View childAt = layerList.getChildAt(position - layerList.getFirstVisiblePosition());
		if(childAt == null) return;
		childAt.playSoundEffect(SoundEffectConstants.CLICK);
		if(PainterLib.getToolType() == PainterLib.TOOL_TRANSFORM){
			LayerRef layerRef = layers.get(position);
			boolean value = !PainterLib.isLayerMultiSelected(layerRef.id);
			PainterLib.multiSelectLayer(layerRef.id, value);
			handler.sendEmptyMessage(2);
			invalidateLayerListForTarget(adapter.getItem(position));
		}else{
			LayerRef layerRef = layers.get(position);
			if(PainterLib.selectedLayerId() == layerRef.id){
				ui.showLayerOptions(this, childAt);
			}else{
				selected = layerRef.id;
				PainterLib.selectLayer(selected);
				Main.handler.sendEmptyMessage(2);
				Main.handler.sendEmptyMessage(10);
				invalidateLayerList();
			}
		}
	}
	
	/**
	 * Posted so it runs after the current message. notifyDataSetInvalidated resets the list, so
	 * the first visible position and its top offset are saved and restored to keep the scroll
	 * position.
	 */
	private void invalidateLayerList(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				int start = layerList.getFirstVisiblePosition();
				View view = layerList.getChildAt(0);
				int top = view != null ? view.getTop() : 0;
				adapter.notifyDataSetInvalidated();
				layerList.setSelectionFromTop(start, top);
			}
		});
	}
	
	/**
	 * Rebinds only the visible row whose item is the same object as item, passing the existing
	 * child as convertView. It does nothing when that row is off screen.
	 */
	private void invalidateLayerListForTarget(Object item){
		int start = layerList.getFirstVisiblePosition();
		int end = layerList.getLastVisiblePosition();
		for(int i = start; i <= end; i++){
			if(i < layers.size()){
				Object value = layerList.getItemAtPosition(i);
				if(item == value){
					View view = layerList.getChildAt(i - start);
					layerList.getAdapter().getView(i, view, layerList);
					break;
				}
			}
		}
	}
	
	/**
	 * The adapter is ordered top first and the library bottom first, so both positions are
	 * inverted. With 4 layers, moving row 0 to row 2 reorders library index 3 to 1.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			int height = adapter.getCount() - 1;
			LayerRef item = adapter.getItem(from);
			adapter.remove(item);
			adapter.insert(item, to);

			int invert_from = height - from;
			int invert_to = height - to;
			PainterLib.reorderLayer(invert_from, invert_to);
			handler.sendEmptyMessage(2);
		}
    };
	
	/**
	 * The row is not removed here. The delete prompt decides, and a later layer refresh brings the
	 * list in step with the library.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            LayerRef item = adapter.getItem(which);
            removeItem(item.id);
        }
    };
    
    public class LayersAdapter extends ArrayAdapter<LayerRef>{

		public LayersAdapter(Context context, List<LayerRef> items) {
			super(context, R.layout.thumb_layer, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row position maps to library index height - position. If the cache has more rows
			// than the library has layers, for example just after a deletion, it requests a layer
			// refresh and returns the view without binding it.
			int height = getCount() - 1;
			final int layerId = PainterLib.getLayerId(height - position);
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.thumb_layer, null);
			}
			
			boolean selected = layerId == PainterLib.selectedLayerId();
			boolean isAdjustmentLayer = PainterLib.isAdjustmentLayer(layerId);
			// With the transform tool, the highlight marks multi-selected layers instead of the
			// single selected layer.
			if(PainterLib.getToolType() == PainterLib.TOOL_TRANSFORM){
				selected = PainterLib.isLayerMultiSelected(layerId);
			}

			if(height - position > PainterLib.numberOfLayers() - 1){
				handler.sendEmptyMessage(11);
				return convertView;
			}
			
			ImageView selectedBorder = (ImageView) convertView.findViewById(R.id.selected_border);
			if(selected){
				selectedBorder.setBackgroundColor(res.getColor(R.color.highlight));
			}else{
				selectedBorder.setBackgroundColor(Color.LTGRAY);
			}
			final LayerRef layer = getItem(position);
			ImageView surface = (ImageView) convertView.findViewById(R.id.surface);
			surface.setImageBitmap(layer.thumb);
			surface.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Rotates normal thumbnails by the camera rotation plus the value from Line.snapAngle.
			// The sign of the camera matrix's scale, after that rotation is removed, decides
			// mirroring: a horizontal flip is shown as a vertical flip, so at most the Y axis is
			// inverted.
			if(!isAdjustmentLayer) {
				float cameraRotation = Camera.getRotationInDegrees();
				float snapAngle = Line.snapAngle(cameraRotation, 1f, 4, 1f);
				float rotation = cameraRotation + snapAngle;
				Matrix matrix = new Matrix();
				matrix.set(Camera.getMatrix());
				matrix.preRotate(-rotation, Camera.w / 2f, Camera.h / 2f);
				float[] m = new float[9];
				matrix.getValues(m);
				float scaleX = m[Matrix.MSCALE_X] < 0 ? -1f : 1f;
				float scaleY = m[Matrix.MSCALE_Y] < 0 ? -1f : 1f;
				if (scaleX == -1f) {
					scaleX = 1f;
					scaleY = -1f;
				}
				surface.setRotation(rotation % 360f);
				surface.setScaleX(scaleX);
				surface.setScaleY(scaleY);
			}else{
				surface.setRotation(0f);
				surface.setScaleX(1f);
				surface.setScaleY(1f);
			}
			// Adjustment layers show a tinted icon, the highlight color when selected and dark
			// gray otherwise, with padding; other rows clear any tint and padding left from a
			// recycled view.
			if(isAdjustmentLayer) {
				if(selected){
					surface.setColorFilter(ThemeManager.getHighlightColor(), PorterDuff.Mode.SRC_IN);
				}else{
					surface.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
				}
				surface.setPadding(2, 0, 2, 16);
			}else{
				surface.setColorFilter(null);
				surface.setPadding(0, 0, 0, 0);
			}

			// The target marker appears only for the target-based tools named in the layer
			// refresh, and only on the target layer's row.
			ImageView target = convertView.findViewById(R.id.target);
			if(PainterLib.getToolType() == PainterLib.TOOL_FILL
					|| PainterLib.getToolType() == PainterLib.TOOL_FILL_STRICT
			        || PainterLib.getToolType() == PainterLib.TOOL_SELECT_WAND
			        || (PainterLib.isCloning() && PainterLib.getToolType() == PainterLib.TOOL_PAINT)){
				if(PainterLib.getTargetLayerId() == layerId){
					target.setVisibility(View.VISIBLE);
				}else{
					target.setVisibility(View.GONE);
				}
				target.setColorFilter(ThemeManager.getHighlightColor());
			}else{
				target.setVisibility(View.GONE);
			}

			ImageView clippingMaskHint = convertView.findViewById(R.id.clipping_mask_hint);
			clippingMaskHint.setColorFilter(ThemeManager.getIconColor());
			if(PainterLib.getLayerClippingMaskWithId(layerId)){
				clippingMaskHint.setVisibility(View.VISIBLE);
			}else{
				clippingMaskHint.setVisibility(View.GONE);
			}

			// The stripes show exactly when the layer is not visible.
			ImageView lockStripes = convertView.findViewById(R.id.lock_stripes);
			if(PainterLib.getLayerVisibilityWithId(layerId)){
				lockStripes.setVisibility(View.GONE);
			}else{
				lockStripes.setVisibility(View.VISIBLE);
			}

			ImageView lockTransparencyHint = convertView.findViewById(R.id.lock_transparency_hint);
			lockTransparencyHint.setColorFilter(Color.DKGRAY);
			if(PainterLib.getLayerLockAlphaWithId(layerId)){
				lockTransparencyHint.setVisibility(View.VISIBLE);
			}else{
				lockTransparencyHint.setVisibility(View.INVISIBLE);
			}
			
			TextView blendModeText = convertView.findViewById(R.id.blend_mode_text);
			int blendMode = PainterLib.getLayerBlendmodeWithId(layerId);
			if (isAdjustmentLayer || blendMode == 0) {
				blendModeText.setVisibility(View.INVISIBLE);
			} else {
				blendModeText.setText(PainterLib.getBlendModeName(blendMode));
				blendModeText.setVisibility(View.VISIBLE);
			}
			
			TextView layerOpacityText = convertView.findViewById(R.id.layer_opacity_text);
			// Hidden layers read 0%. Partial opacity is shown truncated, so 0.455 reads 45%. Full
			// opacity and adjustment layers hide the label.
			if(isAdjustmentLayer) {
				layerOpacityText.setVisibility(View.INVISIBLE);
			} else if(!PainterLib.getLayerVisibilityWithId(layerId)){
				layerOpacityText.setText("0%");
				layerOpacityText.setVisibility(View.VISIBLE);
		    }else if(PainterLib.getLayerOpacityWithId(layerId) < 1f){
				layerOpacityText.setText((int)(PainterLib.getLayerOpacityWithId(layerId) * 100) + "%");
				layerOpacityText.setVisibility(View.VISIBLE);
			}else{
				layerOpacityText.setVisibility(View.INVISIBLE);
			}

			TextView layerAdjustmentText = convertView.findViewById(R.id.layer_adjustment_text);
			if(isAdjustmentLayer) {
				layerAdjustmentText.setText(PainterLib.getLayerName(layerId));
				layerAdjustmentText.setVisibility(View.VISIBLE);
			} else {
				layerAdjustmentText.setVisibility(View.INVISIBLE);
			}

			//Tray visibility
			ImageView layerTrayVisibility = convertView.findViewById(R.id.layer_tray_visibility);
			UIManager.setPressAction(layerTrayVisibility);
			layerTrayVisibility.setColorFilter(ThemeManager.getIconColor());
			if(PainterLib.getLayerVisibilityWithId(layerId)){
				layerTrayVisibility.setImageResource(R.drawable.visibility_on);
				layerTrayVisibility.setContentDescription(Strings.get(R.string.hide));
			}else{
				layerTrayVisibility.setImageResource(R.drawable.visibility_off);
				layerTrayVisibility.setContentDescription(Strings.get(R.string.show));
			}
			// Rows are recycled, so each bind sets a new listener that captures this row's layer
			// id and LayerRef. Toggling visibility rebinds only this row, then renders and
			// refreshes the interface.
			layerTrayVisibility.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					boolean visible = PainterLib.getLayerVisibilityWithId(layerId);
					PainterLib.setLayerVisibilityWithId(layerId, !visible);
					invalidateLayerListForTarget(layer);
					Main.handler.sendEmptyMessage(2);
					Main.handler.sendEmptyMessage(10);
				}
			});
			layerController.bindExpandListener(layerTrayVisibility);


			final TypefaceTextView layerName = (TypefaceTextView) convertView.findViewById(R.id.layer_name);
			layerName.setTextColor(ThemeManager.getIconColor());
			UIManager.setPressAction(layerName);
			final String name = PainterLib.getLayerName(layerId);
			// Opens a rename dialog with the current name selected. The keyboard's Done action
			// acts like the OK button, and the saved name is trimmed of surrounding spaces.
			layerName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final CustomDialog dialog = new CustomDialog(ActivityMain.this);
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					dialog.show();
					View view = getLayoutInflater().inflate(R.layout.rename, null);
					final EditText edit = (EditText) view.findViewById(R.id.edit_name);
					edit.setText(name);
					edit.selectAll();
					edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if(actionId == EditorInfo.IME_ACTION_DONE){
								dialog.performPositiveClick();
								return true;
							}
							return false;
						}
					});
					dialog.setView(view);
					dialog.setPositiveButton(Strings.get(R.string.ok), new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							String name = edit.getText().toString().trim();
							PainterLib.setLayerName(layerId, name);
							layerName.setText(name);
						}
					});
					dialog.setNegativeButton(Strings.get(R.string.cancel), new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			});
			layerName.setText(name);
			layerController.bindExpandListener(layerName);
			
			return convertView;
		}
    	
    }

	/**
	 * Deletion always goes through a confirmation prompt instead of removing the layer directly.
	 */
	public void removeItem(int layerId){
		ui.promptDeleteLayer(this, layerId);
	}

    /**
     * Backing list for the swatch adapter. Code 10 rebuilds it from ColorBook.colors, and swatch
     * edits write the adapter order back to ColorBook.colors.
     */
    private List<Integer> swatch = new ArrayList<Integer>();
	private void setupSwatchPanel(View parent) {
		swatchAdapter = new SwatchAdapter(this, swatch);
		final DragSortListView dslv = (DragSortListView) parent.findViewById(R.id.container);
        dslv.setAdapter(swatchAdapter);

        swatchController = buildController(dslv);
        dslv.setFloatViewManager(swatchController);
        dslv.setOnTouchListener(swatchController);
        dslv.setDragEnabled(true);
        
        dslv.setRemoveListener(onRemoveSwatch);
        swatchController.setRemoveEnabled(true);
        swatchController.setExpandEnabled(false);
        
        swatchController.setClickListener(new DragSortController.ClickListener() {
			@Override
			public void onClick(int position) {
				clickSwatch(dslv, position);
			}
        });

		swatchController.setDoubleTapListener(new DragSortController.DoubleClickListener() {
			@Override
			public void onClick(int position) {
				clickSwatch(dslv, position);
			}

			@Override
			public boolean confirmTap(int position) {
				return swatchAdapter.getItem(position) == PainterLib.getColor();
			}
		});

        dslv.setDropListener(onDropSwatch);
        dslv.setRemoveListener(onRemoveSwatch);
	}
	
	/**
	 * Off-screen rows are ignored. Tapping the swatch that equals the current color opens a panel
	 * to edit that swatch in place; tapping any other swatch just makes it the current color.
	 */
	private void clickSwatch(DragSortListView dslv, final int index){
		View childAt = dslv.getChildAt(index - dslv.getFirstVisiblePosition());
		if(childAt == null) return;
		childAt.playSoundEffect(SoundEffectConstants.CLICK);
		if(swatchAdapter.getItem(index) == PainterLib.getColor()){
			ui.showColorsPanel(this, childAt, PainterLib.getColor(), new ColorPickerView.OnColorChangeListener() {
				@Override
				public void colorChanged(int c) {
					PainterLib.setColor(Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f);
					PainterColorPickerDialog.updateFloatingWheel();
					// The edited color replaces the swatch at the same position. ColorBook.colors
					// and the library palette are then rewritten from the adapter order, the same
					// sync done after a drag or a removal.
					swatchAdapter.remove(swatchAdapter.getItem(index));
					swatchAdapter.insert(c, index);

					//Update list of swatch colors to copy
					int[] colors = new int[swatchAdapter.getCount()];
					ColorBook.colors.clear();
					for(int i = 0; i < swatchAdapter.getCount(); i++){
						colors[i] = swatchAdapter.getItem(i);
						ColorBook.colors.add(colors[i]);
					}
					PainterLib.setColorPalette(colors);

					handler.sendEmptyMessage(10);
				}
				@Override
				public void colorChanging(int color) {}
			});
		}else{
			int color = swatchAdapter.getItem(index);
			PainterLib.setColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
			PainterColorPickerDialog.updateFloatingWheel();
			handler.sendEmptyMessage(10);
		}
	}
    
    /**
     * After a reorder, the whole palette is rewritten from the adapter so that ColorBook and the
     * library keep the same order as the list.
     */
    private DragSortListView.DropListener onDropSwatch = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			Integer item = swatchAdapter.getItem(from);
			swatchAdapter.remove(item);
			swatchAdapter.insert(item, to);

			//Update list of swatch colors to copy
			int[] colors = new int[swatchAdapter.getCount()];
			ColorBook.colors.clear();
			for(int i = 0; i < swatchAdapter.getCount(); i++){
				colors[i] = swatchAdapter.getItem(i);
				ColorBook.colors.add(colors[i]);
			}
			PainterLib.setColorPalette(colors);
		}
	};
	
	private DragSortListView.RemoveListener onRemoveSwatch = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
        	// Removes the swatch without confirmation and rewrites the palette from what remains.
        	Integer item = swatchAdapter.getItem(which);
			swatchAdapter.remove(item);

			//Update list of swatch colors to copy
			int[] colors = new int[swatchAdapter.getCount()];
			ColorBook.colors.clear();
			for(int i = 0; i < swatchAdapter.getCount(); i++){
				colors[i] = swatchAdapter.getItem(i);
				ColorBook.colors.add(colors[i]);
			}
			PainterLib.setColorPalette(colors);
        }
    };
    
    public class SwatchAdapter extends ArrayAdapter<Integer>{

		public SwatchAdapter(Context context, List<Integer> items) {
			super(context, R.layout.thumb_color, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If the position is past the end of swatch, it requests an interface refresh, which
			// rebuilds the swatch list, and returns the view unbound.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.thumb_color, null);
			}
			
			Integer item = getItem(position);
			boolean selected = item == PainterLib.getColor();
			if(position > swatch.size() - 1){
				Main.handler.sendEmptyMessage(10);
				return convertView;
			}
			
			View selectedBorder = convertView.findViewById(R.id.selected_border);
			if(selected){
				selectedBorder.setBackgroundColor(res.getColor(R.color.highlight));
			}else{
				selectedBorder.setBackgroundColor(Color.TRANSPARENT);
			}
			View surface = convertView.findViewById(R.id.surface);
			surface.setBackgroundColor(item);
			return convertView;
		}
    	
    }

	/**
	 * Work passed through RUN_ASYNCTASK: doInBackground runs on a pool thread, and onPostExecute
	 * runs on the main thread after it.
	 */
	public interface AsyncTaskListener{
		void doInBackground();
		void onPostExecute();
	}
	
	/**
	 * Static, so the task keeps no reference to the activity, only to the listener it was given.
	 */
	private static class Tasker extends AsyncTask<Void, Void, Void>{
		AsyncTaskListener task;
		
		public Tasker(AsyncTaskListener task){
			this.task = task;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			task.doInBackground();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			task.onPostExecute();
		}
		
	}
	
	/**
	 * Loads one layer thumbnail off the main thread. Its completion starts the next queued task,
	 * so only one thumbnail loads at a time.
	 */
	private class LoadLayerTask extends AsyncTask<Void, Void, Void>{
		
		LayerRef layer;
		
		public LoadLayerTask(LayerRef layer){
			this.layer = layer;
		}

		@Override
		protected Void doInBackground(Void... params) {
			layer.refreshThumb();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clears the running slot before starting the next queued task, keeping the rule that
			// at most one task runs. The finished layer's row is rebound even if it has scrolled
			// out of view, in which case nothing is rebound.
			queuedUpdateTask = null;
			if(!queuedUpdateTasks.isEmpty()){
				LoadLayerTask nextTask = queuedUpdateTasks.remove(0);
				queuedUpdateTask = nextTask;
				nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			invalidateLayerListForTarget(layer);
		}
		
	}
	
	/**
	 * A layer id paired with its cached thumbnail. refreshThumb writes thumb on a worker thread,
	 * and the adapter reads it on the main thread.
	 */
	private class LayerRef{
		private Bitmap thumb;
		private int id;
		
		LayerRef(int id){
			this.id = id;
		}
		
		/**
		 * Queues a reload when asked to, when there is no thumbnail yet, or when the library again
		 * reports that the layer at this index changed. Without a running task the load starts at
		 * once; otherwise it waits in the queue.
		 */
		public void update(int index, boolean refresh){
			if(refresh || thumb == null || PainterLib.refreshLayerView(index)){
				LoadLayerTask task = new LoadLayerTask(this);
				//Start new loading layer task if not already in the process of loading another layer thumb
				if(queuedUpdateTask != null){
					queuedUpdateTasks.add(task);
				}else{
					queuedUpdateTask = task;
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
		
		/**
		 * Adjustment layers use a drawable looked up by their icon name with ".png" removed, and
		 * groups use the folder drawable. Other layers turn the library's pixel array into an
		 * ARGB_4444 bitmap of the reported thumbnail size, which needs at least w * h pixels.
		 */
		public void refreshThumb(){
			final int w = PainterLib.getLayerThumbWidth(id);
			final int h = PainterLib.getLayerThumbHeight(id);
			if(PainterLib.isAdjustmentLayer(id)){
				String fileName = PainterLib.getAdjustmentLayerIcon(id).replace(".png", "");
				thumb = BitmapFactory.decodeResource(res, res.getIdentifier(fileName, "drawable", "painter.funny.canvas.pigment"));
			}else if(PainterLib.isLayerGroup(id)){
				thumb = BitmapFactory.decodeResource(res, R.drawable.folder);
			}else{
				thumb = Bitmap.createBitmap(PainterLib.getLayerThumb(id), w, h, Bitmap.Config.ARGB_4444);
			}
		}
	}
	
	/**
	 * Keeps its own copies of both actions and the bitmap, so the SAVE_LAYER case can reset the
	 * static fields as soon as the task is created.
	 */
	private class SaveBitmapTask extends AsyncTask<Void, Void, Void>{
		OnClickListener action, postAction;
		String name;
		String folder;
		CompressFormat compressor;
		Bitmap bitmap;

		public SaveBitmapTask(String folder, String name, CompressFormat compressor, OnClickListener action, OnClickListener postAction, Bitmap bitmap) {
			this.action = action;
			this.postAction = postAction;
			this.folder = folder;
			this.name = name;
			this.compressor = compressor;
			this.bitmap = bitmap;
		}

		/**
		 * Runs the pre-save action and writes the bitmap on a worker thread at quality 100, which
		 * PNG ignores. The bitmap is always recycled afterwards, even if the write fails, so
		 * callers must not use it after posting it. A failed write drops the post-save action.
		 */
		@Override
		protected Void doInBackground(Void... i) {
			if(action != null) action.onClick(null); //View == null
			
			FileOutputStream fos = null;
			try {
				fos = FileManager.getFileOutputStream(folder, name);
				if(!bitmap.compress(compressor, 100, fos)) postAction = null;
			}catch (Exception e) {
				e.printStackTrace();
				postAction = null;
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					postAction = null;
				}
			}
			bitmap.recycle();
			bitmap = null;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread only if the write and the close both succeeded, because any
			// failure cleared postAction.
			if(postAction != null) postAction.onClick(null); //View == null
		}

	}

	/**
	 * A frameless full-screen dialog that cannot take focus or touches, so input reaches the
	 * activity beneath it. Its content is a single 1x1 view and it cannot be cancelled.
	 */
	public static class TransparentDialogFragment extends DialogFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setStyle(STYLE_NO_FRAME, R.style.TransparentDialog);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			FrameLayout v = new FrameLayout(getActivity());
			v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			View view = new View(getActivity());
			view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
			getDialog().setCancelable(false);
			return view;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			Window window = dialog.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return dialog;
		}
	}

	@Override
	public int getLayout() {
		return ui.getContentId();
	}

	@Override
	public void setup() {
	}

	/**
	 * Called after the interface is added, either from async inflation or after a theme refresh.
	 * It sets the desk color from the theme background, binds the UI, replaces controls, and
	 * rebuilds both panels; setupLayersPanel empties the layer cache. When
	 * ChromebookUtils.isChromebook is true it also reads inkingCanvas, so the canvas must exist
	 * first.
	 */
	public void bindInterface() {
		int backgroundColor = ThemeManager.getBackgroundColor();
		PainterLib.setDeskColor(Color.red(backgroundColor)/255f, Color.green(backgroundColor)/255f, Color.blue(backgroundColor)/255f);
		ui.bind(this);
		if(ChromebookUtils.isChromebook(this)){
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			inkingCanvas.setScreenRotation(rotation);
		}
		zoom = (TypefaceTextView) findViewById(R.id.zoom_text);
		zoom.setBackgroundDrawable(new ToastDrawable());
		zoom.setSizeToFit(false);
		layersBar = findViewById(R.id.layers_container);
		swatchBar = findViewById(R.id.swatch_bar);
		fps = (TextView) findViewById(R.id.fps);
		controls = getMainControls();
		progress = findViewById(R.id.progress);
		setupLayersPanel(layersBar);
		setupSwatchPanel(swatchBar);
	}

	/**
	 * Accepts only drags carrying the "application/x-arc-uri-list" type. On a drop it requests
	 * read permission on API 24 and later, wraps the first item's URI in an ACTION_SEND intent,
	 * and imports it through the share path. Drops of other types are still reported as handled.
	 */
	private class DropListener implements View.OnDragListener {
		@Override
		public boolean onDrag(View view, DragEvent event) {
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					if (event.getClipDescription().hasMimeType("application/x-arc-uri-list")) {
						return true;
					}
					return false;
				case DragEvent.ACTION_DRAG_ENTERED:
				case DragEvent.ACTION_DRAG_EXITED:
				case DragEvent.ACTION_DRAG_LOCATION:
					return true;
				case DragEvent.ACTION_DRAG_ENDED:
					return true;
				case DragEvent.ACTION_DROP:
					if (Build.VERSION.SDK_INT >= 24) {
						requestDragAndDropPermissions(event);
					}
					ClipData.Item clipData = event.getClipData().getItemAt(0);
					if(event.getClipDescription().hasMimeType("application/x-arc-uri-list")){
						Uri uri = clipData.getUri();
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setData(uri);
						ActivityMain.this.handleShareIn(intent);
					}
					return true;
				default:
					return false;
			}
		}
	}
}
