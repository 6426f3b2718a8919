package com.alrefen.imcreader.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * OrmLite entity for one "see inside" screenshot of an issue. imageDelta is its position in the
 * issue's screenshot list in the feed, fileId the Download row of the image.
 */
@DatabaseTable
public class IssueScreenshot {

    public static final String FIELD_NAME_ID = "id";
    public static final String FIELD_NAME_ISSUE_ID = "issueid";
    public static final String FIELD_NAME_IMAGE_DELTA = "imagedelta";
    public static final String FIELD_NAME_FILE_ID = "fileid";

    @DatabaseField(columnName = FIELD_NAME_ID, generatedId = true)
    private Long id;

    @DatabaseField(columnName = FIELD_NAME_ISSUE_ID)
    private Long issueID;

    @DatabaseField(columnName = FIELD_NAME_IMAGE_DELTA)
    private int imageDelta;

    @DatabaseField(columnName = FIELD_NAME_FILE_ID)
    private Long fileId;

    public IssueScreenshot() {
        // needed by OrmLite
    }

    public Long getIssueID() {
        return issueID;
    }

    public void setIssueID(Long issueID) {
        this.issueID = issueID;
    }

    public int getImageDelta() {
        return imageDelta;
    }

    public void setImageDelta(int imageDelta) {
        this.imageDelta = imageDelta;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }
}
