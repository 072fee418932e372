/*
 * Shows the files in the export folder as a grid of thumbnails with file names. onCreate wires a
 * tap to share through the static listener, a long press to a delete prompt, and a layout listener
 * that sets the column count and cell height. refresh reloads the shared list from disk and
 * notifies the adapter. The adapter puts a row of blank cells, as tall as the title bar, before
 * the items. Each item shows a fixed icon chosen by its extension or loads a thumbnail on a
 * background task, first cancelling any task still tagged on a recycled ImageView.
 */
package com.dalvetec.infinitestudio.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Export screen showing list of exports
 */
public class ActivityExport extends ActivityMaster {

    /**
     * Replaced in onCreate by an adapter bound to list; the listeners read this field only when
     * they fire, so they use the replacement.
     */
    private GridAdapter gridAdapter = new GridAdapter(this, new ArrayList<Object>());
    /**
     * The adapter holds this same object, so refresh clears and refills it in place rather than
     * assigning a new list.
     */
    private List<Object> list = new ArrayList<Object>();
    private GridView grid;
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    /**
     * Last column count applied; it starts at 0, so the first layout with room for at least one
     * column is always applied.
     */
    private int columns;
    /**
     * Set from outside this class; while it is null, tapping an item does nothing.
     */
    public static OnExportSelectedListener listener;
    /**
     * Static so GridAdapter can read its height when it sizes the blank top-row cells.
     */
    private static View topBar;

    @Override
    protected String getTitleText() {
        return Strings.get(R.string.export);
    }

    @Override
    protected int getMainContent() {
        return R.layout.activity_export;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        // Must be set before the adapter builds any view, because getView reads the title bar's
        // height for the top row.
        topBar = getTitleBar();

        grid = (GridView) findViewById(R.id.grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // getItem returns null for the blank top-row positions, so taps on them are
                // ignored.
                ExportItem item = (ExportItem) gridAdapter.getItem(position);
                if(item == null)
                    return;

                if(listener != null)
                    listener.shareExport(ActivityExport.this, item.getLocation());
            }
        });

        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {
                // A long press on a blank top-row cell returns false, leaving the event
                // unconsumed.
                final ExportItem file = (ExportItem) gridAdapter.getItem(position);
                if(file == null)
                    return false;

                CustomDialog dialog = new CustomDialog(ActivityExport.this);
                dialog.show();
                dialog.setMessage(Strings.get(R.string.prompt_delete_item));
                dialog.setPositiveButton(Strings.get(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletes by bare file name under the export folder, then refresh reloads
                        // from disk so the grid drops the item.
                        FileManager.delete(FileManager.getExportPath(), file.getFileName());
                        refresh();
                    }
                });
                dialog.setNegativeButton(Strings.get(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Nothing
                    }
                });
                return true;
            }
        });

        //Determine how many columns to use
        grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int spacing = grid.getRequestedHorizontalSpacing();
                // Example: width 1080, thumb 200, spacing 16 gives 1080 / 216 = 5 columns; the
                // division is already integer, so floor changes nothing.
                final int numColumns = (int) Math.floor(grid.getWidth() / (mImageThumbSize + spacing));
                // Skips a zero count, as when the grid is not yet measured or narrower than one
                // cell, and skips an unchanged count so repeated layout passes do not reset the
                // adapter.
                if (numColumns > 0 && numColumns != columns) {
                    columns = numColumns;
                    // Continuing the example, 1080 / 5 - 16 = 200, which becomes the cell height.
                    final int columnWidth = (grid.getWidth() / numColumns) - spacing;
                    // setNumColumns does not notify; setItemHeight notifies only when the height
                    // changes.
                    gridAdapter.setNumColumns(numColumns);
                    gridAdapter.setItemHeight(columnWidth);
                }
            }
        });

        FileManager.clearCache();

        //Setup the grid
        gridAdapter = new GridAdapter(this, list);
        grid.setAdapter(gridAdapter);

        refresh();
    }

    /**
     * Reload the list from disk
     */
    private void refresh(){
        // The list is emptied before refilling, so a deleted file does not remain.
        list.clear();

        ArrayList<ExportItem> items = getExportItems();

        for(ExportItem item : items){
            list.add(item);
        }
        gridAdapter.notifyDataSetChanged();

        TextView empty = (TextView) findViewById(R.id.empty_text);
        // The empty-state text is shown only when no files were found.
        empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Get list of export items, excluding folders
     */
    private ArrayList<ExportItem> getExportItems(){
        String[] filenames = FileManager.getFilesSorted(FileManager.getExportPath(), false);
        ArrayList<ExportItem> items = new ArrayList<>();
        for(String filename : filenames){
            File file = new File(FileManager.getFilePath(FileManager.getExportPath(), filename));
            // Only the bare file name is stored; getLocation rebuilds the full path when needed.
            if(!file.isDirectory()) 	//Exclude the folders
                items.add(new ExportItem(filename));
        }
        return items;
    }

    /**
     * AsyncTask workaround for ImageView on a ListView/GridView
     */
    private class GetThumbTask extends AsyncTask<Void, Void, Bitmap> {

        ImageView imageView;
        String filename;
        ContentResolver contentResolver;

        public GetThumbTask(ImageView imageView, String filename, ContentResolver contentResolver) {
            this.imageView = imageView;
            this.filename = filename;
            this.contentResolver = contentResolver;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // Any failure in the lookup is logged and yields null, which onPostExecute sets,
                // leaving the ImageView without a bitmap.
                return getThumbnail(contentResolver, filename);
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

        // Once complete, set the bitmap unless the task was cancelled.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // bindBitmap cancels the task tagged on a recycled ImageView; this guard keeps a stale
            // result from replacing the new item's image.
            if (isCancelled()) {
                // do nothing
                return;
            }
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Return a thumbnail for a filename
     * @param cr - ContentResolver
     * @param filepath - location
     */
    public static Bitmap getThumbnail(ContentResolver cr, String filepath) throws Exception {

        // Looks up the media-store row whose DATA column equals the given path, fetching only its
        // _ID.
        Cursor ca = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + "=?", new String[] {filepath}, null);
        Bitmap bitmap = null;
        // With no matching row the method returns null; the cursor is closed on both paths before
        // returning.
        if (ca != null && ca.moveToFirst()) {
            int id = ca.getInt(ca.getColumnIndex(MediaStore.MediaColumns._ID));
            ca.close();
            // Asks the media store for the MINI_KIND thumbnail of the matched image id.
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } else{
            if (ca != null)
                ca.close();
            return null;
        }

        return bitmap;
    }

    /**
     * Thumbnail loader for project data
     */
    private class GetProjectThumbTask extends AsyncTask<Void, Void, Bitmap> {

        ImageView imageView;
        String filename;

        public GetProjectThumbTask(ImageView imageView, String filename) {
            this.imageView = imageView;
            this.filename = filename;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Reads the entry named "preview" from the project archive at the given path.
            byte[] data = ProjectZip.searchZipForFile(filename, "preview");
            try {
                // Any exception while decoding, including one raised by a null array, is logged
                // and gives null.
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        // Once complete, set the bitmap unless the task was cancelled.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                // do nothing
                return;
            }
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Adapter to display thumbnails and titles in a grid view
     */
    private class GridAdapter extends BaseAdapter {

        private Context mContext;
        private List<Object> list;
        /**
         * Both values stay 0 until the layout listener in onCreate supplies them.
         */
        private int mItemHeight = 0;
        private int mNumColumns = 0;
        private AbsListView.LayoutParams mImageViewLayoutParams;

        public GridAdapter(Context context, List<Object> list) {
            super();
            mContext = context;
            this.list = list;
            mImageViewLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            // If columns have yet to be determined, return no items
            if (getNumColumns() == 0) {
                return 0;
            }

            // Example: 7 files and 3 columns give 10 positions, where 0 to 2 are blank cells and 3
            // to 9 are files.
            return list.size() + mNumColumns;
        }

        @Override
        public Object getItem(int position) {
            // With 3 columns, position 4 maps to list index 1; positions below the column count
            // return null.
            return position < mNumColumns ?
                    null : list.get(position - mNumColumns);
        }

        @Override
        public long getItemId(int position) {
            // The id equals the list index; every blank top-row cell shares id 0.
            return position < mNumColumns ? 0 : position - mNumColumns;
        }

        @Override
        public int getViewTypeCount() {
            // Two types of views, the normal ImageView and the top row of empty views
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Separate view types keep the grid from handing a recycled blank cell to a file item,
            // or a file cell to a blank position.
            return (position < mNumColumns) ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // First check if this is the top row
            if (position < mNumColumns) {
                if (convertView == null) {
                    // A bare View is enough for a blank cell, since only its height matters.
                    convertView = new View(mContext);
                }
                // Set empty view with height of TopBar
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topBar.getHeight()));
                return convertView;
            }

            // Now handle the main ImageView thumbnails
            ExportItem item;
            if (convertView == null) { // if it's not recycled, instantiate and initialize
                LayoutInflater inflater = getLayoutInflater();
                // Inflated with no parent, so the layout params are set explicitly on the next
                // line.
                convertView = inflater.inflate(R.layout.export_item, null);

                convertView.setLayoutParams(mImageViewLayoutParams);
            }

            // Prevent error case where columns haven't been calculated
            if (mNumColumns == 0) {
                return convertView;
            }

            // Check the height matches our calculated column width
            if (convertView.getLayoutParams().height != mItemHeight) {
                // A recycled cell created before a height change gets the current params, which
                // carry the new height.
                convertView.setLayoutParams(mImageViewLayoutParams);
            }

            // Get the item
            item = (ExportItem) list.get(position - mNumColumns);

            // Sets a fixed icon or starts a background load, depending on the item's extension.
            item.bindBitmap((ImageView) convertView.findViewById(R.id.preview));

            TextView text = (TextView)convertView.findViewById(R.id.small_name);
            text.setText(item.getFileName());

            return convertView;
        }

        public void setItemHeight(int height) {
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            // A new params object is built so that getView can detect older cells by comparing
            // their height with mItemHeight.
            mImageViewLayoutParams =
                    new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);

            // Redraws all cells so existing ones take the new height.
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            // Does not notify; the layout listener calls setItemHeight right after this.
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
    }

    /**
     * Export list item
     */
    private class ExportItem implements Comparable<ExportItem>{
        String type = "";
        String location;

        public ExportItem(String location){
            this.location = location;
            // Splits at the first dot only, so "photo.final.png" yields type "final.png" and
            // matches none of the fixed extensions; a name with no dot keeps type "".
            String[] split = location.split("\\.",2);

            if(split.length > 1)
                type = split[1];
        }

        public String getFileName(){
            return location;
        }

        public String getLocation(){
            // Full path under the export folder, which is what is shared and what the thumbnail
            // loaders receive.
            return FileManager.getFilePath(FileManager.getExportPath(), location);
        }

        public void bindBitmap(ImageView imageview){
            // The tag holds the task started by an earlier bind of this ImageView, since
            // executeOnExecutor returns the task itself.
            Object obj = imageview.getTag();
            if(obj != null){
                if(obj instanceof GetThumbTask){
                    GetThumbTask thumbTask = (GetThumbTask) obj;
                    thumbTask.cancel(true);
                } else if(obj instanceof GetProjectThumbTask){
                    GetProjectThumbTask thumbTask = (GetProjectThumbTask) obj;
                    thumbTask.cancel(true);
                }
            }

            // The branches are tested in order and the first match wins.
            if(type.compareTo("psd") == 0){
                imageview.setImageResource(R.drawable.export_psd);
            } else if(type.compareTo("zip") == 0){
                imageview.setImageResource(R.drawable.export_zip);
            } else if(type.compareTo("prbr") == 0){
                imageview.setImageResource(R.drawable.export_prbr);
            } else if(type.compareTo("pntr") == 0){
                imageview.setImageResource(R.drawable.export_pntr);
            } else if(type.compareTo("mp4") == 0){
                imageview.setImageResource(R.drawable.export_mp4);
            } else if(type.compareTo("svg") == 0){
                imageview.setImageResource(R.drawable.export_svg);
            } else if(type.compareTo("pntr") == 0 || type.compareTo("dsgn") == 0){
                GetProjectThumbTask task = new GetProjectThumbTask(imageview, getLocation());
                // The task runs on the shared thread pool so several thumbnails can load at once;
                // it is stored in the tag for cancellation on the next bind.
                imageview.setTag(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            } else{
                GetThumbTask task = new GetThumbTask(imageview, getLocation(), getContentResolver());
                // Any other extension tries a media-store thumbnail looked up by the file's full
                // path.
                imageview.setTag(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
            }
        }

        @Override
        public int compareTo(ExportItem exportItem) {
            File f1 = new File(getLocation());
            File f2 = new File(exportItem.getLocation());
            // Newer files sort first: if this file changed at 1000 and the other at 2000, the
            // result is 1000, so this returns 1 and this item sorts after. The long difference is
            // reduced to its sign rather than cast to int, where a large value could be cut off.
            long result = f2.lastModified() - f1.lastModified();
            if(result < 0)
                return -1;
            else if(result > 0)
                return 1;

            // On equal modification times, names are compared in reverse order.
            return exportItem.location.compareTo(this.location);
        }
    }

    public interface OnExportSelectedListener {
        /**
         * Receives this activity and the absolute path of the tapped export.
         */
        void shareExport(Activity activity, String path);
    }

}
