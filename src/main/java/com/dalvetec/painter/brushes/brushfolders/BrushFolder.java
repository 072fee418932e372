package com.dalvetec.painter.brushes.brushfolders;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.view.DragEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ui.CircleDrawable;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.infinitestudio.ui.dslv.DragSortController;
import com.dalvetec.infinitestudio.ui.dslv.DragSortListView;
import com.dalvetec.painter.PainterLib;
import com.dalvetec.painter.R;
import com.dalvetec.painter.brushes.BrushPackManager;
import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class BrushFolder {

    private static final String DRAG_BRUSH_LABEL = "brush";
    /**
     * Shared by all folders during a drag: set by the source in onDragOut and cleared by the
     * folder that gets the drop. dragBrush holds the dragged brush on the source instance.
     */
    public static BrushFolder dragBrushFolder;
    public Brush dragBrush;

    /**
     * load only reads the brush array when version is at least 3; toJSON always writes 3. The name
     * key stores displayName, not the file name.
     */
    public static final String JSON_VERSION = "version";
    public static final String JSON_BRUSHES = "brushes";
    public static final String JSON_NAME = "name";
    public static final String JSON_SELECTED = "selected";

    public String name = "";        //name of file on file system
    public String displayName = ""; //name to be displayed (loaded from file or defaulting to name)
    public int iconId = R.drawable.brush_folder_paintbrush;

    /**
     * brushes is the shown, ordered list. load merges defaultBrushes into it, and refresh appends
     * customBrushes not found among the defaults.
     */
    public List<Brush> brushes = new ArrayList<Brush>();
    public List<Brush> defaultBrushes = new ArrayList<Brush>(); // list of brushes from base brush set
    protected List<Brush> customBrushes = new ArrayList<Brush>(); // list of brushes from custom brush set
    /**
     * Index into brushes; it can go out of range after removals, and getSelectedBrush clamps it.
     */
    public int selected = 0;
    public int quickSelected = -1;
    public boolean hidden = false;
    public Activity context;
    public View view;
    public DragSortListView grid;
    public BrushPackManager.BrushAdapter gridAdapter;

    public BrushFolder(Activity context) {
        this.context = context;
    }

    /**
     * displayName falls back to name, then takes the saved name from the file if there is one.
     * restore calls this again after clearing everything.
     */
    public void init(){
        gridAdapter = new BrushPackManager.BrushAdapter(context, this);
        displayName = name;
        loadDisplayName();
    }

    /**
     * Binds the brush list; dragging is only enabled while the drawer is open.
     */
    public void refreshView(View rootView, View.OnClickListener onClickListener, boolean drawerOpen){
        view = rootView;
        grid = (DragSortListView) view.findViewById(R.id.grid);
        grid.setAdapter(gridAdapter);
        DragSortController controller = buildController(grid);
        grid.setFloatViewManager(controller);
        grid.setOnTouchListener(controller);
        grid.setDragEnabled(drawerOpen);
        grid.setRemoveListener(onRemove);

        controller.setClickListener(new DragSortController.ClickListener() {
            @Override
            public void onClick(int position) {
                // Tapping the selected brush again runs select with the outer listener. Tapping
                // another brush only moves the selection, and select then refreshes the adapter
                // instead.
                if(position == -1) return;
                if(selected == position) {
                    select(getSelectedBrush(), onClickListener);
                }
                else {
                    selected = position;
                    select(getSelectedBrush(), null);
                }
            }
        });
        grid.setDropListener(onDrop);
        // Posted so the scroll happens after the list has laid out its rows.
        grid.post(new Runnable() {
            @Override
            public void run() {
                grid.setSelection(selected);
            }
        });
    }
    /**
     * The selected brush is remembered before the move and found again afterwards, so the
     * selection follows it. With [A,B,C,D], C selected and a move from 0 to 3, the result is
     * [B,C,D,A] and selected becomes 1.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            Brush selectedBrush = getSelectedBrush();
            Brush brush = gridAdapter.getItem(from);
            gridAdapter.remove(brush);
            gridAdapter.insert(brush, to);
            selected = brushes.indexOf(selectedBrush);
            save();
        }
    };

    /**
     * Swiping a row does not delete the brush here; it only asks for confirmation.
     */
    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    Brush brush = brushes.get(which);
                    BrushPackManager.showDeleteBrushPrompt(brush);
                }
            };

    /**
     * A drag starts only from the drag handle and after a long press; sorting and swipe removal
     * are both on.
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag_handle);

        controller.setSortEnabled(true);
        // a row swiped sideways asks to remove its brush (onRemove)
        controller.setRemoveEnabled(true);
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
        controller.setDragListener(new DragSortController.DragListener() {

            @Override
            public void onDragStart(int from) {

            }

            @Override
            public void onDragEnd() {

            }

            // Dragging a row out of the list becomes a system drag. The source folder and brush
            // are stored where a drop target can find them, and the clip label is what targets
            // check before accepting.
            @Override
            public void onDragOut(int from) {
                dragBrush = brushes.get(from);
                dragBrushFolder = BrushFolder.this;
                View view = getViewByPosition(from, dslv);
                ClipData data = ClipData.newPlainText(DRAG_BRUSH_LABEL, null);
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(data, shadowBuilder, BrushFolder.this, 0);
            }

            // Uses the visible child for the position, otherwise builds one from the adapter
            private View getViewByPosition(int position, ListView listView) {
                // Rows on screen are reused: with first visible 4 and 6 children, positions 4 to 9
                // come from getChildAt.
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                int lastVisiblePosition = firstVisiblePosition + listView.getChildCount() - 1;
                if(position >= firstVisiblePosition && position <= lastVisiblePosition) {
                    return listView.getChildAt(position - firstVisiblePosition);
                }
                return listView.getAdapter().getView(position, null, listView);
            }
        });
        return controller;
    }

    public List<Brush> getBrushes() {
        return brushes;
    }

    /**
     * An id of 0 makes the folder custom, shown with a text icon.
     */
    public abstract int getId();

    public void add(Brush brush) {
        addBrush(brush);
    }

    public boolean isAutoGenerated(){
        return false;
    }

    /**
     * Custom brushes equal to a default are skipped; the others go through addBrush, which unhides
     * any already in the list instead of adding them again.
     */
    public void refresh(){
        brushes.clear();
        load();
        for(Brush brush : customBrushes){
            if(!defaultBrushes.contains(brush)){
                addBrush(brush);
            }
        }
        if(gridAdapter != null) gridAdapter.notifyDataSetChanged();
    }

    /**
     * editorOpen is passed on as the selected flag of the styling refreshView.
     */
    public View getView(Activity context, View.OnClickListener onClickListener, boolean editorOpen){
        view = context.getLayoutInflater().inflate(R.layout.brush_folder_item, null);
        refreshView(context, view, editorOpen);
        view.setOnClickListener(onClickListener);
        return view;
    }

    /**
     * A layout without the folder icon is left as it is.
     */
    public void refreshView(Context context, View brushFolder, boolean selected){
        ImageView brushFolderIcon = (ImageView) brushFolder.findViewById(R.id.brush_folder_icon);
        if(brushFolderIcon == null) return;

        TextView customIcon = (TextView)brushFolder.findViewById(R.id.brush_folder_custom_icon);
        if(isCustom()) {
            // Custom folders show up to the first two characters of displayName: "Inks" shows "In"
            // and "A" shows "A".
            customIcon.setText(displayName.substring(0, displayName.length() < 2 ? displayName.length() : 2));
            customIcon.setVisibility(View.VISIBLE);
            brushFolderIcon.setVisibility(View.GONE);
        }
        else{
            Glide.with(context).load(iconId).into(brushFolderIcon);
            customIcon.setVisibility(View.GONE);
            brushFolderIcon.setVisibility(View.VISIBLE);
        }

        TextView brushFolderText = (TextView) brushFolder.findViewById(R.id.brush_folder_text);
        brushFolderText.setText(displayName);

        UIManager.setPressAction(brushFolder);
        View items = brushFolder.findViewById(R.id.folder_items);

        int backgroundColor = ThemeManager.getForegroundColor();
        int foregroundColor = ThemeManager.getIconColor();
        // A drag end resets the highlight before the label check, so any drag restores it.
        // Returning false for drags without a description or with another label means this view
        // does not take part in that drag.
        brushFolder.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                if(dragEvent.getAction() == DragEvent.ACTION_DRAG_ENDED){
                    if(isAutoGenerated()) view.setAlpha(1f);
                    else if(selected) {
                        items.setBackgroundColor(backgroundColor);
                    }
                    else{
                        items.setBackgroundColor(backgroundColor);
                    }
                }
                String type;
                ClipDescription description = dragEvent.getClipDescription();
                if(description == null) {
                    return false;
                }
                type = description.getLabel().toString();
                if(type == null || type.compareTo(DRAG_BRUSH_LABEL) != 0) {
                    return false;
                }

                View itemsView = view.findViewById(R.id.folder_items);
                switch(dragEvent.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        if(!isAutoGenerated()){
                            itemsView.setBackgroundColor(ThemeManager.getInactiveColor());
                        }
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        if(!isAutoGenerated()){
                            itemsView.setBackgroundColor(backgroundColor);
                        }
                        break;
                    case DragEvent.ACTION_DROP:
                        if(!isAutoGenerated()){
                            // The static is cleared before the move so the same drag cannot be
                            // applied twice.
                            BrushFolder dragBrushFolder = BrushFolder.dragBrushFolder;
                            BrushFolder.dragBrushFolder = null;
                            // The brush is added to this folder and saved before it is deleted
                            // from the source folder; deleteBrush only hides a default brush, so
                            // defaults stay in their source folder. A drop on its own folder leaves it.
                            if(dragBrushFolder != null && dragBrushFolder != BrushFolder.this) {
                                Brush dragged = dragBrushFolder.dragBrush;
                                // The list is reloaded first so the insert works on saved state.
                                // The selection is then kept on the same brush after the new brush
                                // goes to the top. addBrush stores a copy bound to this folder, or
                                // unhides an equal brush already here.
                                refresh();
                                Brush selectedBrush = getSelectedBrush();
                                addBrush(0, dragged);
                                if(selectedBrush != null) BrushFolder.this.selected = brushes.indexOf(selectedBrush);
                                save();
                                refresh();
                                // The source then removes the brush, or only hides it if it is one
                                // of its defaults, and saves.
                                dragBrushFolder.deleteBrush(dragged);
                                dragBrushFolder.save();
                                dragBrushFolder.refresh();
                            }
                        }
                        break;
                    case DragEvent.ACTION_DRAG_STARTED:
                        if(isAutoGenerated()) view.setAlpha(0.2f);
                        break;
                    default: break;
                }
                return true;
            }
        });

        // Selected folders get a filled circle behind the icon in the icon color, with the icon
        // and letters drawn in the foreground color.
        if(selected){
            brushFolderIcon.setBackground(new CircleDrawable(foregroundColor));
            customIcon.setBackground(new CircleDrawable(foregroundColor));
            items.setBackgroundColor(backgroundColor);
            brushFolderIcon.setColorFilter(backgroundColor);
            customIcon.setTextColor(backgroundColor);
            brushFolderText.setTextColor(foregroundColor);
        }
        else{
            brushFolderIcon.setBackground(null);
            customIcon.setBackground(null);
            items.setBackgroundColor(backgroundColor);
            brushFolderIcon.setColorFilter(foregroundColor);
            customIcon.setTextColor(foregroundColor);
            brushFolderText.setTextColor(foregroundColor);
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_VERSION, 3);
        json.put(JSON_BRUSHES, getBrushesJSON());
        json.put(JSON_SELECTED, selected);
        json.put(JSON_NAME, displayName);
        return json;
    }

    /**
     * Writes the brushes in list order, hidden ones included, so order and hidden flags survive a
     * reload.
     */
    private JSONArray getBrushesJSON() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for(Brush brush : brushes)
            jsonArray.put(brush.getJSON());
        return jsonArray;
    }

    /**
     * Only the display name is taken from the file. A missing file leaves displayName as it is;
     * other read or parse errors are printed and ignored.
     */
    public void loadDisplayName(){
        try {
            FileInputStream selectedFis = FileManager.getFile(getFolderLocation(), getName() + ".json");
            if(selectedFis != null) {
                BufferedReader selectedReader = new BufferedReader(new InputStreamReader(selectedFis));
                StringBuilder result = new StringBuilder();
                String line, text = "";
                while ((line = selectedReader.readLine()) != null)
                    result.append(line);
                selectedReader.close();
                text = result.toString();
                JSONObject json = (JSONObject) new JSONTokener(text).nextValue();
                if (json.has(JSON_NAME)) displayName = json.getString(JSON_NAME);
            }
        } catch (FileNotFoundException e1) {

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saved brushes keep their saved order and hidden flags. Default brushes missing from the file
     * are appended after them. With file [B2, B1] and defaults [B1, B3], the result is [B2, B1,
     * B3].
     */
    public void load() {
        //try to load brushes from file
        brushes.clear();
        try {
            FileInputStream selectedFis = FileManager.getFile(getFolderLocation(), getName() + ".json");
            if(selectedFis != null) {
                BufferedReader selectedReader = new BufferedReader(new InputStreamReader(selectedFis));
                StringBuilder result = new StringBuilder();
                String line, text = "";
                while ((line = selectedReader.readLine()) != null)
                    result.append(line);
                selectedReader.close();
                text = result.toString();
                JSONObject json = (JSONObject) new JSONTokener(text).nextValue();
                if (json.has(JSON_VERSION)) {
                    int version = json.getInt(JSON_VERSION);
                    if (version >= 3) {
                        JSONArray jsonBrushes = json.getJSONArray(JSON_BRUSHES);
                        for (int i = 0; i < jsonBrushes.length(); i++) {
                            JSONObject brushJSON = jsonBrushes.getJSONObject(i);
                            Brush brush = new Brush(this, brushJSON);
                            // Each loaded brush goes through addBrush, so duplicates in the file
                            // collapse into one entry.
                            addBrush(brush);
                        }
                        // Read without a range check; getSelectedBrush clamps it when it is used.
                        selected = json.getInt(JSON_SELECTED);
                    }
                }
                if (json.has(JSON_NAME)) displayName = json.getString(JSON_NAME);
            }
            //Add new default brushes but keep customized changes
            List<Brush> newBrushes = new ArrayList<Brush>();
            List<Brush> added = new ArrayList<Brush>();
            added.addAll(defaultBrushes);
            for(Brush brush : brushes){
                for(Brush defaultBrush : defaultBrushes){
                    if(brush.compareTo(defaultBrush) == 0){
                        added.remove(defaultBrush);
                        break;
                    }
                }
                newBrushes.add(brush);
            }
            newBrushes.addAll(added);
            brushes.clear();
            brushes.addAll(newBrushes);
        } catch (FileNotFoundException e1) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //show default brushes
        for(Brush brush : defaultBrushes){
            if(!brushes.contains(brush)) {
                brushes.add(brush);
            }
        }
    }

    /**
     * Overwrites the whole file; on failure the error is printed and the in-memory state stays
     * unchanged.
     */
    public void save(){
        try {
            JSONObject json = this.toJSON();
            FileOutputStream fos = FileManager.getFileOutputStream(getFolderLocation(), getName() + ".json");
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(json.toString());
            osw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected String getName(){
        return name;
    }

    public boolean isCustom(){
        return getId() == 0;
    }

    /**
     * Clamps selected and stores the result, so a list of 3 with selected 7 gives 2, and -1 gives
     * 0. An empty list returns null and leaves selected unchanged.
     */
    public Brush getSelectedBrush(){
        if(brushes.isEmpty()) return null;
        if(selected > brushes.size() - 1) {
            selected = brushes.size() - 1;
        }
        if(selected < 0) selected = 0;
        return brushes.get(selected);
    }

    public void delete(){
        FileManager.delete(getFolderLocation(), getName() + ".json");
    }

    public String getTitle() {
        return displayName;
    }

    /**
     * Default brushes are only flagged hidden, so restore can bring them back. Others are removed,
     * and a removal above the selection shifts it: selected 4 with index 1 removed gives 3.
     * gridAdapter is used without a null check.
     */
    public void deleteBrush(Brush brush) {
        if(defaultBrushes.contains(brush)) brush.hidden = true;
        else {
            // The selection stays on its brush when a brush above it goes.
            int index = brushes.indexOf(brush);
            if(index > -1 && index < selected) selected--;
            brushes.remove(brush);
        }
        gridAdapter.notifyDataSetChanged();
    }

    public boolean has(Brush brush) {
        return brushes.contains(brush);
    }

    public boolean hasDefaultBrush(Brush brush) {
        return defaultBrushes.contains(brush);
    }

    /**
     * Matching uses equals, so the flag is set on the list's own instance, not on the argument.
     */
    public void hide(Brush brush) {
        int index = brushes.indexOf(brush);
        if(index > -1) brushes.get(index).hidden = true;
    }

    public void unhide(Brush brush) {
        int index = brushes.indexOf(brush);
        if(index > -1) brushes.get(index).hidden = false;
    }

    /**
     * Matches on name alone, ignoring id, and picks the first match. Saving only happens when the
     * index actually changes; neither PainterLib nor the view is updated.
     */
    public void set(Brush other) {
        for(int i = 0; i < brushes.size(); i++){
            if(brushes.get(i).getName() == null) continue;
            if(other.getName() == null) return;
            if(brushes.get(i).getName().compareTo(other.getName()) == 0){
                int temp = selected;
                selected = i;
                if(temp != i) save();
                return;
            }
        }
    }

    public String getFolderLocation(){
        return FileManager.getDefaultBrushFoldersPath();
    }

    public void addBrush(Brush brush) {
        addBrush(brushes.size(), brush);
    }

    /**
     * A new brush is stored as a copy bound to this folder. An equal brush already on the list is
     * unhidden instead, and the index is then ignored.
     */
    public void addBrush(int index, Brush brush){
        if(!has(brush)) {
            brushes.add(index, brush.copy(this));
            if(gridAdapter != null) gridAdapter.notifyDataSetChanged();
        }
        else{
            //undelete
            int i = brushes.indexOf(brush);
            if(i > -1) {
                brushes.get(i).hidden = false;
                if(gridAdapter != null) gridAdapter.notifyDataSetChanged();
            }
        }
    }

    public void rename(String value) {
        displayName = value;
        save();
    }

    /**
     * Matching uses compareTo, so an equal copy from elsewhere selects this folder's entry. grid
     * is read without a null check, so refreshView must have run first.
     */
    public void select(Brush brush, View.OnClickListener onClick) {
        int count = 0;
        int i = -1;
        for(Brush other : brushes){
            if(other.compareTo(brush) == 0){
                i = count;
                break;
            }
            count++;
        }
        if(i == -1) return; //nothing was found
        selected = i;
        // The click sound only plays when the row is on screen.
        View v = grid.getChildAt(i - grid.getFirstVisiblePosition());
        if(v != null) v.playSoundEffect(SoundEffectConstants.CLICK);
        Brush selectedBrush = getSelectedBrush();
        // Passes the chosen brush to PainterLib, saves the selection and posts messages 2 and 10
        // to the main handler.
        PainterLib.setBrushType(selectedBrush.getId(), selectedBrush.getName());
        save();
        Main.handler.sendEmptyMessage(2);
        Main.handler.sendEmptyMessage(10);

        // Either hands off to the caller's listener with a null view or redraws the list itself.
        if(onClick != null) onClick.onClick(null);
        else gridAdapter.notifyDataSetChanged();

        BrushPackManager.updatePreview();
    }

    /**
     * Deleting the file means the next load starts from the defaults alone, with nothing hidden.
     */
    public void restore() {
        if(!canRestore()) return;
        FileManager.delete(getFolderLocation(), getName() + ".json");
        brushes.clear();
        defaultBrushes.clear();
        customBrushes.clear();
        init();
    }

    /**
     * Only true when at least one brush on the list is hidden.
     */
    public boolean canRestore() {
        if(isAutoGenerated()) return false;
        for(Brush brush : brushes){
            if(brush.hidden) return true;
        }
        return false;
    }

    /**
     * Only brushes that report themselves selected get their display name and color flag
     * recomputed.
     */
    public void refreshSelectedDisplayName() {
        for(Brush brush : brushes){
            if(brush.isSelected()) brush.refreshDisplayName();
        }
    }

    /**
     * Every brush gets id 0, which makes it custom; display names are not refreshed and nothing is
     * saved.
     */
    public void convertAllBrushesToCustomBrushes() {
        for(Brush brush : brushes){
            brush.setId(0);
        }
    }
}
