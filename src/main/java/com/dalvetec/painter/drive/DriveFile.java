/*
 * Holds the id, name and thumbnail link of one Drive entry, as DriveServiceHelper builds it from
 * Drive responses. All three are fixed at construction, and the id and link may be null.
 */
package com.dalvetec.painter.drive;

/**
 * One file (or folder) on Drive as the backups screen lists it. A file found by no search has a
 * null id.
 */
public class DriveFile {

    private final String id;
    private final String name;
    private final String thumbnailLink;

    public DriveFile(String id, String name, String thumbnailLink) {
        this.id = id;
        this.name = name;
        this.thumbnailLink = thumbnailLink;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }
}
