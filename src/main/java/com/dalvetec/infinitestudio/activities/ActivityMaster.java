package com.dalvetec.infinitestudio.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalvetec.infinitestudio.ChromebookUtils;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.ui.PagerSlidingTabStrip;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

/**
 * Any activities meant to take an entire screen should extend this
 */
public abstract class ActivityMaster extends FragmentActivity {

    private View titleBar; //So the activity can get access to the titlebar
    private PagerSlidingTabStrip titleStrip; //So the activity can get access to the pager title strip

    protected abstract String getTitleText(); //Get the text to display in the title bar

    protected View getTitleBar(){ return titleBar; }

    protected PagerSlidingTabStrip getTitleStrip(){
        return titleStrip;
    }

    /**
     * Override this to set a main content to be inserted
     */
    protected int getMainContent(){ return 0; }

    /**
     * Override this to set an overlay content to be inserted
     */
    protected int getOverlayContent(){ return 0; }

    protected boolean hasTitleStrip(){ return false; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Strings and the theme are initialised before any view is styled or labelled below, and
        // subclasses rely on them in their own onCreate.
        Strings.init(this);
        ThemeManager.init(this);

        setContentView(R.layout.activity_master);

        // On a Chromebook, fullscreen is cleared so the app runs in a normal window.
        if(ChromebookUtils.isChromebook(this))
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Prepare the back button
        ImageView back = (ImageView) findViewById(R.id.back);
        UIManager.setPressAction(back);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        back.setColorFilter(ThemeManager.getTopBarIconColor());

        //Setup the background color
        View bg = findViewById(R.id.background);
        bg.setBackgroundColor(ThemeManager.getBackgroundColor());

        //Setup the title bar to the correct color
        titleBar = findViewById(R.id.title_cover);
        // An alpha of 200 makes the title bar partly see-through over the content scrolling under
        // it.
        titleBar.setBackgroundColor(ColorUtils.getTransparentColor(ThemeManager.getBackgroundColor(),200));
        TextView title = (TextView)findViewById(R.id.title_text);
        title.setTextColor(ThemeManager.getTopBarIconColor());
        title.setText(getTitleText());

        LayoutInflater inflater = this.getLayoutInflater();

        //Insert the main content if there is any
        ViewGroup main = (ViewGroup)findViewById(R.id.main_content);
        // A return value of 0 means there is no layout, so nothing is inflated. Otherwise the
        // layout is attached directly inside main_content.
        if(getMainContent() != 0)
            inflater.inflate(getMainContent(), main, true);

        //Insert the overlay content if there is any
        ViewGroup overlay = (ViewGroup)findViewById(R.id.overlay_content);
        // The same zero rule applies to the overlay layout.
        if(getOverlayContent() != 0)
            inflater.inflate(getOverlayContent(), overlay, true);

        //Setup the pager title
        titleStrip = (PagerSlidingTabStrip) findViewById(R.id.pager_title_strip);
        titleStrip.setBackgroundColor(ThemeManager.getTopBarColor());
        titleStrip.setIndicatorColor(ThemeManager.getTopBarIconColor());
        titleStrip.setTextColor(ThemeManager.getTopBarIconColor());

        //If the activity wants to show the pager title strip
        if(hasTitleStrip())
            titleStrip.setVisibility(View.VISIBLE);
    }

    /**
     * Let the user know if there is no internet connection
     */
    public void checkNetworkOrNotifyUser() {
        if(!isNetworkAvailable())
            Toast.makeText(getApplicationContext(), Strings.get(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null value means there is no active network. It is counted as offline, just like a
        // connection that is not yet connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Fullscreen handling is re-applied each time focus returns, for example after a dialog or
        // another app.
        if (hasFocus)
            ThemeManager.handleFullscreen(this);

    }

    // Custom transform for zooming out pages when viewpager is active
    public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.95f;
        private static final float MIN_ALPHA = 0.8f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Shrinking leaves margins on each side. For example, a 600x1000 page at scale
                // 0.95 gives horzMargin 15 and vertMargin 25, so a page on the left is shifted by
                // 15 - 12.5 = 2.5 px.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

}
