/*
 * Searches an image feed and lets the user pick one image to import. search builds the feed url
 * from the trimmed query and runs SearchTask. SearchTask parses the feed with FeedParser and
 * downloads one thumbnail per item off the UI thread, then swaps the results into the list that
 * backs the grid adapter. A tap runs ImportTask, which copies the full image to the stored
 * FILE_PATH and closes the screen with RESULT_OK; if the copy fails, the screen stays open and
 * shows a toast.
 */
package com.dalvetec.infinitestudio.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.color.ColorUtils;
import com.dalvetec.infinitestudio.image.ImageBean;
import com.dalvetec.infinitestudio.image.search.HttpTools;
import com.dalvetec.infinitestudio.image.search.deviantart.DeviantArt;
import com.dalvetec.infinitestudio.image.search.deviantart.XmlParser2;
import com.dalvetec.infinitestudio.ui.ThemeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * The image search source of ImageRetriever: searches DeviantArt's feed for the words typed, shows
 * the results' thumbnails, and writes the one tapped to the FILE_PATH that ImageRetriever saved
 * before it started this screen, then returns RESULT_OK.
 */
public class ActivityImageSearch extends ActivityMaster {

    private EditText searchText;
    /**
     * Backs the adapter. It is changed only in onPostExecute, on the UI thread, and each change is
     * followed by notifyDataSetChanged.
     */
    private final List<ImageBean> results = new ArrayList<>();
    private ArrayAdapter<ImageBean> adapter;

    @Override
    protected String getTitleText() {
        return Strings.get(R.string.search);
    }

    @Override
    protected int getMainContent() {
        return R.layout.activity_image_search;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // builds the category tree the feed urls are made with
        new DeviantArt(getResources());

        searchText = (EditText) findViewById(R.id.search_text);
        // typed over the theme's background, as the title; the hint fainter
        searchText.setTextColor(ThemeManager.getTopBarIconColor());
        searchText.setHintTextColor(ColorUtils.getTransparentColor(ThemeManager.getTopBarIconColor(), 150));
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        // Resource id 0 is never used, because getView builds every cell itself. A recycled
        // ImageView is reused, and each cell is a 96 dp square, e.g. 192 px at density 2. A bean
        // whose thumbnail failed to download has a null bitmap and shows an empty cell.
        adapter = new ArrayAdapter<ImageBean>(this, 0, results) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                ImageView image = view instanceof ImageView ? (ImageView) view : new ImageView(getContext());
                int size = (int) (96 * getResources().getDisplayMetrics().density);
                image.setLayoutParams(new GridView.LayoutParams(size, size));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageBean bean = getItem(position);
                image.setImageBitmap(bean.thumbnail);
                image.setContentDescription(bean.title);
                return image;
            }
        };
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new ImportTask().execute(results.get(position));
            }
        });
    }

    private void search() {
        // Its result is not used; the search task is started either way.
        checkNetworkOrNotifyUser();
        new SearchTask().execute(DeviantArt.getSearchFeed(searchText.getText().toString().trim()));
    }

    /** Reads the items of DeviantArt's Media RSS feed. */
    static class FeedParser extends XmlParser2 {
        /**
         * Finished items that have an image, in feed order; getData hands back this list.
         */
        private final List<ImageBean> items = new ArrayList<>();
        /**
         * The item being read, or null outside <item>, so the channel's own title is skipped.
         */
        private ImageBean item;
        /**
         * Collects a title's text across characters calls, which may split it. It is null when the
         * parser is not inside a title.
         */
        private StringBuilder text;

        /**
         * Only the first media:thumbnail of an item is kept. A later image media:content replaces
         * the url set by an earlier one.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (qName.equals("item")) {
                item = new ImageBean();
            } else if (item != null && qName.equals("title")) {
                text = new StringBuilder();
            } else if (item != null && qName.equals("media:content") && "image".equals(attributes.getValue("medium"))) {
                item.imageUrl = attributes.getValue("url");
            } else if (item != null && qName.equals("media:thumbnail") && item.thumbnailUrl == null) {
                item.thumbnailUrl = attributes.getValue("url");
            }
        }

        /**
         * Text outside a title is dropped, since text is null there.
         */
        @Override
        public void characters(char[] ch, int start, int length) {
            if (text != null) text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (item != null && qName.equals("title") && text != null) {
                // The collected title is trimmed, and text is reset so that no further characters
                // are appended.
                item.title = text.toString().trim();
                text = null;
            } else if (qName.equals("item")) {
                // items without an image (literature, journals) are left out
                if (item.imageUrl != null) items.add(item);
                item = null;
            }
        }

        /**
         * Returns the items list itself, not a copy.
         */
        @Override
        protected List<ImageBean> getData() {
            return items;
        }
    }

    private class SearchTask extends AsyncTask<String, Void, List<ImageBean>> {
        /**
         * The thumbnail url is used when present, otherwise the full image url. A failed thumbnail
         * only leaves that bean's thumbnail null. A failed feed gives null, which onPostExecute
         * treats as no results.
         */
        @Override
        protected List<ImageBean> doInBackground(String... urls) {
            try {
                List<ImageBean> found = new FeedParser().parseFeed(urls[0], ActivityImageSearch.this);
                if (found != null) {
                    for (ImageBean bean : found) {
                        try {
                            InputStream in = HttpTools.openHttpConnection(bean.thumbnailUrl != null ? bean.thumbnailUrl : bean.imageUrl);
                            bean.thumbnail = BitmapFactory.decodeStream(in);
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return found;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Old results are always replaced, even by an empty set. An empty or failed search shows
         * the no-images toast.
         */
        @Override
        protected void onPostExecute(List<ImageBean> found) {
            results.clear();
            if (found != null) results.addAll(found);
            adapter.notifyDataSetChanged();
            if (results.isEmpty()) {
                Toast.makeText(ActivityImageSearch.this, Strings.get(R.string.alert_no_images_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class ImportTask extends AsyncTask<ImageBean, Void, Boolean> {
        /**
         * Reads FILE_PATH from the default preferences; if none is set, there is nowhere to write
         * and the import fails. Otherwise the parent folder is created and the image is streamed
         * to that file in 16 KB chunks, replacing any file already there.
         */
        @Override
        protected Boolean doInBackground(ImageBean... beans) {
            String path = PreferenceManager.getDefaultSharedPreferences(ActivityImageSearch.this).getString("FILE_PATH", null);
            if (path == null) return false;
            try {
                File file = new File(path);
                file.getParentFile().mkdirs();
                InputStream in = HttpTools.openHttpConnection(beans[0].imageUrl);
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                out.close();
                in.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // On failure the screen stays open so another result can be tried.
            if (done) {
                setResult(RESULT_OK, new Intent());
                finish();
            } else {
                Toast.makeText(ActivityImageSearch.this, Strings.get(R.string.alert_image_not_loaded), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
