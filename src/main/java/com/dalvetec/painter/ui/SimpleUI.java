/*
 * Builds and drives the painter's main-screen controls. bind runs once the layout is inflated: it
 * colours the panels, fills the toolbar, wires the layer buttons and loads the brush packs and
 * shortcuts. Each button or option then does one of three things. It calls PainterLib and sends
 * handler messages so the screen and layer list catch up, or it sets a static
 * PainterGraphicsRenderer flag or listener and sends message 2, or it starts an activity. Only one
 * popup or menu is open at a time, held in popup, and update() keeps the toolbar and brush
 * settings panel in step with the engine.
 */
package com.dalvetec.painter.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.ProjectGallery;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorBook;
import com.dalvetec.infinitestudio.color.ColorPickerView;
import com.dalvetec.infinitestudio.image.ImageManager;
import com.dalvetec.infinitestudio.sketchbook.Camera;
import com.dalvetec.infinitestudio.ui.CustomSeekBar;
import com.dalvetec.infinitestudio.ui.KeyCommand;
import com.dalvetec.infinitestudio.ui.KeyCommandGroup;
import com.dalvetec.infinitestudio.ui.PanelDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UI;
import com.dalvetec.painter.ImageRetriever;
import com.dalvetec.painter.PainterColorPickerDialog;
import com.dalvetec.painter.PainterGraphicsRenderer;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.PurchaseManager;
import com.dalvetec.painter.R;
import com.dalvetec.painter.ShareManager;
import com.dalvetec.infinitestudio.activities.ActivityPatterns;
import com.dalvetec.painter.activities.ActivityHelp;
import com.dalvetec.painter.activities.ActivityInktober;
import com.dalvetec.painter.activities.ActivityMain;
import com.dalvetec.painter.activities.ActivityStore;
import com.dalvetec.painter.brushes.BrushPackManager;
import com.dalvetec.painter.brushes.BrushSettingsDialog;
import com.dalvetec.painter.brushes.brushfolders.BrushFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The painter's interface over the canvas (UIManager.ui): a plain toolbar whose buttons and menus
 * set the flags and send the messages that ActivityMain and PainterGraphicsRenderer act on, the
 * popups and prompts ActivityMain asks for, the brush settings panel and the keyboard shortcuts.
 */
public class SimpleUI extends UI {

	/** What the horizontal three-finger slide changes (MainView): 0 opacity, 1 flow, 2 softness. */
	public static int opacityControl = 0;
	/**
	 * Indexed by opacityControl, whose value cycles through this array's length, so a new control
	 * needs its name added here at its index.
	 */
	private static final int[] OPACITY_CONTROL_NAMES = {R.string.opacity, R.string.flow, R.string.softness};

	/** The brush settings panel is shown while set; update() opens and closes it. */
	public boolean showBrushSettings;

	/**
	 * Ids tying each shortcut in getDefaultKeyCommandGroups to its action in getShortcutAction, so
	 * they must stay distinct.
	 */
	private static final int KEY_UNDO = 0, KEY_REDO = 1, KEY_SAVE = 2, KEY_EXPORT = 3,
			KEY_MENUS = 4, KEY_SMALLER = 5, KEY_BIGGER = 6;

	/** The tools menu: name and PainterLib tool; the pattern tools need their purchase. */
	private static final int[][] TOOLS = {
			{R.string.paint, PainterLib.TOOL_PAINT}, {R.string.transform, PainterLib.TOOL_TRANSFORM},
			{R.string.fill, PainterLib.TOOL_FILL}, {R.string.fill_strict, PainterLib.TOOL_FILL_STRICT},
			{R.string.crop, PainterLib.TOOL_CROP}, {R.string.resize, PainterLib.TOOL_RESIZE},
			{R.string.liquify, PainterLib.TOOL_LIQUIFY}, {R.string.select_lasso, PainterLib.TOOL_SELECT_LASSO},
			{R.string.select_rect, PainterLib.TOOL_SELECT_RECT}, {R.string.select_circle, PainterLib.TOOL_SELECT_CIRCLE},
			{R.string.select_poly, PainterLib.TOOL_SELECT_POLY}, {R.string.select_path, PainterLib.TOOL_SELECT_PATH},
			{R.string.select_wand, PainterLib.TOOL_SELECT_WAND}, {R.string.select_color, PainterLib.TOOL_SELECT_COLOR}};
	/**
	 * Listed after TOOLS in the tools menu. Choosing one checks the purchase at that moment rather
	 * than hiding the option.
	 */
	private static final int[][] PATTERN_TOOLS = {
			{R.string.pattern_sym, PainterLib.TOOL_PATTERN_SYM}, {R.string.pattern_path, PainterLib.TOOL_PATTERN_PATH},
			{R.string.pattern_quilt, PainterLib.TOOL_PATTERN_QUILT}, {R.string.pattern_tile, PainterLib.TOOL_PATTERN_TILE}};

	/** The export menu: name and the renderer's export type. */
	private static final int[][] EXPORTS = {
			{R.string.png, PainterGraphicsRenderer.EXPORT_PNG}, {R.string.jpeg, PainterGraphicsRenderer.EXPORT_JPEG},
			{R.string.webp, PainterGraphicsRenderer.EXPORT_WEBP}, {R.string.psd, PainterGraphicsRenderer.EXPORT_PSD},
			{R.string.zip, PainterGraphicsRenderer.EXPORT_ZIP}, {R.string.pntr, PainterGraphicsRenderer.EXPORT_PNTR}};

	/** The adjustment layers: name and PainterLib layer type. */
	private static final int[][] ADJUSTMENTS = {
			{R.string.curves, PainterLib.LAYER_TYPE_CURVES}, {R.string.panels, PainterLib.LAYER_TYPE_PANELS}};

	/** Layer blend modes in the brush list's order (blendModesArray), without the stroke's erase, mask and outline. */
	private static final int[] BLEND_MODES = {0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 1, 12, 14, 15, 16, 17, 18, 19, 20, 21, 25, 26, 27, 28};

	/**
	 * Set by bind and read only by getHoverContainer, which therefore needs bind to have run.
	 */
	private Activity activity;
	/**
	 * The single open popup or drop-down. popup() and menu() close the previous one before storing
	 * the new one, and dismissPopup clears it.
	 */
	private PopupWindow popup;
	/**
	 * Created by addToolBar. update() treats a null undoButton as a toolbar not yet built and does
	 * nothing.
	 */
	private TextView undoButton, redoButton, colorButton, opacityControlButton, cameraButton;

	@Override
	public int getContentId() {
		return R.layout.activity_main;
	}

	/** Joins the interface that ActivityMain has just inflated: toolbar, layer buttons, shortcuts. */
	@Override
	public void bind(final Activity act) {
		activity = act;
		// the toolbar takes the theme as ActivityMaster's title bar does, the panels as the brush panels do
		act.findViewById(R.id.toolbar_container).setBackgroundColor(ThemeManager.getBackgroundColor());
		act.findViewById(R.id.swatch_bar).setBackgroundColor(ThemeManager.getForegroundColor());
		act.findViewById(R.id.layers_container).setBackgroundColor(ThemeManager.getForegroundColor());
		setTextColor(act.findViewById(R.id.layers_container), ThemeManager.getIconColor());
		addToolBar(act);
		// Adding and duplicating check the layer limit first. At the limit, atMaxLayers has
		// already asked for the dialog and nothing is added.
		act.findViewById(R.id.layers_add_button).setOnClickListener(v -> {
			if (!atMaxLayers(act)) layerAction(() -> PainterLib.addNewLayer());
		});
		act.findViewById(R.id.layers_add_duplicate_button).setOnClickListener(v -> {
			if (!atMaxLayers(act)) layerAction(() -> PainterLib.duplicateLayer());
		});
		// Merging adds no layer, so it skips the limit check.
		act.findViewById(R.id.layers_add_merge_button).setOnClickListener(v -> layerAction(() -> PainterLib.mergeLayer()));
		act.findViewById(R.id.layers_add_adjustment_button).setOnClickListener(v -> {
			List<MenuOption> options = new ArrayList<>();
			// Each pass captures its own type, so every option adds its own kind of adjustment
			// layer.
			for (final int[] type : ADJUSTMENTS) options.add(option(type[0], () -> {
				if (!atMaxLayers(act)) layerAction(() -> PainterLib.addAdjustmentLayer(type[1]));
			}));
			menu(act, v, options);
		});
		// Reads the background's current visibility, flips it, then refreshes through layerAction.
		act.findViewById(R.id.background_tray_visibility).setOnClickListener(
				v -> layerAction(() -> PainterLib.setBackgroundVisible(!PainterLib.isBackgroundVisible())));
		BrushPackManager.init(act);
		setupKeyCommands(act);
		Main.handler.sendEmptyMessage(10);
	}

	/** Fills the toolbar; called again when the configuration changes. */
	public void addToolBar(final Activity act) {
		ViewGroup bar = act.findViewById(R.id.toolbar);
		// A layout without a toolbar gets no buttons, and the button fields keep their old values.
		if (bar == null) return;
		// Cleared first so that a second call, after a configuration change, replaces the buttons
		// rather than adding a second set.
		bar.removeAllViews();
		button(bar, R.string.gallery, v -> Main.handler.sendEmptyMessage(ActivityMain.SHOW_GALLERY));
		button(bar, R.string.brushes, v -> showBrushes(act, v));
		button(bar, R.string.brush_settings, v -> {
			// Only the flag is flipped here. update() compares it with the panel's real visibility
			// to open or close the panel.
			showBrushSettings = !showBrushSettings;
			update(act);
		});
		colorButton = button(bar, R.string.color, v -> showColorsMenu(act, v));
		button(bar, R.string.layers, v -> {
			View layers = act.findViewById(R.id.layers_container);
			layers.setVisibility(layers.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			// The layer rows are rebuilt each time the layers panel is shown or hidden.
			Main.handler.sendEmptyMessage(ActivityMain.CLEAN_CACHED_LAYERS);
		});
		button(bar, R.string.tools, v -> showTools(act, v));
		// Undo and redo send the same messages, 4 and 5, as their keyboard shortcuts.
		undoButton = button(bar, R.string.undo, v -> Main.handler.sendEmptyMessage(4));
		redoButton = button(bar, R.string.redo, v -> Main.handler.sendEmptyMessage(5));
		opacityControlButton = button(bar, R.string.opacity, v -> {
			// Cycles 0, 1, 2 and back: from softness (2), (2 + 1) % 3 gives opacity (0). update()
			// then relabels the button.
			opacityControl = (opacityControl + 1) % OPACITY_CONTROL_NAMES.length;
			update(act);
		});
		// Resets the camera to the crop rectangle. When the animation ends, message 2 is sent and
		// updateCameraResetIcon hides the button once the view is straight.
		cameraButton = button(bar, R.string.reset_view, v -> Camera.reset(PainterLib.getCropLeft(), PainterLib.getCropTop(),
				PainterLib.getCropRight(), PainterLib.getCropBottom(), false, animation -> {
					Main.handler.sendEmptyMessage(2);
					updateCameraResetIcon();
				}));
		button(bar, R.string.options, v -> showOptions(act, v));
		// Run last so the new buttons show the engine's undo, redo and colour state straight away.
		update(act);
	}

	/**
	 * Creates a themed text button as wide as its label and as tall as the bar, adds it to the bar
	 * and returns it so update() can change it later.
	 */
	private TextView button(ViewGroup bar, int text, View.OnClickListener listener) {
		TextView button = new TextView(bar.getContext());
		int padding = Main.res.getDimensionPixelSize(R.dimen.padding_medium);
		button.setPadding(padding, 0, padding, 0);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(ThemeManager.getTopBarIconColor());
		button.setText(Strings.get(text));
		button.setOnClickListener(listener);
		setPressAction(button);
		bar.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return button;
	}

	/** Gives the labels under view this colour. */
	private static void setTextColor(View view, int color) {
		// Walks the whole tree recursively. Labels get the colour, groups are searched child by
		// child, and other views are left alone.
		if (view instanceof TextView) ((TextView) view).setTextColor(color);
		else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) setTextColor(((ViewGroup) view).getChildAt(i), color);
	}

	/** Brings the toolbar and the brush settings panel in line with the engine. */
	@Override
	public void update(Activity act) {
		if (undoButton == null) return;
		undoButton.setEnabled(PainterLib.canUndo());
		// A disabled button is also dimmed to 40% so its state is visible.
		undoButton.setAlpha(PainterLib.canUndo() ? 1f : 0.4f);
		redoButton.setEnabled(PainterLib.canRedo());
		redoButton.setAlpha(PainterLib.canRedo() ? 1f : 0.4f);
		// OR-ing in 0xFF000000 gives full alpha whatever the top byte of getColor() holds. For
		// example, 0x00336699 becomes 0xFF336699.
		colorButton.setBackgroundColor(0xFF000000 | PainterLib.getColor());
		// The label contrasts with the colour behind it. Luminance above 0.5, as for white, gives
		// black text, and anything else gives white.
		colorButton.setTextColor(Color.luminance(0xFF000000 | PainterLib.getColor()) > 0.5f ? Color.BLACK : Color.WHITE);
		opacityControlButton.setText(Strings.get(OPACITY_CONTROL_NAMES[opacityControl]));
		updateCameraResetIcon();

		View panel = act.findViewById(R.id.brush_settings_panel);
		// The three branches compare the flag with the panel's real visibility, so calling
		// update() again changes nothing new. Opening builds the panel once, closing hides it, and
		// staying open only refreshes it when needed.
		if (showBrushSettings && panel.getVisibility() != View.VISIBLE) {
			panel.setVisibility(View.VISIBLE);
			final ImageView preview = panel.findViewById(R.id.brush_preview);
			// The first two listeners pick a new head and a new stroke texture. The third points
			// the renderer's preview output at this panel's brush_preview and sends message 2.
			BrushSettingsDialog.show(act, panel,
					v -> pickBrushImage(act, v, true), v -> pickBrushImage(act, v, false), v -> {
						PainterGraphicsRenderer.updateBrushPreview = preview;
						Main.handler.sendEmptyMessage(2);
					});
		} else if (!showBrushSettings && panel.getVisibility() == View.VISIBLE) {
			panel.setVisibility(View.GONE);
			// the brush keeps what was set: the renderer saves it with its preview
			PainterGraphicsRenderer.saveBrushPreview = true;
			Main.handler.sendEmptyMessage(2);
		} else if (showBrushSettings) {
			BrushSettingsDialog.refreshIfNeeded();
		}
	}

	/** The reset-view button shows while the canvas is turned or mirrored. */
	public void updateCameraResetIcon() {
		if (cameraButton == null) return;
		// Rotation below 0.01 counts as none, so a tiny leftover angle does not keep the button
		// showing.
		boolean straight = Math.abs(Camera.getRotation()) < 0.01f && !Camera.isFlipped();
		cameraButton.setVisibility(straight ? View.GONE : View.VISIBLE);
	}

	public void hideMenuBars(Activity act, boolean animate) {
		act.findViewById(R.id.toolbar_container).setVisibility(View.GONE);
	}

	public void showMenuBars(Activity act, boolean animate) {
		act.findViewById(R.id.toolbar_container).setVisibility(View.VISIBLE);
	}

	public void toggleMenuBars(Activity act) {
		// Decides by the container's current visibility, so it also reverses a hide made directly
		// through hideMenuBars.
		if (act.findViewById(R.id.toolbar_container).getVisibility() == View.VISIBLE) hideMenuBars(act, true);
		else showMenuBars(act, true);
	}

	/** Closes the popup or the brush settings; false when neither is open. */
	public boolean back(Activity act) {
		// The popup is closed before the panel is. Returning false tells the caller that the back
		// press was not used here.
		if (isPopupShowing()) {
			dismissPopup();
			return true;
		}
		if (showBrushSettings) {
			showBrushSettings = false;
			update(act);
			return true;
		}
		return false;
	}

	/** Shows view at (x, y) of the window; a width or height of 0 wraps the content. */
	public void popup(Activity act, View view, int x, int y, int width, int height,
					  PopupWindow.OnDismissListener onDismiss, Drawable background, boolean focusable) {
		// Only one popup at a time: the old one is closed before the new one is made.
		dismissPopup();
		// A zero or negative size becomes WRAP_CONTENT.
		popup = new PopupWindow(view, width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
				height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
		popup.setBackgroundDrawable(background);
		popup.setOnDismissListener(onDismiss);
		// Placed on the decor view with LEFT | TOP, so x and y are measured from the window's top
		// left, the same frame getLocationInWindow gives.
		popup.showAtLocation(act.getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, x, y);
	}

	public void dismissPopup() {
		if (popup != null && popup.isShowing()) popup.dismiss();
		// Cleared even when the popup had already closed itself, so isPopupShowing stays false
		// afterwards.
		popup = null;
	}

	@Override
	public boolean isPopupShowing() {
		return popup != null && popup.isShowing();
	}

	/** A menu of options below the anchor; choosing one closes it first. */
	private void menu(Activity act, View anchor, List<MenuOption> options) {
		dismissPopup();
		CustomDialog menu = new CustomDialog(act);
		menu.showDropDown(act, anchor, options);
		// The drop-down's popup is kept, so back() and dismissPopup() close menus too.
		popup = menu.getPopup();
	}

	private MenuOption option(int name, Runnable action) {
		return option(Strings.get(name), action);
	}

	private MenuOption option(String name, final Runnable action) {
		// Every menu option built here uses id 0.
		return new MenuOption(name, 0) {
			@Override
			public void onClicked() {
				// Closing before the action runs means a new menu or popup the action opens is not
				// closed by this dismiss.
				dismissPopup();
				action.run();
			}
		};
	}

	private void layerAction(Runnable action) {
		// The engine change comes first, then messages 2 and 10 are sent.
		action.run();
		Main.handler.sendEmptyMessage(2);
		Main.handler.sendEmptyMessage(10);
	}

	/** A layer action that changes how its row looks but not the list: the rows are rebuilt too. */
	private void layerRowAction(Runnable action) {
		layerAction(action);
		Main.handler.sendEmptyMessage(ActivityMain.CLEAN_CACHED_LAYERS);
	}

	/** Options of the selected layer, opened by tapping it in the layers panel. */
	public void showLayerOptions(final Activity act, View anchor) {
		// The id is read when the menu opens. Delete, visibility and clipping act on that id,
		// while the other options act on whatever layer is selected when they run.
		final int id = PainterLib.selectedLayerId();
		List<MenuOption> options = new ArrayList<>();
		options.add(option(R.string.new_layer, () -> {
			if (!atMaxLayers(act)) layerAction(() -> PainterLib.addNewLayer());
		}));
		options.add(option(R.string.duplicate, () -> {
			if (!atMaxLayers(act)) layerAction(() -> PainterLib.duplicateLayer());
		}));
		options.add(option(R.string.merge, () -> layerAction(() -> PainterLib.mergeLayer())));
		options.add(option(R.string.clear, () -> layerAction(() -> PainterLib.clearLayer())));
		options.add(option(R.string.delete, () -> promptDeleteLayer(act, id)));
		// The label is chosen at open time: Hide for a visible layer, Show for a hidden one. The
		// action flips the state it reads when tapped.
		options.add(option(PainterLib.getLayerVisibilityWithId(id) ? R.string.hide : R.string.show,
				() -> layerRowAction(() -> PainterLib.setLayerVisibilityWithId(id, !PainterLib.getLayerVisibilityWithId(id)))));
		options.add(option(R.string.clipping_mask,
				() -> layerRowAction(() -> PainterLib.setLayerClippingMaskWithId(id, !PainterLib.getLayerClippingMaskWithId(id)))));
		options.add(option(R.string.lock_transparency,
				() -> layerRowAction(() -> PainterLib.setLayerLockAlpha(!PainterLib.getLayerLockAlpha()))));
		options.add(option(R.string.opacity, () -> showLayerOpacity(act)));
		options.add(option(R.string.blend_mode, () -> {
			List<MenuOption> modes = new ArrayList<>();
			// The blend mode list replaces this menu at the same anchor. Each option sets its mode
			// on the selected layer.
			for (final int mode : BLEND_MODES) {
				modes.add(option(PainterLib.getBlendModeName(mode), () -> layerRowAction(() -> PainterLib.setLayerBlendmode(mode))));
			}
			menu(act, anchor, modes);
		}));
		menu(act, anchor, options);
	}

	/** The selected layer's opacity slider: the canvas follows it, the row once it closes. */
	private void showLayerOpacity(Activity act) {
		final CustomDialog dialog = new CustomDialog(act);
		dialog.show();
		dialog.setTitle(Strings.get(R.string.opacity));
		CustomSeekBar seek = new CustomSeekBar(act);
		seek.setMax(100);
		// The slider works in whole percent, so an opacity of 0.456 shows as 46.
		seek.setProgress(Math.round(PainterLib.getLayerOpacity() * 100));
		setSliderControl(act, seek, null, new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every change is applied at once so the canvas follows the drag. A progress of 46
				// sets 0.46.
				layerAction(() -> PainterLib.setLayerOpacity(progress / 100f));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		dialog.setView(seek);
		// OK only closes the dialog, since the value is already applied.
		dialog.setPositiveButton(Strings.get(R.string.ok), v -> {});
		// The layer rows are rebuilt once, when the dialog closes, not on every slider step.
		dialog.setOnDismissListener(d -> Main.handler.sendEmptyMessage(ActivityMain.CLEAN_CACHED_LAYERS));
	}

	/** True, and the max layers dialog is shown, when no layer can be added. */
	public boolean atMaxLayers(Activity act) {
		// When true, the dialog has been requested through the handler and the caller must not add
		// the layer.
		if (PainterLib.atMaxLayers()) {
			Main.handler.sendEmptyMessage(ActivityMain.LAUNCH_MAX_LAYERS_DIALOG);
			return true;
		}
		return false;
	}

	public void promptDeleteLayer(Activity act, final int layerId) {
		final CustomDialog dialog = new CustomDialog(act);
		dialog.show();
		dialog.setMessage(Strings.get(R.string.prompt_delete_layer));
		// Yes deletes the layer whose id was passed in, not whichever layer is selected when the
		// button is pressed.
		dialog.setPositiveButton(Strings.get(R.string.yes), v -> layerAction(() -> PainterLib.deleteLayerWithId(layerId)));
		// a row swiped away comes back
		dialog.setNegativeButton(Strings.get(R.string.no), v -> Main.handler.sendEmptyMessage(ActivityMain.CLEAN_CACHED_LAYERS));
	}

	public void promptClearSelectionMask(Activity act) {
		final CustomDialog dialog = new CustomDialog(act);
		dialog.show();
		dialog.setMessage(Strings.get(R.string.prompt_clear_selection_mask));
		// Yes clears the selection mask through layerAction. No only closes the dialog.
		dialog.setPositiveButton(Strings.get(R.string.yes), v -> layerAction(() -> PainterLib.maskingClear()));
		dialog.setNegativeButton(Strings.get(R.string.no), v -> {});
	}

	/** Save, discard (the action runs without saving) or cancel before the action. */
	public void promptSave(Activity act, final View.OnClickListener cancelAction, final View.OnClickListener action) {
		final CustomDialog dialog = new CustomDialog(act);
		dialog.show();
		dialog.setMessage(Strings.get(R.string.prompt_save));
		// Save runs action only after the project is zipped. Discard runs it at once with a null
		// view. Cancel runs cancelAction when one is given.
		dialog.setPositiveButton(Strings.get(R.string.save), v -> saveProject(action));
		dialog.setNeutralButton(Strings.get(R.string.discard), v -> action.onClick(null));
		dialog.setNegativeButton(Strings.get(R.string.cancel), v -> {
			if (cancelAction != null) cancelAction.onClick(null);
		});
	}

	/**
	 * The renderer saves the temp project (with its previews), then it is zipped into the gallery
	 * under the project's name, or a new one.
	 */
	private void saveProject(final View.OnClickListener after) {
		// The listener is set before the flag, so it is in place when the renderer finishes the
		// save and calls it.
		PainterGraphicsRenderer.saveListener = v -> {
			// An unnamed project gets a new gallery name, which then becomes its name for later
			// saves.
			String name = Main.projectName != null ? Main.projectName : ProjectGallery.getNewProjectName(false);
			ProjectZip.save(ProjectGallery.TEMP, name);
			// commit writes the preference before returning, so the name is stored before after
			// runs.
			Main.prefs.edit().putString("PREF_PROJECT_NAME", name).commit();
			Main.projectName = name;
			PainterGraphicsRenderer.projectNeedsSaving = false;
			if (after != null) after.onClick(null);
		};
		PainterGraphicsRenderer.saveProject = true;
		Main.handler.sendEmptyMessage(2);
	}

	private void export(int type) {
		// Type, name and background are all set before saveImage, the flag that starts the export.
		PainterGraphicsRenderer.saveType = type;
		PainterGraphicsRenderer.saveName = Main.projectName != null ? Main.projectName : ProjectGallery.getNewProjectName(false);
		// The background goes into the export only if it is visible now.
		PainterGraphicsRenderer.saveBackground = PainterLib.isBackgroundVisible();
		PainterGraphicsRenderer.saveImage = true;
		Main.handler.sendEmptyMessage(2);
	}

	/** The options menu: files, screens and exit. */
	private void showOptions(final Activity act, final View anchor) {
		List<MenuOption> options = new ArrayList<>();
		options.add(option(R.string.import_image, () -> ImageRetriever.showOptions(act, anchor)));
		options.add(option(R.string.save, () -> saveProject(null)));
		options.add(option(R.string.export, () -> {
			List<MenuOption> exports = new ArrayList<>();
			// Each export type becomes its own option in a second menu at the same anchor.
			for (final int[] export : EXPORTS) exports.add(option(export[0], () -> export(export[1])));
			menu(act, anchor, exports);
		}));
		// shares the saved project's full preview, written by a save first
		options.add(option(R.string.share, () -> saveProject(v -> ShareManager.launchShareOptions(act, Main.projectName, PainterLib.isPatternMode()))));
		options.add(option(R.string.playback, () -> Main.handler.sendEmptyMessage(ActivityMain.SHOW_PLAYBACK)));
		options.add(option(R.string.inktober_title, () -> {
			// the chosen prompt starts a new project, as the gallery's Blank does
			ActivityInktober.listener = v -> {
				// Runs when a prompt is chosen: pattern mode is turned off and the temp project
				// deleted before the renderer is asked to create a new project.
				PainterLib.setPatternMode(false);
				FileManager.delete(FileManager.getProjectsPath(), ProjectGallery.TEMP);
				PainterGraphicsRenderer.createProject = true;
				Main.handler.sendEmptyMessage(2);
			};
			act.startActivity(new Intent(act, ActivityInktober.class));
		}));
		options.add(option(R.string.help, () -> {
			// Set before startActivity so ActivityHelp.type already holds ALL when the screen
			// opens.
			ActivityHelp.type = ActivityHelp.ALL;
			act.startActivity(new Intent(act, ActivityHelp.class));
		}));
		options.add(option(R.string.store, () -> act.startActivity(new Intent(act, ActivityStore.class))));
		options.add(option(R.string.settings, () -> Main.handler.sendEmptyMessage(ActivityMain.LAUNCH_SETTINGS)));
		options.add(option(R.string.exit, () -> Main.handler.sendEmptyMessage(ActivityMain.EXIT)));
		menu(act, anchor, options);
	}

	/** The brush folders, each opening the brushes panel on it; and the current brush's export and share. */
	private void showBrushes(final Activity act, final View anchor) {
		List<MenuOption> options = new ArrayList<>();
		// One option per brush folder, followed by brush export and share.
		for (final BrushFolder folder : BrushPackManager.getFolders()) {
			options.add(option(folder.displayName, () -> showBrushFolder(act, anchor, folder)));
		}
		options.add(option(R.string.export_brush, () -> {
			// The activity is stored before the flag is set and message 2 sent.
			PainterGraphicsRenderer.shareActivity = act;
			PainterGraphicsRenderer.saveBrush = true;
			Main.handler.sendEmptyMessage(2);
		}));
		// the renderer saves the brush to the Extra folder and uploads it to the community
		options.add(option(R.string.share_brush, () -> render(() -> PainterGraphicsRenderer.shareBrush = true)));
		menu(act, anchor, options);
	}

	/**
	 * The folders' rows beside the open folder's brushes: a brush is dragged to reorder it or onto
	 * a folder's row to move it there, and swiped away to remove it. Tapping another folder opens
	 * it; tapping the open one offers Rename and, when it has hidden brushes, Restore.
	 */
	private void showBrushFolder(final Activity act, final View anchor, final BrushFolder open) {
		// The panel is rebuilt from scratch each time, including after a rename or restore.
		// popup() closes the previous one.
		View view = act.getLayoutInflater().inflate(R.layout.activity_brushes, null);
		ViewGroup rows = view.findViewById(R.id.brush_folders);
		for (final BrushFolder folder : BrushPackManager.getFolders()) {
			rows.addView(folder.getView(act, v -> {
				// A tap on the open folder's row brings up its options instead of reopening it.
				if (folder != open) showBrushFolder(act, anchor, folder);
				else showBrushFolderOptions(act, anchor, folder);
			}, folder == open));
		}
		// tapping the selected brush again closes the panel
		open.refreshView(view, v -> dismissPopup(), true);
		// Placed just below the anchor's bottom edge, as a square of the help_dialog size.
		int[] at = new int[2];
		anchor.getLocationInWindow(at);
		int size = Main.res.getDimensionPixelSize(R.dimen.help_dialog);
		popup(act, view, at[0], at[1] + anchor.getHeight(), size, size, null, new PanelDrawable(), true);
	}

	private void showBrushFolderOptions(final Activity act, final View anchor, final BrushFolder folder) {
		List<MenuOption> options = new ArrayList<>();
		options.add(option(R.string.rename, () -> {
			final CustomDialog dialog = new CustomDialog(act);
			dialog.show();
			View view = act.getLayoutInflater().inflate(R.layout.rename, null);
			final EditText edit = view.findViewById(R.id.edit_name);
			edit.setText(folder.displayName);
			dialog.setView(view);
			dialog.setPositiveButton(Strings.get(R.string.ok), v -> {
				// The new name is trimmed, then the panel reopens to show it.
				folder.rename(edit.getText().toString().trim());
				showBrushFolder(act, anchor, folder);
			});
			dialog.setNegativeButton(Strings.get(R.string.cancel), v -> {});
		}));
		// Restore is offered only when the folder reports brushes to restore.
		if (folder.canRestore()) {
			options.add(option(R.string.restore, () -> {
				folder.restore();
				showBrushFolder(act, anchor, folder);
			}));
		}
		menu(act, anchor, options);
	}

	/** A picked image becomes the brush's head or stroke texture (brush settings' head and texture tabs). */
	private void pickBrushImage(final Activity act, View anchor, final boolean head) {
		// Exactly one of the two flags is set, matching head.
		ImageRetriever.loadBrushHead = head;
		ImageRetriever.loadBrushTexture = !head;
		// showOptions clears ActivityMain's listeners first
		ImageRetriever.showOptions(act, anchor);
		// When called, the listener copies the file at ImageManager.imageUri's path into the brush
		// heads folder.
		ActivityMain.resourceListener = v -> {
			String path = FileManager.getBrushHeadsPath();
			FileManager.createDirectory(path, "");
			// Heads and textures share one folder, and the head or texture prefix tells their
			// copies apart.
			String name = FileManager.getNewFileName(path, head ? "head" : "texture", "");
			File file = new File(FileManager.getFilePath(path, name));
			try {
				FileManager.copyFile(new File(ImageManager.imageUri.getPath()), file);
			} catch (IOException e) {
				// After a failed copy nothing below runs, so the brush keeps its current image.
				e.printStackTrace();
				return;
			}
			if (head) PainterLib.setBrushHeadCustomName(file.getPath());
			else PainterLib.setBrushStrokeTextureCustomName(file.getPath());
			// The brush preview is saved and the open settings panel refreshed to show the new
			// image.
			PainterGraphicsRenderer.saveBrushPreview = true;
			BrushSettingsDialog.refresh();
			Main.handler.sendEmptyMessage(2);
		};
	}

	/** Names the brush made from the selection (brushHead is the image saved for its head). */
	public void showBrushCreatorDialog(final Activity act, String name, final String brushHead) {
		final CustomDialog dialog = new CustomDialog(act);
		dialog.show();
		View view = act.getLayoutInflater().inflate(R.layout.rename, null);
		((TextView) view.findViewById(R.id.name)).setText(Strings.get(R.string.brush_name));
		final EditText edit = view.findViewById(R.id.edit_name);
		// With no name given, the head file's name is offered.
		edit.setText(name != null ? name : new File(brushHead).getName());
		dialog.setView(view);
		dialog.setPositiveButton(Strings.get(R.string.ok), v -> {
			// The brush is created first, so the head is set on the new brush rather than on the
			// one in use before.
			PainterLib.createBrush(edit.getText().toString().trim());
			PainterLib.setBrushHeadCustomName(brushHead);
			PainterGraphicsRenderer.saveBrushPreview = true;
			// The panel opens at the next update(), which reads this flag.
			showBrushSettings = true;
			Main.handler.sendEmptyMessage(2);
			Main.handler.sendEmptyMessage(10);
		});
		dialog.setNegativeButton(Strings.get(R.string.cancel), v -> {});
	}

	/** The colour picker, the swatches and the palette. */
	private void showColorsMenu(final Activity act, final View anchor) {
		List<MenuOption> options = new ArrayList<>();
		options.add(option(R.string.color_picker, () -> showColorsPanel(act, anchor, PainterLib.getColor(), new ColorPickerView.OnColorChangeListener() {
			@Override
			public void colorChanged(int c) {
				// Colour channels become floats from 0 to 1: 255 gives 1.0 and 128 about 0.502.
				// The alpha of c is dropped.
				PainterLib.setColor(Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f);
				Main.handler.sendEmptyMessage(10);
			}
			@Override
			public void colorChanging(int c) {
				// Changes made during a drag are applied the same way, so the brush colour follows
				// the picker live.
				colorChanged(c);
			}
		})));
		options.add(option(R.string.add_swatch, () -> {
			// The whole swatch list is copied into an int array and handed to the engine. The same
			// colour can be added more than once.
			ColorBook.colors.add(PainterLib.getColor());
			int[] colors = new int[ColorBook.colors.size()];
			for (int i = 0; i < colors.length; i++) colors[i] = ColorBook.colors.get(i);
			PainterLib.setColorPalette(colors);
			Main.handler.sendEmptyMessage(10);
		}));
		options.add(option(R.string.palette_from_image, () -> {
			// The listener is set before the flag, so it is ready when the renderer finishes the
			// palette.
			PainterGraphicsRenderer.paletteListener = v -> Main.handler.sendEmptyMessage(10);
			PainterGraphicsRenderer.createPaletteFromImage = true;
			Main.handler.sendEmptyMessage(2);
		}));
		options.add(option(R.string.swatches, () -> {
			View swatches = act.findViewById(R.id.swatch_bar);
			// Shows or hides the swatch bar by flipping its current visibility.
			swatches.setVisibility(swatches.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}));
		menu(act, anchor, options);
	}

	/** The colour picker below the anchor, starting at color. */
	public void showColorsPanel(Activity act, View anchor, int color, ColorPickerView.OnColorChangeListener listener) {
		LayoutInflater inflater = act.getLayoutInflater();
		View view = inflater.inflate(R.layout.colors_fill, null);
		// The brush colour has no opacity here, so that row is hidden.
		view.findViewById(R.id.opacity_row).setVisibility(View.GONE);
		// The picker's close action closes this popup.
		PainterColorPickerDialog.setupView(act, inflater, view, listener, v -> dismissPopup(), color, false);
		int[] at = new int[2];
		anchor.getLocationInWindow(at);
		popup(act, view, at[0], at[1] + anchor.getHeight(), 0, 0, null, new PanelDrawable(), true);
	}

	/** The tools, and what applies to the tool or selection in use. */
	private void showTools(final Activity act, View anchor) {
		List<MenuOption> options = new ArrayList<>();
		// Each tool is set through layerAction, so switching tools refreshes the same way a layer
		// change does.
		for (final int[] tool : TOOLS) options.add(option(tool[0], () -> setTool(tool[1])));
		for (final int[] tool : PATTERN_TOOLS) {
			options.add(option(tool[0], () -> {
				// The purchase is checked when the option is tapped. Without it, the purchase
				// dialog shows instead.
				if (PurchaseManager.hasPatternTools()) setTool(tool[1]);
				else PurchaseManager.launchPatternToolsDialog(act);
			}));
		}
		options.add(option(R.string.erase, () -> layerAction(() -> PainterLib.setErase(!PainterLib.isErasing()))));
		// Apply and Cancel appear only while a tool other than paint is in use.
		if (PainterLib.getToolType() != PainterLib.TOOL_PAINT) {
			options.add(option(R.string.apply, () -> layerAction(() -> PainterLib.applyTool(false))));
			options.add(option(R.string.cancel, () -> layerAction(() -> PainterLib.cancelTool())));
		}
		// Copy, brush from selection and clear all need a selection mask, so they show only when
		// one exists.
		if (PainterLib.hasSelectionMask()) {
			options.add(option(R.string.copy_to_clipboard, () -> render(() -> PainterGraphicsRenderer.selectionClip = true)));
			options.add(option(R.string.brush_from_selection, () -> render(() -> PainterGraphicsRenderer.selectionClipBrush = true)));
			options.add(option(R.string.clear_selection, () -> promptClearSelectionMask(act)));
		}
		// Saving a pattern tile and opening the patterns screen are offered only in pattern mode.
		if (PainterLib.isPatternMode()) {
			options.add(option(R.string.save_pattern_tile, () -> render(() -> PainterGraphicsRenderer.saveTilePattern = true)));
			options.add(option(R.string.patterns, () -> act.startActivity(new Intent(act, ActivityPatterns.class))));
		}
		menu(act, anchor, options);
	}

	private void setTool(int tool) {
		layerAction(() -> PainterLib.setTool(tool));
	}

	/** Sets a flag the renderer acts on in its next frame. */
	private void render(Runnable flag) {
		// The flag is set before message 2 is sent.
		flag.run();
		Main.handler.sendEmptyMessage(2);
	}

	@Override
	public ViewGroup getHoverContainer() {
		// Needs bind to have stored the activity first.
		return activity.findViewById(R.id.main_container);
	}

	@Override
	public List<KeyCommandGroup> getDefaultKeyCommandGroups(Activity act) {
		// Three groups: edit, file and view. Each command's id is matched again in
		// getShortcutAction.
		List<KeyCommandGroup> groups = new ArrayList<>();
		KeyCommandGroup edit = new KeyCommandGroup(act, Strings.get(R.string.edit));
		edit.add(new KeyCommand(KEY_UNDO, Strings.get(R.string.undo), KeyEvent.KEYCODE_Z, true, false, false));
		// Redo uses the same key as undo and differs only in the last flag.
		edit.add(new KeyCommand(KEY_REDO, Strings.get(R.string.redo), KeyEvent.KEYCODE_Z, true, false, true));
		groups.add(edit);
		KeyCommandGroup file = new KeyCommandGroup(act, Strings.get(R.string.file));
		file.add(new KeyCommand(KEY_SAVE, Strings.get(R.string.save), KeyEvent.KEYCODE_S, true, false, false));
		file.add(new KeyCommand(KEY_EXPORT, Strings.get(R.string.export), KeyEvent.KEYCODE_E, true, false, false));
		groups.add(file);
		KeyCommandGroup view = new KeyCommandGroup(act, Strings.get(R.string.view));
		view.add(new KeyCommand(KEY_MENUS, Strings.get(R.string.toggle_menus), KeyEvent.KEYCODE_TAB, false, false, false));
		view.add(new KeyCommand(KEY_SMALLER, Strings.get(R.string.smaller_brush), KeyEvent.KEYCODE_LEFT_BRACKET, false, false, false));
		view.add(new KeyCommand(KEY_BIGGER, Strings.get(R.string.bigger_brush), KeyEvent.KEYCODE_RIGHT_BRACKET, false, false, false));
		groups.add(view);
		return groups;
	}

	@Override
	protected KeyCommand.Action getShortcutAction(Activity act, int id) {
		// An id with no case here gives null.
		switch (id) {
			case KEY_UNDO: return () -> Main.handler.sendEmptyMessage(4);
			case KEY_REDO: return () -> Main.handler.sendEmptyMessage(5);
			case KEY_SAVE: return () -> saveProject(null);
			// The export shortcut always exports PNG, without opening the export menu.
			case KEY_EXPORT: return () -> export(PainterGraphicsRenderer.EXPORT_PNG);
			case KEY_MENUS: return () -> Main.handler.sendEmptyMessage(3);
			case KEY_SMALLER: return () -> Main.handler.sendEmptyMessage(ActivityMain.DECREASE_SIZE_PRESSED);
			case KEY_BIGGER: return () -> Main.handler.sendEmptyMessage(ActivityMain.INCREASE_SIZE_PRESSED);
		}
		return null;
	}

	/** A page of a tabbed panel (the brush settings' tabs): its layout, bound once inflated. */
	public static abstract class TabFragment extends Fragment {

		/**
		 * The layout this page inflates in onCreateView.
		 */
		public abstract int getContentId();

		/**
		 * Called on each newly inflated view before onCreateView returns it.
		 */
		public abstract void bind(View view);

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflated against the container for its layout params but not attached, since the
			// fragment manager attaches the returned view.
			View view = inflater.inflate(getContentId(), container, false);
			bind(view);
			return view;
		}
	}
}
