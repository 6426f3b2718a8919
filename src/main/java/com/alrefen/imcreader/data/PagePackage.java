package com.alrefen.imcreader.data;

/**
 * One zip package of a streaming issue: its place in the download queue (packageId), the issue it
 * belongs to, where it is written relative to the issue's directory (localPath, may start with
 * "/") and the absolute URL it is fetched from (downloadPath).
 */
public class PagePackage {

    private Long packageId;
    private Long issueId;
    private String localPath;
    private String downloadPath;

    public PagePackage(Long packageId, Long issueId, String localPath, String downloadPath) {
        this.packageId = packageId;
        this.issueId = issueId;
        this.localPath = localPath;
        this.downloadPath = downloadPath;
    }

    public Long getPackageId() {
        return packageId;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
