/*
 * Shows help pages in a swipeable pager, picking them from the static type: PAINT or ALL adds
 * seven painting pages, and an empty page is always added last. Swiping from the second-to-last
 * page onto the empty one fades the whole screen out, and selecting the empty page closes the
 * activity, so the final swipe works as a dismiss gesture. Each page is a HelpFragment subclass
 * that only chooses the layout it inflates.
 */
package com.dalvetec.painter.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvetec.infinitestudio.activities.ActivityMaster;
import com.dalvetec.infinitestudio.ui.PageIndicator;
import com.dalvetec.painter.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityHelp extends FragmentActivity {

    /**
     * The values of `type` that add the painting pages; any other value leaves only the trailing
     * empty page.
     */
    public static final int PAINT = 0;
    public static final int ALL = 4;

    /**
     * Static so callers can choose the page set before starting the activity; it is read once, in
     * onCreate.
     */
    public static int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        List<HelpFragment> fragments = new ArrayList<HelpFragment>();

        if (ActivityHelp.type == PAINT || ActivityHelp.type == ALL) {
            fragments.add(new SizeHelpFragment());
            fragments.add(new BrushesHelpFragment());
            fragments.add(new ColorsHelpFragment());
            fragments.add(new EyedropperHelpFragment());
            fragments.add(new CornersHelpFragment());
            fragments.add(new ToolsHelpFragment());
            fragments.add(new OptionsHelpFragment());
        }

        // The last page is a blank target whose selection closes the screen.
        fragments.add(new EmptyFragment());

        final View root = findViewById(R.id.root);

        MyFragmentStatePager adapter = new MyFragmentStatePager(getSupportFragmentManager(),
                this, fragments);
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        viewPager.setPageTransformer(true, new ActivityMaster.ZoomOutPageTransformer());

        PageIndicator indicator = (PageIndicator) findViewById(R.id.page_indicator);
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Reaching the blank last page finishes the activity.
                if(position == fragments.size() - 1) {
                    finish();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // arg0 is the page on the left of the scroll and arg1 the offset toward the next
                // page. Alpha is (1 - offset)^4, so an offset of 0.5 already gives 0.0625, and the
                // screen is almost invisible before finish() runs.
                if(arg0 == fragments.size() - 2) {
                    root.setAlpha((float) Math.pow(1 - arg1, 4));
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });
        // Fades the content in on entry; the fade-out is driven by the scroll above.
        root.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
    }

    /**
     * Serves the prebuilt fragment instances by position, in list order.
     */
    public static class MyFragmentStatePager extends FragmentStatePagerAdapter {

        private List<HelpFragment> fragments;

        public MyFragmentStatePager(FragmentManager fm, Activity activity, List<HelpFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public String getPageTitle(int position) {
            // Empty titles, since pages are shown without titles.
            return "";
        }

        @Override
        public float getPageWidth(int position) {
            // Each page fills the full width of the pager.
            return 1f;
        }
    }

    /**
     * Inflates getLayout() with a null parent, so the XML root's layout params are not applied.
     * The base class returns the toolbar help layout, the same one ToolbarHelpFragment uses.
     */
    public static class HelpFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
            return inflater.inflate(getLayout(), null);
        }

        public int getLayout() {
            return R.layout.help_paint_toolbar;
        }
    }

    public static class ToolbarHelpFragment extends HelpFragment {
        @Override
        public int getLayout() { return R.layout.help_paint_toolbar; }
    }

    public static class BrushesHelpFragment extends HelpFragment {
        @Override
        public int getLayout() { return R.layout.help_paint_brushes; }
    }

    public static class ColorsHelpFragment extends HelpFragment {
        @Override
        public int getLayout() { return R.layout.help_paint_colors; }
    }

    public static class EyedropperHelpFragment extends HelpFragment {
        @Override
        public int getLayout() { return R.layout.help_paint_eyedropper; }
    }

    public static class ToolsHelpFragment extends HelpFragment {
        @Override
        public int getLayout() { return R.layout.help_paint_tools; }
    }

    public static class OptionsHelpFragment extends HelpFragment {
        @Override
        public int getLayout() { return R.layout.help_paint_options; }
    }

    public static class CornersHelpFragment extends HelpFragment {
        @Override
        public int getLayout() { return R.layout.help_paint_corners; }
    }

    public static class SizeHelpFragment extends HelpFragment {
        @Override
        public int getLayout() { return R.layout.help_paint_size; }
    }

    /**
     * The blank closing page.
     */
    public static class EmptyFragment extends HelpFragment {
        @Override
        public int getLayout() { return R.layout.help_empty; }
    }
}
