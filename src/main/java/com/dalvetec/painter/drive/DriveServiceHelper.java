/*
 * Wraps the Drive client calls used for backups: finding and creating a folder, uploading a file
 * with an optional thumbnail, listing a folder page by page, downloading one file and deleting
 * one. Each method returns a Task at once and runs its blocking request on one background thread.
 * Requests therefore run one at a time, in the order made, and a thrown exception fails that Task.
 * Responses are reduced to DriveFile objects holding only the fields named in FIELDS.
 */
package com.dalvetec.painter.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The Drive calls of backup and restore, each run off the main thread; their tasks report to
 * listeners on the main thread.
 */
public class DriveServiceHelper {

    public static final String TYPE_ZIP = "application/zip";
    private static final String TYPE_FOLDER = "application/vnd.google-apps.folder";
    /**
     * Requested on every call so responses carry only these fields, and toDriveFile reads exactly
     * these three.
     */
    private static final String FIELDS = "id, name, thumbnailLink";

    /**
     * One thread for all calls, so an upload started after a folder search waits until the search
     * has finished.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /** The first folder of that name, or a DriveFile with a null id when there is none. */
    public Task<DriveFile> searchFolder(final String name) {
        return Tasks.call(mExecutor, () -> {
            // The name is escaped before it goes inside the query's single quotes. Folders in the
            // trash are not matched.
            FileList list = mDriveService.files().list()
                    .setQ("mimeType = '" + TYPE_FOLDER + "' and name = '" + quote(name) + "' and trashed = false")
                    .setSpaces("drive")
                    .setFields("files(" + FIELDS + ")")
                    .execute();
            // Only the first match is used when several folders share the name. An empty result
            // still gives a DriveFile, with a null id, so the caller can tell the folder must be
            // created.
            return list.getFiles().isEmpty() ? new DriveFile(null, name, null) : toDriveFile(list.getFiles().get(0));
        });
    }

    /** Makes a folder, in parentId or at the top when that is null. */
    public Task<DriveFile> createFolder(final String name, final String parentId) {
        return Tasks.call(mExecutor, () -> {
            // A null parentId leaves parents unset, which places the folder at the top level.
            File metadata = new File()
                    .setName(name)
                    .setMimeType(TYPE_FOLDER)
                    .setParents(parentId == null ? null : Collections.singletonList(parentId));
            return toDriveFile(mDriveService.files().create(metadata).setFields(FIELDS).execute());
        });
    }

    /**
     * Uploads file into the folder as mimeType, in one request, with thumbnail (URL-safe Base64
     * of a JPEG) as its preview.
     */
    public Task<DriveFile> uploadFile(final java.io.File file, final String mimeType,
                                      final String folderId, final String thumbnail) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setName(file.getName())
                    .setMimeType(mimeType)
                    .setParents(Collections.singletonList(folderId));
            // Without a thumbnail the file is uploaded with no content hints at all.
            if (thumbnail != null) {
                metadata.setContentHints(new File.ContentHints().setThumbnail(
                        new File.ContentHints.Thumbnail().setImage(thumbnail).setMimeType("image/jpeg")));
            }
            Drive.Files.Create create = mDriveService.files()
                    .create(metadata, new FileContent(mimeType, file))
                    .setFields(FIELDS);
            // Direct upload sends metadata and content in one request rather than a resumable
            // session, so a failed upload leaves no session to resume.
            create.getMediaHttpUploader().setDirectUploadEnabled(true);
            return toDriveFile(create.execute());
        });
    }

    /** The files in the folder, with their thumbnail links. */
    public Task<List<DriveFile>> queryFiles(final String folderId) {
        return Tasks.call(mExecutor, () -> {
            List<DriveFile> files = new ArrayList<>();
            String pageToken = null;
            // The first request sends no page token. The loop repeats for as long as Drive returns
            // a next one.
            do {
                // nextPageToken must be listed in the fields, or the response leaves it out and
                // the loop stops after the first page.
                FileList list = mDriveService.files().list()
                        .setQ("'" + quote(folderId) + "' in parents and trashed = false")
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(" + FIELDS + ")")
                        .setPageToken(pageToken)
                        .execute();
                for (File file : list.getFiles()) {
                    files.add(toDriveFile(file));
                }
                pageToken = list.getNextPageToken();
            } while (pageToken != null);
            return files;
        });
    }

    /** Writes the content of the file fileId to output. */
    public Task<Void> downloadFile(final java.io.File output, final String fileId) {
        return Tasks.call(mExecutor, () -> {
            // try-with-resources closes the stream whether or not the download throws. An
            // exception then fails the Task.
            try (OutputStream out = new FileOutputStream(output)) {
                mDriveService.files().get(fileId).executeMediaAndDownloadTo(out);
            }
            return null;
        });
    }

    public Task<Void> deleteFolderFile(final String fileId) {
        return Tasks.call(mExecutor, () -> {
            // Drive's delete call removes the file outright rather than moving it to the trash.
            mDriveService.files().delete(fileId).execute();
            return null;
        });
    }

    private static DriveFile toDriveFile(File file) {
        return new DriveFile(file.getId(), file.getName(), file.getThumbnailLink());
    }

    /** A value inside a query's single quotes ("null" for none, which matches nothing). */
    private static String quote(String value) {
        // Backslashes are doubled before quotes are escaped. The other order would double the
        // backslash just added, so it's would become it\\'s instead of it\'s. String.valueOf turns
        // a null value into the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }
}
