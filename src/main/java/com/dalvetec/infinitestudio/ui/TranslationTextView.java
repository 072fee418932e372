/*
 * TextView that shows a translation saved in the default SharedPreferences under PREF_BASE plus
 * its original text. init records the current text as the original and applies any stored
 * translation. draw looks the key up again on every draw, so a translation saved later shows on
 * the next redraw. The nested task posts a proposed translation as form fields over HTTP.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalvetec.infinitestudio.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;

public class TranslationTextView extends TextView {

    /**
     * Key for the translation lookup; it stays fixed while the displayed text is replaced.
     */
    private CharSequence originalText = null;

    public static final String PREF_BASE = "PREF_TRANSLATION_TEXTVIEW_";

    private Context context;
    private SharedPreferences prefs;

    private CharSequence newText = null;

    public TranslationTextView(Context context) {
        super(context);
        init(context);
    }

    public TranslationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TranslationTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs after the super constructor, so text from XML attributes is already set.
     */
    private void init(final Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        originalText = getText();
        if (originalText != null) {
            // Empty text has no lookup key and is left as is.
            if (originalText.length() != 0) {
                String storedText = prefs.getString(PREF_BASE + originalText, null);
                newText = storedText;
                if (newText != null) {
                    setText(newText);
                }
            }
        }
    }

    public void setOriginalText(String text) {
        // Text is set first so init captures it as the new original.
        setText(text);
        init(context);
    }

    @Override
    public void draw(Canvas canvas) {
        // Until init has set prefs, nothing is drawn at all.
        if (prefs == null) return;
        String newText = prefs.getString(PREF_BASE + originalText, null);
        CharSequence text = getText();
        String oldText = text.toString();
        if (newText != null && oldText != null) {
            // Only a differing value is applied, so once the text matches, later draws call no
            // setText.
            if (newText.compareTo(oldText) != 0) {
                setText(newText);
                this.newText = newText;
            }
        }
        super.draw(canvas);
    }

    class SendTranslationTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Expects five strings in this order: locale, app, original, old translation, new
            // translation.
            final String language = params[0];
            final String app = params[1];
            final String ORIGINAL_TEXT = params[2];
            final String oldTranslation = params[3];
            final String newTranslation = params[4];
            // Nothing is sent when the new text equals the original or the old translation, or is
            // empty.
            if (ORIGINAL_TEXT.compareTo(newTranslation) == 0) return null;
            if (newTranslation.length() == 0) return null;
            if (oldTranslation.compareTo(newTranslation) == 0) return null;
            List<String[]> posts = new ArrayList<String[]>(5);
            posts.add(new String[]{"app", app});
            posts.add(new String[]{"locale", language});
            posts.add(new String[]{"original", ORIGINAL_TEXT});
            posts.add(new String[]{"oldTranslation", oldTranslation});
            posts.add(new String[]{"newTranslation", newTranslation});
            String url = "https://www.app-server.example/translation.php";
            // The response is not used; the task always returns null.
            HttpUtil.sendPostsToHTTP(url, posts);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
