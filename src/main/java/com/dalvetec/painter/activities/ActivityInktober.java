/*
 * Shows a panel of 31 numbered prompts over a closable backdrop. Tapping a prompt stores it as the
 * new project challenge through PainterLib, calls the static listener and closes the panel.
 * Tapping outside the panel closes it, and a button opens the related website in the browser. The
 * screen is made fullscreen again each time its window regains focus.
 */
package com.dalvetec.painter.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.PanelDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityInktober extends Activity {

    /**
     * Static hook that must be set before a prompt is tapped; it is called with a null view, so
     * implementations cannot rely on the argument.
     */
    public static View.OnClickListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any of the Strings.get lookups below.
        Strings.init(this);
        setContentView(R.layout.inktober);

        View root = findViewById(R.id.root);
        View panel = findViewById(R.id.panel);

        panel.setBackground(new PanelDrawable(Color.BLACK));

        //Close when clicking outside the panel
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //Don't close when clicking on top of the panel
        panel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Thirty-one prompts in order; list index i is shown with number i + 1.
        List<String> list = new ArrayList<>();
        list.add(Strings.get(R.string.inktober_1));
        list.add(Strings.get(R.string.inktober_2));
        list.add(Strings.get(R.string.inktober_3));
        list.add(Strings.get(R.string.inktober_4));
        list.add(Strings.get(R.string.inktober_5));
        list.add(Strings.get(R.string.inktober_6));
        list.add(Strings.get(R.string.inktober_7));
        list.add(Strings.get(R.string.inktober_8));
        list.add(Strings.get(R.string.inktober_9));
        list.add(Strings.get(R.string.inktober_10));
        list.add(Strings.get(R.string.inktober_11));
        list.add(Strings.get(R.string.inktober_12));
        list.add(Strings.get(R.string.inktober_13));
        list.add(Strings.get(R.string.inktober_14));
        list.add(Strings.get(R.string.inktober_15));
        list.add(Strings.get(R.string.inktober_16));
        list.add(Strings.get(R.string.inktober_17));
        list.add(Strings.get(R.string.inktober_18));
        list.add(Strings.get(R.string.inktober_19));
        list.add(Strings.get(R.string.inktober_20));
        list.add(Strings.get(R.string.inktober_21));
        list.add(Strings.get(R.string.inktober_22));
        list.add(Strings.get(R.string.inktober_23));
        list.add(Strings.get(R.string.inktober_24));
        list.add(Strings.get(R.string.inktober_25));
        list.add(Strings.get(R.string.inktober_26));
        list.add(Strings.get(R.string.inktober_27));
        list.add(Strings.get(R.string.inktober_28));
        list.add(Strings.get(R.string.inktober_29));
        list.add(Strings.get(R.string.inktober_30));
        list.add(Strings.get(R.string.inktober_31));

        InktoberPromptAdapter adapter = new InktoberPromptAdapter(this, list);
        GridView grid = (GridView) findViewById(R.id.prompt_grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The prompt text comes from the adapter's getItem for the tapped position.
                PainterLib.setNewProjectChallenge(1, (String) parent.getItemAtPosition(position));
                listener.onClick(null);
                finish();
            }
        });
        grid.setAdapter(adapter);

        findViewById(R.id.learn_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.inktober.com"));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied on every focus gain, for example after returning from the browser.
            ThemeManager.handleFullscreen(this);
        }
    }

    /**
     * Adapter over a fixed list of prompt strings; the list is never changed after creation, so
     * positions serve as stable ids.
     */
    private class InktoberPromptAdapter extends BaseAdapter {

        protected Activity activity;
        protected List<String> list;

        public InktoberPromptAdapter(Activity activity, List<String> list) {
            super();
            this.activity = activity;
            this.list = list;
        }

        public int getCount() {
            return list.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {

            // Example: position 0 shows as "1." followed by five spaces and the first prompt.
            int i = position + 1;
            String prompt = list.get(position);

            // A recycled row is reused as is; its text is rebound below on every call.
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.inktober_prompt, null);
            }

            TextView name = (TextView) view.findViewById(R.id.text);
            name.setText(i + ".     " + prompt);

            View drag_handle = view.findViewById(R.id.drag_handle);
            UIManager.setPressAction(drag_handle);
            // A focusable child inside a grid row would block the row's item click, so the handle
            // is made non-focusable.
            drag_handle.setFocusable(false);

            return view;
        }

    }
}
