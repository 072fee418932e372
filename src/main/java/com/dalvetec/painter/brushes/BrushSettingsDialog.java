/*
 * Drives the tabbed brush-settings panel through static state, so only one panel is served at a
 * time. show() stores three listeners, builds the five tab fragments (stroke, head, texture, paint
 * and special) into a pager adapter, and keeps the dialog view. It must run before refresh,
 * updateTab or refreshIfNeeded, which all read that view. refresh() re-themes the view, binds the
 * pager and the tab buttons, and records the current brush type and custom name. refreshIfNeeded
 * compares the brush against that record and rebuilds only on a change.
 */
package com.dalvetec.painter.brushes;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.CircleDrawable;
import com.dalvetec.infinitestudio.ui.PagerSlidingTabStrip;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;
import com.dalvetec.painter.brushes.settings.BrushSettings;
import com.dalvetec.painter.brushes.settings.HeadSettings;
import com.dalvetec.painter.brushes.settings.PaintSettings;
import com.dalvetec.painter.brushes.settings.SpecialSettings;
import com.dalvetec.painter.brushes.settings.StrokeSettings;
import com.dalvetec.painter.brushes.settings.TextureSettings;
import com.dalvetec.painter.ui.SimpleUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BrushSettingsDialog {

	private static ViewGroup container;
	/**
	 * The same list object is cleared and refilled on each show(), and the pager adapter holds a
	 * reference to it.
	 */
	private static List<BrushSettingsFragment> fragments = new ArrayList<>();
	private static TabPagerAdapter settingsPagerAdapter;
	/**
	 * The listeners are static so that the static fragment classes can reach them when they build
	 * their settings.
	 */
	private static View.OnClickListener updateListener;
	private static View.OnClickListener updateHeadListener;
	private static View.OnClickListener updateTextureListener;
	/**
	 * Snapshot of the brush at the last refresh; null and -1 are reset by show() and are
	 * overwritten when refresh() runs.
	 */
	private static String prevBrushName = null;
	private static int prevBrushType = -1;
	private static View view;
	private static List<BrushSettings> settings = new ArrayList<>();

	public static void show(Activity context, View dialog, View.OnClickListener updateHeadListener, View.OnClickListener updateTextureListener, View.OnClickListener updateListener){

		prevBrushName = null;
		prevBrushType = -1;
		BrushSettingsDialog.updateListener = updateListener;
		BrushSettingsDialog.updateHeadListener = updateHeadListener;
		BrushSettingsDialog.updateTextureListener = updateTextureListener;

		// New fragment instances are created each time; this order fixes tab indices 0 to 4, which
		// the buttons and updateTab depend on.
		fragments.clear();
		fragments.add(new StrokeBrushSettingsFragment());
		fragments.add(new HeadBrushSettingsFragment());
		fragments.add(new TextureBrushSettingsFragment());
		fragments.add(new PaintBrushSettingsFragment());
		fragments.add(new SpecialBrushSettingsFragment());

		// The context must be a FragmentActivity, or this cast throws ClassCastException.
		settingsPagerAdapter = new TabPagerAdapter(((FragmentActivity)context).getSupportFragmentManager(), fragments);

		view = dialog;

		refresh();
	}

	public static void refresh(){

		view.setBackgroundColor(ThemeManager.getForegroundColor());

		// Runs the update listener first, so the preview reflects the current brush.
		updatePreview();

		int brushType = PainterLib.getBrushType();
		String brushCustomName = PainterLib.getBrushCustomName();

		prevBrushType = brushType;
		prevBrushName = brushCustomName;

		final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);

		// Setting the adapter resets the pager, so the current page is read first and then
		// restored.
		int position = viewPager.getCurrentItem();
		if (position >= 0) {
			viewPager.setAdapter(settingsPagerAdapter);
			viewPager.setCurrentItem(position);
		}

		// The tab highlight is updated only when scrolling settles to idle, not in onPageSelected.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {}

			public void onPageScrollStateChanged( int state ) {
				if ( state == ViewPager.SCROLL_STATE_IDLE )
					updateTab(viewPager.getCurrentItem());
			}

		});

		ViewGroup.LayoutParams params = viewPager.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		viewPager.setLayoutParams(params);

		// Each tab button jumps to a fixed page index matching the fragment order built in show().
		View stroke = view.findViewById(R.id.stroke_button);
		UIManager.setPressAction(stroke);
		stroke.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewPager.setCurrentItem(0, true);
			}
		});

		View head = view.findViewById(R.id.head_button);
		UIManager.setPressAction(head);
		head.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewPager.setCurrentItem(1, true);
			}
		});

		View texture = view.findViewById(R.id.texture_button);
		UIManager.setPressAction(texture);
		texture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewPager.setCurrentItem(2, true);
			}
		});

		View paint = view.findViewById(R.id.paint_button);
		UIManager.setPressAction(paint);
		paint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewPager.setCurrentItem(3, true);
			}
		});

		View special = view.findViewById(R.id.special_button);
		UIManager.setPressAction(special);
		special.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewPager.setCurrentItem(4, true);
			}
		});

		// Marks tab 0 as selected; the highlight next changes when the pager settles after a
		// scroll.
		updateTab(0);
	}

	/**
	 * Resets all five icons to the plain icon colour with no background, then inverts the selected
	 * one to a foreground-coloured icon on an icon-coloured circle; an index outside 0 to 4 leaves
	 * every tab unselected.
	 */
	public static void updateTab(int index){
		ImageView stroke = (ImageView) view.findViewById(R.id.stroke_image);
		ImageView head = (ImageView) view.findViewById(R.id.head_image);
		ImageView texture = (ImageView) view.findViewById(R.id.texture_image);
		ImageView paint = (ImageView) view.findViewById(R.id.paint_image);
		ImageView special = (ImageView) view.findViewById(R.id.special_image);

		stroke.setColorFilter(ThemeManager.getIconColor());
		head.setColorFilter(ThemeManager.getIconColor());
		texture.setColorFilter(ThemeManager.getIconColor());
		paint.setColorFilter(ThemeManager.getIconColor());
		special.setColorFilter(ThemeManager.getIconColor());

		stroke.setBackground(null);
		head.setBackground(null);
		texture.setBackground(null);
		paint.setBackground(null);
		special.setBackground(null);

		switch(index){
			case 0: stroke.setColorFilter(ThemeManager.getForegroundColor());
				stroke.setBackground(new CircleDrawable(ThemeManager.getIconColor())); break;
			case 1: head.setColorFilter(ThemeManager.getForegroundColor());
				head.setBackground(new CircleDrawable(ThemeManager.getIconColor())); break;
			case 2: texture.setColorFilter(ThemeManager.getForegroundColor());
				texture.setBackground(new CircleDrawable(ThemeManager.getIconColor())); break;
			case 3: paint.setColorFilter(ThemeManager.getForegroundColor());
				paint.setBackground(new CircleDrawable(ThemeManager.getIconColor())); break;
			case 4: special.setColorFilter(ThemeManager.getForegroundColor());
				special.setBackground(new CircleDrawable(ThemeManager.getIconColor())); break;
		}
	}

	public static void refreshIfNeeded(){
		int brushType = PainterLib.getBrushType();
		String brushCustomName = PainterLib.getBrushCustomName();
		// Objects.equals treats two null names as equal, so brushes without a custom name do not
		// trigger a rebuild on every call.
		if(prevBrushType != brushType || !Objects.equals(prevBrushName, brushCustomName)){
			refresh();
		}
	}

	public static void updatePreview(){
		// The listener is called with a null view, so it must not use its argument; before any
		// show() this does nothing.
		if(updateListener != null) updateListener.onClick(null);
	}

	/**
	 * Serves fragments by index from the shared list, and supplies titles and icon resource ids to
	 * the tab strip.
	 */
	private static class TabPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

		public List<BrushSettingsFragment> fragments;

		public TabPagerAdapter(FragmentManager fm, List<BrushSettingsFragment> brushSettingsFragments) {
			super(fm);
			fragments = brushSettingsFragments;
		}

		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		public int getCount() {
			return fragments.size();
		}

		public String getPageTitle(int position) {
			return fragments.get(position).getTitle();
		}

		@Override
		public int getPageIconResId(int i) {
			return fragments.get(i).getIcon();
		}
	}

	public static class StrokeBrushSettingsFragment extends BrushSettingsFragment {

		public String getTitle(){
			return Strings.get(R.string.stroke);
		}

		public BrushSettings getBrushSettings(){
			return new StrokeSettings();
		}

		public int getContentId(){
			return R.layout.settings_brush_stroke;
		}

		@Override
		public int getIcon(){
			return R.drawable.brush_settings_stroke;
		}
	}

	/**
	 * Each bind call creates a new BrushSettings object from the subclass and binds it to the
	 * activity and the given view; subclasses supply the title, the settings, the content layout
	 * and the tab icon.
	 */
	public static abstract class BrushSettingsFragment extends SimpleUI.TabFragment{
		public void bind(View view){
			getBrushSettings().bindSettings(getActivity(), view);
		}
		public abstract String getTitle();
		public abstract BrushSettings getBrushSettings();
		public abstract int getContentId();
		public abstract int getIcon();
	}

	public static class HeadBrushSettingsFragment extends BrushSettingsFragment {
		public String getTitle(){
			return Strings.get(R.string.head);
		}

		public BrushSettings getBrushSettings(){
			// Reads the static head listener at call time, so it uses whatever the latest show()
			// stored.
			return new HeadSettings(updateHeadListener);
		}

		public int getContentId(){
			return R.layout.settings_brush_head;
		}

		@Override
		public int getIcon(){
			return R.drawable.brush_settings_head;
		}
	}

	public static class TextureBrushSettingsFragment extends BrushSettingsFragment {
		public String getTitle(){
			return Strings.get(R.string.texture);
		}

		public BrushSettings getBrushSettings(){
			// Reads the static texture listener at call time, so it uses whatever the latest
			// show() stored.
			return new TextureSettings(updateTextureListener);
		}

		public int getContentId(){
			return R.layout.settings_brush_texture;
		}

		@Override
		public int getIcon(){
			return R.drawable.brush_settings_texture;
		}
	}

	public static class PaintBrushSettingsFragment extends BrushSettingsFragment {
		public String getTitle(){
			return Strings.get(R.string.paint);
		}

		public BrushSettings getBrushSettings(){
			return new PaintSettings();
		}

		public int getContentId(){
			return R.layout.settings_brush_paint;
		}

		@Override
		public int getIcon(){
			return R.drawable.color;
		}
	}

	public static class SpecialBrushSettingsFragment extends BrushSettingsFragment {
		public String getTitle(){
			return Strings.get(R.string.special);
		}

		public BrushSettings getBrushSettings(){
			return new SpecialSettings();
		}

		public int getContentId(){
			return R.layout.settings_brush_special;
		}

		@Override
		public int getIcon(){
			return R.drawable.brush_settings_special;
		}
	}
}
