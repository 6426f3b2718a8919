/*
 * Maps one fetched file to a table row through OrmLite, which rebuilds rows with the no-argument
 * constructor and the setters, while the public column constants let queries name columns. The
 * generated id is what CarouselMedia and IssueScreenshot keep as their fileId to point at a file.
 */
package com.alrefen.imcreader.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * OrmLite entity for one file the app fetches: the remote URL with its feed timestamp, and where
 * the file (or an issue's unpacked directory) lives on the device. toDownload marks a file that
 * still has to be fetched. Timestamps are in seconds.
 */
@DatabaseTable
public class Download {

    public static final String FIELD_NAME_ID = "id";
    public static final String FIELD_NAME_DOWNLOADED_PATH = "downloadedpath";
    public static final String FIELD_NAME_URL_PATH = "urlpath";
    public static final String FIELD_NAME_DOWNLOAD_SIZE = "downloadsize";
    public static final String FIELD_NAME_URL_TIMESTAMP = "urltimestamp";
    public static final String FIELD_NAME_DOWNLOADED_TIMESTAMP = "downloadedtimestamp";
    public static final String FIELD_NAME_TO_DOWNLOAD = "todownload";

    /**
     * Null until the first save; OrmLiteDownloadDAO.saveDownloadToDatabase reads it back after
     * createOrUpdate has filled it in and returns it.
     */
    @DatabaseField(columnName = FIELD_NAME_ID, generatedId = true)
    private Long id;

    @DatabaseField(columnName = FIELD_NAME_DOWNLOADED_PATH)
    private String downloadedPath;

    @DatabaseField(columnName = FIELD_NAME_URL_PATH)
    private String urlPath;

    /**
     * Size is kept as text rather than a number, and only a setter exists for it.
     */
    @DatabaseField(columnName = FIELD_NAME_DOWNLOAD_SIZE)
    private String downloadSize;

    /**
     * Both timestamps are boxed Longs, so an unset one stays null in its column rather than
     * becoming 0.
     */
    @DatabaseField(columnName = FIELD_NAME_URL_TIMESTAMP)
    private Long urlTimestamp;

    @DatabaseField(columnName = FIELD_NAME_DOWNLOADED_TIMESTAMP)
    private Long downloadedTimestamp;

    /**
     * A primitive boolean, so the flag is never null and a new Download starts with false.
     */
    @DatabaseField(columnName = FIELD_NAME_TO_DOWNLOAD)
    private boolean toDownload;

    public Download() {
        // needed by OrmLite
    }

    public Long getId() {
        return id;
    }

    public String getDownloadedPath() {
        return downloadedPath;
    }

    /**
     * May name a single file or an issue's unpacked directory;
     * OrmLiteDownloadDAO.getLocalPathForDownload hands this value back unchanged.
     */
    public void setDownloadedPath(String downloadedPath) {
        this.downloadedPath = downloadedPath;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public void setDownloadSize(String downloadSize) {
        this.downloadSize = downloadSize;
    }

    public Long getUrlTimestamp() {
        return urlTimestamp;
    }

    public void setUrlTimestamp(Long urlTimestamp) {
        this.urlTimestamp = urlTimestamp;
    }

    public void setDownloadedTimestamp(Long downloadedTimestamp) {
        this.downloadedTimestamp = downloadedTimestamp;
    }

    public boolean isToDownload() {
        return toDownload;
    }

    public void setToDownload(boolean toDownload) {
        this.toDownload = toDownload;
    }
}
