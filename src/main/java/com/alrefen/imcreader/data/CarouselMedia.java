package com.alrefen.imcreader.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * OrmLite entity for one storefront carousel image. delta is its position in the feed, fileId the
 * Download row of the image. action says what a tap does ("buy", "info", "subscribe", "url") and
 * link what it acts on (an issue id, a subscription SKU or a web address).
 */
@DatabaseTable
public class CarouselMedia {

    public static final String FIELD_NAME_ID = "id";
    public static final String FIELD_NAME_DELTA = "delta";
    public static final String FIELD_NAME_FILE_ID = "fileid";
    public static final String FIELD_NAME_LINK = "link";
    public static final String FIELD_NAME_ACTION = "action";

    @DatabaseField(columnName = FIELD_NAME_ID, generatedId = true)
    private Long id;

    @DatabaseField(columnName = FIELD_NAME_DELTA)
    private int delta;

    @DatabaseField(columnName = FIELD_NAME_FILE_ID)
    private Long fileId;

    @DatabaseField(columnName = FIELD_NAME_LINK)
    private String link;

    @DatabaseField(columnName = FIELD_NAME_ACTION)
    private String action;

    public CarouselMedia() {
        // needed by OrmLite
    }

    public Long getId() {
        return id;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
