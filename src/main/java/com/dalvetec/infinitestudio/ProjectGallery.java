/*
 * Lists projects from the projects folder into a grid, backed by the projects list and the adapter
 * that reads it. A click runs Project.open, which fills the temp folder and saves the project name
 * to Main.prefs. The chain then continues through finishOpening, openMain and open, which by
 * default calls finish and removes the gallery. Subclasses override these steps, along with share,
 * backup, getProject and setupNewProjectOptions. Main.prefs must be set before show, load or save
 * run.
 */
package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetec.infinitestudio.geometry.Point;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The projects screen: lists the projects of the projects folder (zips, name + ProjectZip.suffix,
 * and plain project folders), newest first, and opens, renames, duplicates, deletes, shares or
 * backs one up. The open project is worked on in the "temp" folder; apps extend this for their
 * new-project buttons and the open animation.
 */
public class ProjectGallery {

    /**
     * Folder name of the working copy; it is never listed, and no project may take this name.
     */
    public static final String TEMP = "temp";
    /**
     * Stores the grid's first visible position between gallery sessions.
     */
    private static final String PREF_GALLERY_POSITION = "PREF_GALLERY_POSITION";

    /** Set before a startup show: the gallery then appears at once, under the splash. */
    public static boolean showSplash;

    protected Activity activity;
    protected ViewGroup container;
    protected View progress;
    /** The grid cell, its thumbnail and its project while that project opens. */
    protected View preview;
    /**
     * Thumbnail of the clicked project, captured before it opens.
     */
    protected Bitmap oldPreviewThumb;
    protected Project previewProject;

    private GridView grid;
    private View empty;
    private final List<Project> projects = new ArrayList<>();
    private final ProjectAdapter adapter = new ProjectAdapter();
    /**
     * Set by show and cleared by finish; while false, load and save do nothing.
     */
    private boolean showing;
    private boolean ctrl;
    private boolean shift;

    /**
     * Shows the gallery in layout, growing from the point checked (or from the centre).
     */
    public void show(Activity activity, Point checked, ViewGroup layout) {
        this.activity = activity;
        this.container = layout;
        // Removes anything already in the container, so calling show again never stacks two
        // galleries.
        container.removeAllViews();
        View gallery = activity.getLayoutInflater().inflate(R.layout.project_gallery, container, false);
        gallery.setTag("TAG_GALLERY");
        container.addView(gallery);
        container.setVisibility(View.VISIBLE);
        progress = gallery.findViewById(R.id.progress);
        empty = gallery.findViewById(R.id.empty_text);
        grid = (GridView) gallery.findViewById(R.id.grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the projects list, because the adapter serves that list in the
                // same order.
                Project project = projects.get(position);
                // With Ctrl or Shift held a click acts like a long press
                if (ctrl || shift) {
                    showOptions(project, view);
                    return;
                }
                // Stored before open, because open can run through openMain to finish, which
                // clears these fields.
                preview = view;
                oldPreviewThumb = project.getPreview();
                previewProject = project;
                project.open();
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showOptions(projects.get(position), view);
                return true;
            }
        });
        // Must be set before load, which returns early while the gallery is not showing.
        showing = true;
        setupNewProjectOptions();
        load();

        // The flag is consumed, so only one show skips the animation.
        if (showSplash) {
            showSplash = false;
        } else {
            if (checked != null) {
                // Without a point the default pivot, the view's centre, is used.
                gallery.setPivotX(checked.x);
                gallery.setPivotY(checked.y);
            }
            // Grows from 80% scale and full transparency to full size over 200 ms.
            gallery.setScaleX(0.8f);
            gallery.setScaleY(0.8f);
            gallery.setAlpha(0f);
            gallery.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).start();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /** Reads the project list again from the projects folder. */
    public void load() {
        if (!showing) return;
        projects.clear();
        // listFiles returns null when the folder is missing, which leaves the list empty.
        File[] files = new File(FileManager.getProjectsPath()).listFiles();
        List<String> names = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isDirectory()) {
                    if (name.equals(TEMP)) continue;
                } else if (name.endsWith(ProjectZip.suffix)) {
                    // Removes the suffix so a zip is listed by its project name.
                    name = name.substring(0, name.length() - ProjectZip.suffix.length());
                } else {
                    // Files that are neither folders nor project zips are skipped.
                    continue;
                }
                // a folder beside the zip of the same name is that project, not another one
                if (!names.contains(name)) {
                    names.add(name);
                    projects.add(getProject(name));
                }
            }
        }
        // Newest first; Project.lastModified prefers the zip's time when a zip exists.
        Collections.sort(projects, new Comparator<Project>() {
            @Override
            public int compare(Project a, Project b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        adapter.notifyDataSetChanged();
        empty.setVisibility(projects.isEmpty() ? View.VISIBLE : View.GONE);
        // Restores the position stored by save; a position beyond the list end is left to GridView
        // to handle.
        grid.setSelection(Main.prefs.getInt(PREF_GALLERY_POSITION, 0));
    }

    /** Keeps the scroll position for the next load. */
    public void save() {
        if (!showing) return;
        Main.prefs.edit().putInt(PREF_GALLERY_POSITION, grid.getFirstVisiblePosition()).commit();
    }

    public void finish() {
        // After this, load and save do nothing until the next show.
        showing = false;
        preview = null;
        oldPreviewThumb = null;
        previewProject = null;
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Back is swallowed while a project is opening; otherwise it is left to the activity. */
    public boolean back() {
        // True means the press was handled here: back is ignored while the progress view is
        // visible.
        return showing && progress != null && progress.getVisibility() == View.VISIBLE;
    }

    public void setModifierKeys(boolean ctrl, boolean shift) {
        this.ctrl = ctrl;
        this.shift = shift;
    }

    /** Binds the new-project buttons of the gallery layout; apps override it. */
    protected void setupNewProjectOptions() {
    }

    protected Project getProject(String location) {
        return new Project(location);
    }

    /** Called once the opened (or new, null) project is loaded; apps animate into it. */
    protected void openMain(Project project) {
        // Hides the progress shown by Project.open, which also makes back pass to the activity
        // again.
        if (progress != null) progress.setVisibility(View.GONE);
        open(project);
    }

    /**
     * The default just closes the gallery; subclasses override it to enter the project.
     */
    protected void open(Project project) {
        finish();
    }

    protected void share(Project project) {
    }

    protected void backup(Project project) {
    }

    protected boolean supportsGoogleDrive() {
        return false;
    }

    /** Whether the app has the community uploads. */
    public boolean hasCommunity() {
        return false;
    }

    private void showOptions(final Project project, View anchor) {
        final CustomDialog dialog = new CustomDialog(activity);
        List<MenuOption> options = new ArrayList<>();
        // Orders 0 to 4 place the entries; backup's 3 is skipped when Drive is unsupported, which
        // leaves a gap that sorting ignores.
        options.add(new MenuOption(Strings.get(R.string.rename), 0) {
            @Override
            public void onClicked() {
                dialog.dismiss();
                showRename(project);
            }
        });
        options.add(new MenuOption(Strings.get(R.string.duplicate), 1) {
            @Override
            public void onClicked() {
                dialog.dismiss();
                project.duplicate();
                // Reloads so the copy appears in its place by modification time.
                load();
            }
        });
        options.add(new MenuOption(Strings.get(R.string.share), 2) {
            @Override
            public void onClicked() {
                dialog.dismiss();
                share(project);
            }
        });
        if (supportsGoogleDrive()) {
            options.add(new MenuOption(Strings.get(R.string.backup), 3) {
                @Override
                public void onClicked() {
                    dialog.dismiss();
                    backup(project);
                }
            });
        }
        options.add(new MenuOption(Strings.get(R.string.delete), 4) {
            @Override
            public void onClicked() {
                dialog.dismiss();
                // Deletion asks for confirmation first; choosing no does nothing more.
                final CustomDialog confirm = new CustomDialog(activity);
                confirm.show();
                confirm.setMessage(Strings.get(R.string.prompt_delete_item));
                confirm.setPositiveButton(Strings.get(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        project.delete();
                        load();
                    }
                });
                confirm.setNegativeButton(Strings.get(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        });
        dialog.showDropDown(activity, anchor, options);
    }

    private void showRename(final Project project) {
        final CustomDialog dialog = new CustomDialog(activity);
        dialog.show();
        final EditText name = new EditText(activity);
        name.setSingleLine(true);
        name.setText(project.getName());
        dialog.setView(name);
        dialog.setPositiveButton(Strings.get(R.string.rename), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are removed before the name is validated.
                String newName = name.getText().toString().trim();
                String message = null;
                // Empty, "temp" and names with path characters are all rejected with the
                // invalid-characters message.
                if (newName.isEmpty() || newName.equals(TEMP) || FileManager.containsInvalidPathCharacter(newName))
                    message = String.format(Strings.get(R.string.alert_invalid_characters), newName);
                else if (!newName.equals(project.getName()) && exists(newName))
                    message = String.format(Strings.get(R.string.alert_already_exists), newName);
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    return;
                }
                project.rename(newName);
                load();
            }
        });
        dialog.setNegativeButton(Strings.get(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private static boolean exists(String name) {
        // A name is taken if either its zip or its folder exists.
        return new File(ProjectZip.getPath(name)).exists() || FileManager.directoryExists(FileManager.getProjectsPath(), name);
    }

    public static String getNewProjectName(boolean copy) {
        return getNewProjectName("Untitled", copy);
    }

    /**
     * A project name not yet in use: name itself, or (for a copy) "name copy", numbered from 2
     * when taken, e.g. "Untitled 2".
     */
    public static String getNewProjectName(String name, boolean copy) {
        String base = copy ? name + " copy" : name;
        String proposed = base;
        // "temp" is also skipped. For example, when "Untitled" exists, the loop tries "Untitled
        // 2", then "Untitled 3"; a copy of "Sketch" starts at "Sketch copy".
        for (int i = 2; exists(proposed) || proposed.equals(TEMP); i++) {
            proposed = base + " " + i;
        }
        return proposed;
    }

    /** Whether a working copy was left open (a file in temp), to be loaded again at startup. */
    public static boolean hasTemp() {
        // Empty folders inside temp do not count, because getAllFiles lists only files.
        return !FileManager.getAllFiles(FileManager.getTempProjectPath()).isEmpty();
    }

    /**
     * A project of the projects folder, by its name there (location): a zip or a folder.
     */
    public class Project {

        /**
         * The project's name, which is also its file name without suffix; rename changes it.
         */
        protected String location;
        /**
         * Cached after the first getPreview; it is not reset when the project is renamed or
         * changed.
         */
        private Bitmap thumb;

        public Project(String location) {
            this.location = location;
        }

        public String getName() {
            return location;
        }

        public boolean isZipFile() {
            return new File(ProjectZip.getPath(location)).exists();
        }

        long lastModified() {
            // Uses the zip when one exists, otherwise the folder's own modification time.
            return isZipFile() ? new File(ProjectZip.getPath(location)).lastModified() : new File(FileManager.getFilePath(FileManager.getProjectsPath(), location)).lastModified();
        }

        /** A badge for the project's kind, 0 for none. */
        protected int getTypeIcon() {
            return 0;
        }

        public Bitmap getPreview() {
            if (thumb == null) {
                // Reads the "preview" entry from the zip; without a zip or that entry, it falls
                // back to the "preview" file in the project's folder.
                byte[] data = isZipFile() ? ProjectZip.getFile(location, "preview") : null;
                if (data != null)
                    thumb = BitmapFactory.decodeByteArray(data, 0, data.length);
                else
                    thumb = BitmapFactory.decodeFile(FileManager.getFilePath(FileManager.getProjectsPath() + File.separator + location, "preview"));
            }
            return thumb;
        }

        /** Copies the project into the temp folder as the open project, then finishOpening. */
        public void open() {
            if (progress != null) progress.setVisibility(View.VISIBLE);
            String projectsPath = FileManager.getProjectsPath();
            if (isZipFile()) {
                // ProjectZip.load fills temp from the zip.
                ProjectZip.load(location, TEMP);
            } else {
                // Clears temp first so files from the previously opened project do not mix with
                // this one.
                FileManager.delete(projectsPath, TEMP);
                try {
                    FileManager.copyDirectory(new File(FileManager.getFilePath(projectsPath, location)), new File(FileManager.getFilePath(projectsPath, TEMP)));
                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure the partial copy is removed and the method returns before the
                    // project name is recorded.
                    FileManager.delete(projectsPath, TEMP);
                    if (progress != null) progress.setVisibility(View.GONE);
                    Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Saved so that Main.onCreate restores this name after a restart.
            Main.prefs.edit().putString("PREF_PROJECT_NAME", location).commit();
            Main.projectName = location;
            finishOpening();
        }

        protected void finishOpening() {
            openMain(this);
        }

        public void rename(String name) {
            String projectsPath = FileManager.getProjectsPath();
            // Renames both the zip and the folder when both exist, because load treats them as one
            // project.
            if (isZipFile())
                new File(ProjectZip.getPath(location)).renameTo(new File(ProjectZip.getPath(name)));
            if (FileManager.directoryExists(projectsPath, location))
                new File(FileManager.getFilePath(projectsPath, location)).renameTo(new File(FileManager.getFilePath(projectsPath, name)));
            // the open project keeps saving under its new name
            if (location.equals(Main.projectName)) {
                Main.projectName = name;
                Main.prefs.edit().putString("PREF_PROJECT_NAME", name).commit();
            }
            // Updated last, because the steps above still need the old name.
            location = name;
        }

        public void duplicate() {
            String projectsPath = FileManager.getProjectsPath();
            // The copy gets a free name, e.g. "Sketch copy" or "Sketch copy 2".
            String name = getNewProjectName(location, true);
            try {
                // When a zip exists, only the zip is copied, not the folder beside it.
                if (isZipFile())
                    FileManager.copyFile(new File(ProjectZip.getPath(location)), new File(ProjectZip.getPath(name)));
                else
                    FileManager.copyDirectory(new File(FileManager.getFilePath(projectsPath, location)), new File(FileManager.getFilePath(projectsPath, name)));
            } catch (IOException e) {
                // Errors are only logged; the caller reloads the list either way.
                e.printStackTrace();
            }
        }

        public void delete() {
            // Both forms are removed: the zip if present, and the folder through
            // FileManager.delete.
            new File(ProjectZip.getPath(location)).delete();
            FileManager.delete(FileManager.getProjectsPath(), location);
            // the working copy is no longer saved under a deleted project's name
            if (location.equals(Main.projectName)) {
                Main.projectName = null;
                Main.prefs.edit().putString("PREF_PROJECT_NAME", null).commit();
            }
        }
    }

    private class ProjectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return projects.size();
        }

        @Override
        public Object getItem(int position) {
            return projects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, because the list is rebuilt on every load.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled cells are rebound in full, so no field from a previous project remains.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.project_gallery_item, parent, false);
            }
            Project project = projects.get(position);
            ((ImageView) view.findViewById(R.id.preview)).setImageBitmap(project.getPreview());
            ((TextView) view.findViewById(R.id.name_text)).setText(project.getName());
            ImageView type = (ImageView) view.findViewById(R.id.text_icon);
            int icon = project.getTypeIcon();
            // Kinds without an icon (0) hide the badge instead of showing an empty image.
            type.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
            if (icon != 0) type.setImageResource(icon);
            return view;
        }
    }
}
