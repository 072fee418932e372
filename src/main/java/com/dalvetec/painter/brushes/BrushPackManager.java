/*
 * Keeps a static list of brush folders that init rebuilds: the Downloaded folder first, then one
 * CustomBrushFolder for each JSON file in the custom brush folders path, in file-name order.
 * downloadedFolder is also kept on its own so that refreshDownloadedFolder can list it again.
 * BrushAdapter draws a folder's brushes as cards, and DownloadedBrushFolder fills its defaults
 * from the brush files in the download folder. The delete prompt and updatePreview work through
 * each folder's gridAdapter.
 */
package com.dalvetec.painter.brushes;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.painter.R;
import com.dalvetec.painter.brushes.brushfolders.Brush;
import com.dalvetec.painter.brushes.brushfolders.BrushFolder;
import com.dalvetec.painter.brushes.brushfolders.CustomBrushFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the brush folders: the Downloaded folder, which lists the brushes in the download folder,
 * then each custom folder saved in the custom brush folders path.
 */
public class BrushPackManager {

    private static final String JSON = ".json";

    private static List<BrushFolder> folders = new ArrayList<>();
    private static DownloadedBrushFolder downloadedFolder;

    public static void init(Activity activity) {
        // The download directory is created before it is listed, so the Downloaded folder always
        // has a directory to read.
        FileManager.createDirectory(FileManager.getDownloadBrushesPath(), "");
        // init can run again; clearing first keeps folders from being listed twice.
        folders.clear();
        downloadedFolder = new DownloadedBrushFolder(activity);
        downloadedFolder.init();
        folders.add(downloadedFolder);
        for (String file : list(FileManager.getCustomBrushFoldersPath())) {
            if (!file.endsWith(JSON)) continue;
            CustomBrushFolder folder = new CustomBrushFolder(activity);
            // A file named "Inks.json" gives a folder named "Inks". Files without .json were
            // skipped above.
            folder.name = file.substring(0, file.length() - JSON.length());
            folder.init();
            folders.add(folder);
        }
    }

    /** The file names in the directory by name; none when it does not exist yet. */
    private static String[] list(String directory) {
        String[] files = FileManager.getFiles(directory, false);
        if (files == null) return new String[0];
        // Sorting gives a steady order whatever order getFiles returns.
        Arrays.sort(files);
        return files;
    }

    public static List<BrushFolder> getFolders() {
        return folders;
    }

    public static void addFolder(BrushFolder folder) {
        // The folder is appended after the existing ones and is not saved here.
        folders.add(folder);
    }

    public static void refreshDownloadedFolder() {
        if (downloadedFolder != null) downloadedFolder.refresh();
    }

    /**
     * Asks before a brush leaves its folder; a brush of the folder's defaults is only hidden.
     * Saying no puts a swiped-away row back.
     */
    public static void showDeleteBrushPrompt(final Brush brush) {
        final BrushFolder folder = brush.folder;
        CustomDialog dialog = new CustomDialog(folder.context);
        dialog.show();
        dialog.setMessage(Strings.get(R.string.prompt_delete_item));
        dialog.setPositiveButton(Strings.get(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The folder is saved right after the deletion so that its JSON records it.
                folder.deleteBrush(brush);
                folder.save();
            }
        });
        dialog.setNegativeButton(Strings.get(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                folder.gridAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Redraws the brush cards of every folder, so only the newly selected brush shows as selected.
     */
    public static void updatePreview() {
        for (BrushFolder folder : folders) {
            if (folder.gridAdapter != null) folder.gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The rows of a folder's list: one brush card per brush, in the folder's own list, so that
     * positions are indexes into it. Hidden brushes keep their row but show nothing.
     */
    public static class BrushAdapter extends ArrayAdapter<Brush> {

        private BrushFolder folder;

        public BrushAdapter(Activity context, BrushFolder folder) {
            // The adapter is given folder.brushes itself, not a copy, so changes to that list show
            // after notifyDataSetChanged.
            super(context, 0, folder.brushes);
            this.folder = folder;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Brush brush = getItem(position);
            // A recycled view is filled again as it is; only when there is none does the brush
            // make a new card.
            View card = convertView != null ? convertView : brush.getView(folder.context);
            // The brush keeps the card it is drawn on. With recycling, that card may have shown
            // another brush before.
            brush.view = card;
            brush.refreshView(card, null);
            // Only the inner brush_card is hidden, not the row, so row positions stay aligned with
            // folder.brushes.
            card.findViewById(R.id.brush_card).setVisibility(brush.hidden ? View.GONE : View.VISIBLE);
            return card;
        }
    }

    /**
     * The brushes in the download folder are its defaults: deleting one hides it, restoring shows
     * it again, and brushes dropped in from other folders are kept in its JSON.
     */
    public static class DownloadedBrushFolder extends BrushFolder {

        public DownloadedBrushFolder(Activity context) {
            super(context);
            name = "Downloaded";
            iconId = R.drawable.folder;
        }

        /** Also lists the download folder's brushes (restore runs it again). */
        @Override
        public void init() {
            super.init();
            refresh();
        }

        @Override
        public int getId() {
            // 1 sets this folder apart from custom folders, which return 0.
            return 1;
        }

        @Override
        public void refresh() {
            // Clearing first drops brushes whose files have left the download folder. Each
            // remaining file that ends in the suffix becomes a default brush of type 0, named
            // without the suffix.
            defaultBrushes.clear();
            for (String file : list(FileManager.getDownloadBrushesPath())) {
                if (file.endsWith(BrushZip.SUFFIX)) {
                    defaultBrushes.add(new Brush(this, 0, file.substring(0, file.length() - BrushZip.SUFFIX.length())));
                }
            }
            // The base refresh runs after the defaults are filled, so it works on the new list.
            super.refresh();
        }
    }
}
