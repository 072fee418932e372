/*
 * Shows the files of one Drive folder as a grid of thumbnails with names. Tapping a file hands it
 * to a caller-supplied callback and closes the screen, and long-pressing asks before deleting the
 * file. Callers set the static helper, folder and listener before starting the activity. refresh()
 * then queries the folder and refills the list shared with the adapter. A layout listener fits the
 * column count to the grid width, and the adapter puts one row of empty spacer cells above the
 * files, each as tall as the title bar.
 */
package com.dalvetec.painter.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityMaster;
import com.dalvetec.painter.R;
import com.dalvetec.painter.drive.DriveFile;
import com.dalvetec.painter.drive.DriveServiceHelper;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityDrive extends ActivityMaster {

    /**
     * Static so launching code can supply them before the activity exists; refresh() dereferences
     * both, so they must be non-null by the time onCreate runs.
     */
    public static DriveServiceHelper mDriveServiceHelper;
    public static DriveFile driveProjectsFolder;
    /**
     * Static copy of the title bar, captured in onCreate; the adapter reads its height for the
     * spacer row.
     */
    private static View topBar;

    /**
     * Receives the tapped file together with this activity; the activity finishes right after the
     * call returns.
     */
    public interface OnDriveFileSelectedListener {
        void open(Activity activity, DriveFile file);
    }
    /**
     * When null, taps on files do nothing and the screen stays open.
     */
    public static OnDriveFileSelectedListener listener;

    /**
     * Placeholder only; onCreate replaces it with an adapter backed by `list`.
     */
    private GridAdapter gridAdapter = new GridAdapter(this, new ArrayList());

    /**
     * Results of the latest query, shared by reference with gridAdapter, so refilling it and
     * notifying is enough to redraw the grid.
     */
    private List<Object> list = new ArrayList<Object>();

    private GridView grid;
    /**
     * Last column count applied to the adapter; 0 until the first usable layout pass, and used to
     * skip recomputing an unchanged count.
     */
    private int columns;

    private int mImageThumbSize;


    @Override
    protected int getMainContent() {
        return R.layout.activity_export;
    }

    @Override
    protected String getTitleText() {
        return Strings.get(R.string.drive);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        topBar = getTitleBar();

        grid = (GridView) findViewById(R.id.grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // getItem returns null for the spacer row, so taps there are ignored.
                DriveFile file = (DriveFile) gridAdapter.getItem(position);
                if (file == null) return;
                if (listener == null) return;
                listener.open(ActivityDrive.this, file);
                finish();
            }
        });

        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                DriveFile file = (DriveFile) gridAdapter.getItem(position);
                // Returning false on a spacer leaves the long-press unconsumed.
                if (file == null) return false;
                CustomDialog dialog = new CustomDialog(ActivityDrive.this);
                dialog.show();
                dialog.setMessage(Strings.get(R.string.prompt_delete_item));
                dialog.setPositiveButton(Strings.get(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The delete is asynchronous, and only a successful delete reloads the
                        // grid; on failure the list is left as it was.
                        mDriveServiceHelper.deleteFolderFile(file.getId())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void v) {
                                        refresh();
                                    }
                                });
                    }
                });
                dialog.setNegativeButton(Strings.get(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                // Consuming the long-press keeps the ordinary item click from also firing and
                // opening the file.
                return true;
            }
        });

        // Runs on every layout pass. Example: width 1080, thumb 300, spacing 10 gives 1080 / 310 =
        // 3 columns (integer division, so the floor changes nothing), and each item is 1080 / 3 -
        // 10 = 350 pixels tall.
        grid.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final int requestedHorizontalSpacing = grid.getRequestedHorizontalSpacing();

                        // Figure check to see how many columns we should have
                        int columns =
                                (int) Math.floor(grid.getWidth() / (mImageThumbSize + requestedHorizontalSpacing));
                        // A zero count, as when the grid is still unmeasured, is skipped; it would
                        // leave the adapter empty and divide by zero below.
                        if (columns > 0 && columns != ActivityDrive.this.columns) {
                            ActivityDrive.this.columns = columns;
                            // Figure out proper item height and width
                            int itemHeight = (grid.getWidth() / columns - requestedHorizontalSpacing);
                            // The column count is set first, so the notify that setItemHeight
                            // sends already sees the new spacer count.
                            gridAdapter.setNumColumns(columns);
                            gridAdapter.setItemHeight(itemHeight);
                        }
                    }
                });

        FileManager.clearCache();
        // Rebuilt over `list` so the updates made in refresh() reach the grid.
        gridAdapter = new GridAdapter(this, list);
        grid.setAdapter(gridAdapter);

        refresh();
    }

    private void refresh(){
        // Asynchronous; on failure the list and the empty-text state stay as they were.
        mDriveServiceHelper.queryFiles(driveProjectsFolder.getId())
                .addOnSuccessListener(new OnSuccessListener<List<DriveFile>>() {
                    @Override
                    public void onSuccess(List<DriveFile> driveFiles) {
                        // The list is replaced outright, so files deleted remotely disappear and
                        // repeated refreshes add no duplicates.
                        list.clear();
                        for(DriveFile file : driveFiles) {
                            list.add(file);
                        }
                        gridAdapter.notifyDataSetChanged();
                        TextView textView = (TextView) findViewById(R.id.empty_text);
                        textView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Positions below mNumColumns are spacer cells, and position p at or above it maps to list
     * index p - mNumColumns. Example: 3 columns and 5 files give a count of 8, and position 4
     * shows file 1.
     */
    private class GridAdapter extends BaseAdapter {
        private Context mContext;
        private AbsListView.LayoutParams mImageViewLayoutParams;
        private int mItemHeight = 0;
        private int mNumColumns = 0;
        private List<Object> list;

        public GridAdapter(Context context, List<Object> list) {
            super();
            mContext = context;
            this.list = list;
            mImageViewLayoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        /**
         * Reports nothing until a column count is known, so no cell is drawn before the first
         * usable layout pass.
         */
        public int getCount() {
            // Size + number of columns for top empty row
            return getNumColumns() == 0 ? 0 : list.size() + mNumColumns;
        }

        @Override
        public int getViewTypeCount() {
            // Two types of views, the normal item view and the top row of empty views
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the spacer and type 0 the thumbnail, so recycling never hands one kind of
            // view to the other kind of slot.
            return (position < mNumColumns) ? 1 : 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public Object getItem(int position) {
            return position < mNumColumns ?
                    null : list.get(position - mNumColumns);
        }

        public long getItemId(int position) {
            return position < mNumColumns ? 0 : position - mNumColumns;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // First check if this is the top row
            if (position < mNumColumns) {
                if (convertView == null) {
                    convertView = new View(mContext);
                }
                // Set empty view with height of the title bar
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, topBar.getHeight()));
                return convertView;
            }

            // Now handle the main thumbnail items
            View iv;
            if (convertView == null) { // if it's not recycled, instantiate and initialize
                // Inflating with a null parent drops the XML root's layout params, so the shared
                // params object is applied explicitly.
                iv = getLayoutInflater().inflate(R.layout.export_item, null);
                iv.setLayoutParams(mImageViewLayoutParams);
            } else { // Otherwise re-use the converted view
                iv = convertView;
            }

            if (mNumColumns == 0) return iv;

            // Check the height matches our calculated column width
            if (iv.getLayoutParams().height != mItemHeight) {
                iv.setLayoutParams(mImageViewLayoutParams);
            }

            DriveFile file = (DriveFile) list.get(position - mNumColumns);

            ImageView iv_preview = (ImageView) iv.findViewById(R.id.preview);

            // Glide loads the thumbnail asynchronously, tied to this activity's lifecycle, and
            // replaces any earlier request on the same recycled ImageView.
            Glide.with(ActivityDrive.this)
                    .load(file.getThumbnailLink())
                    .into(iv_preview);

            TextView name = (TextView) iv.findViewById(R.id.small_name);
            name.setText(file.getName());

            return iv;
        }

        /**
         * Ignores a repeated height; otherwise it builds a fresh params object, which the height
         * check in getView picks up, and rebinds every visible view.
         */
        public void setItemHeight(int height) {
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams =
                    new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            notifyDataSetChanged();
        }

        /**
         * Does not notify the grid itself; onCreate calls it just before setItemHeight, which
         * notifies when the height changes.
         */
        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
    }

}
