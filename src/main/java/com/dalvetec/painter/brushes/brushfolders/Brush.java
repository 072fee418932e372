/*
 * Represents one brush entry inside a brush folder: its id, name, hidden flag and the display name
 * and color flag derived from them. It reads and writes its own JSON object, which the folder's
 * save file holds as an array. It binds an inflated brush card with a preview image, name text and
 * selection colors. Whether it is selected is decided by the static quickSelectBrush or by the
 * brush state held in PainterLib. Ordering and equality go by id and then name, so the folder's
 * contains and indexOf calls match brushes on those two values alone.
 */
package com.dalvetec.painter.brushes.brushfolders;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Brush implements Comparable<Brush>{

    /**
     * JSON keys shared by the JSON constructor and getJSON; changing one breaks reading files
     * saved with the old key.
     */
    public static final String JSON_ID = "id";
    public static final String JSON_NAME = "name";
    public static final String JSON_HIDDEN = "hidden";

    private int id;
    private String name;
    /**
     * displayName and colorBrush are derived from id and name by refreshDisplayName; setId and
     * setName do not recompute them.
     */
    private String displayName;
    public View view;
    public boolean hidden = false;
    public boolean colorBrush = false;
    public BrushFolder folder;

    /*
     * The quick select brush will always be highest priority.
     */
    public static Brush quickSelectBrush;

    public Brush(BrushFolder folder, int id, String name) {
        this.folder = folder;
        this.id = id;
        this.name = name;
        refreshDisplayName();
    }

    /**
     * id and name must be present, or getInt and getString throw JSONException; hidden is optional
     * and stays false when absent.
     */
    public Brush(BrushFolder folder, JSONObject json) throws JSONException {
        this.folder = folder;
        this.id = json.getInt(JSON_ID);
        this.name = json.getString(JSON_NAME);
        refreshDisplayName();

        if(json.has(JSON_HIDDEN)) this.hidden = json.getBoolean(JSON_HIDDEN);
    }

    /**
     * Each call inflates a fresh card and keeps only the latest in view; the card is blank until
     * refreshView binds it.
     */
    public View getView(Activity context){
        view = context.getLayoutInflater().inflate(R.layout.brush_card, null);
        return view;
    }

    /**
     * The preview comes from file "preview_" + name in the custom brushes path when a custom JSON
     * exists for the name or the brush is custom. A missing or empty file falls back to the
     * drawable named by the preview name without ".png", which is also used for all other brushes.
     */
    public void refreshView(View brushCard, View.OnClickListener onClick){
        Activity context = folder.context;
        boolean selected = isSelected();
        ImageView brushPreview = (ImageView) brushCard.findViewById(R.id.brush_preview);
        if(brushPreview == null) return;
        if(FileManager.fileExists(FileManager.getCustomBrushesPath(), name + ".json") || isCustom()){
            String path = FileManager.getFilePath(FileManager.getCustomBrushesPath(), "preview_" + name);
            File file = new File(path);
            if(!file.exists() || file.length() <= 0){
                int resourceID = Main.res.getIdentifier(PainterLib.getBrushPreviewName(id, name).replace(".png", ""), "drawable", "painter.funny.canvas.pigment");
                Glide.with(context).load(resourceID)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA))
                        .into(brushPreview);
            }
            else {
                // Using lastModified as the Glide signature makes an edited preview file load
                // again instead of showing the cached image.
                Glide.with(context).load(file)
                        .apply(RequestOptions.signatureOf(new ObjectKey(file.lastModified())))
                        .into(brushPreview);
            }
        }
        else {
            int resourceID = Main.res.getIdentifier(PainterLib.getBrushPreviewName(id, name).replace(".png", ""), "drawable", "painter.funny.canvas.pigment");
            Glide.with(context).load(resourceID)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA))
                    .into(brushPreview);
        }

        View brushItem = brushCard.findViewById(R.id.brush_card);
        TextView brushName = (TextView)brushCard.findViewById(R.id.brush_name);
        brushName.setText(displayName);

        UIManager.setPressAction(brushCard.findViewById(R.id.drag_handle));

        // When selected, the card background takes the icon color and the name takes the
        // foreground color. When unselected, these two colors swap. Color brushes never get a
        // tint, so their preview keeps its own colors.
        int backgroundColor = ThemeManager.getForegroundColor();
        int foregroundColor = ThemeManager.getForegroundColor();
        if (selected) {
            foregroundColor = ThemeManager.getIconColor();
            if(colorBrush) brushPreview.setColorFilter(null);
            else brushPreview.setColorFilter(ThemeManager.getForegroundColor());
        } else {
            backgroundColor = ThemeManager.getIconColor();
            if(colorBrush) brushPreview.setColorFilter(null);
            else brushPreview.setColorFilter(ThemeManager.getIconColor());
        }

        brushItem.setBackgroundColor(foregroundColor);
        brushName.setTextColor(backgroundColor);
        // The tag lets click handlers get the brush back from the card view.
        brushItem.setTag(this);
    }

    /**
     * A set quickSelectBrush overrides everything, by identity. Ids -1, 9999 and 0 match on name
     * against the custom brush name. Any other id matches PainterLib's brush type, for example id
     * 5 when getBrushType() returns 5.
     */
    public boolean isSelected(){
        if(quickSelectBrush != null) return quickSelectBrush == this;
        if(id == -1 || id == 9999 || id == 0){
            return PainterLib.getBrushCustomName().compareTo(name) == 0;
        }
        return PainterLib.getBrushType() == id;
    }

    public JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_NAME, name);
        json.put(JSON_ID, id);
        json.put(JSON_HIDDEN, hidden);
        return json;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName(){
        return displayName;
    }

    public boolean isCustom(){
        return id == 0 || id == 9999;
    }

    public int getId(){
        return id;
    }

    /**
     * The copy is bound to the given folder and gets its display name and color flag recomputed by
     * the constructor; only hidden is carried over, not the view.
     */
    public Brush copy(BrushFolder brushFolder) {
        Brush brush = new Brush(brushFolder, id, name);
        brush.hidden = this.hidden;
        return brush;
    }

    /**
     * Sorts by id first, then by name: (3, "b") against (5, "a") gives -2, and (4, "a") against
     * (4, "b") gives a negative name comparison.
     */
    @Override
    public int compareTo(Brush brush) {
        if(getId() != brush.getId()) return getId() - brush.getId();
        if(name == null && brush.getName() == null) return 0;
        return name.compareTo(brush.getName());
    }

    /**
     * Equality ignores folder and hidden, so a copy in another folder equals the original.
     */
    @Override
    public boolean equals(Object object) {
        if(object == null) return false;
        if(!Brush.class.isAssignableFrom(object.getClass())) return false;
        return compareTo((Brush)object) == 0;
    }

    void refreshDisplayName(){
        this.displayName = PainterLib.getBrushDisplayName(id, name);
        this.colorBrush = PainterLib.isColorBrush(id, name);
    }

    /**
     * Used by convertAllBrushesToCustomBrushes with 0, which makes isCustom true; the display name
     * is not refreshed here.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

}
