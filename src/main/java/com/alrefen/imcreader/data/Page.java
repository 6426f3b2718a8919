package com.alrefen.imcreader.data;

import com.artifex.mupdfdemo.LinkInfo;

import java.util.List;

/**
 * One page of a stack in one orientation, as the issue manifest describes it. Paths are relative
 * to the directory. A page whose background type is "rotate" stands in for a page that has
 * no data for the current orientation.
 */
public class Page {

    public static final String BACKGROUND_TYPE_ROTATE = "rotate";

    private Long id;

    private String pageOrientation;

    private int pageOrder;

    private String backgroundColor;

    private String customInterfaceIdentifier;

    private String backgroundPath;

    private String backgroundType;

    private String objectPath;

    private List<LinkInfo> links;

    private String previewPath;

    private String thumbPath;

    private int pagingEnabled;

    private int width;

    private int height;

    private int portraitPosition;

    private int landscapePosition;

    private boolean interactive;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public void setPageOrientation(String pageOrientation) {
        this.pageOrientation = pageOrientation;
    }


    public void setPageOrder(int pageOrder) {
        this.pageOrder = pageOrder;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getCustomInterfaceIdentifier() {
        return customInterfaceIdentifier;
    }

    public void setCustomInterfaceIdentifier(String customInterfaceIdentifier) {
        this.customInterfaceIdentifier = customInterfaceIdentifier;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public String getBackgroundType() {
        return backgroundType;
    }

    public void setBackgroundType(String backgroundType) {
        this.backgroundType = backgroundType;
    }

    public String getObjectPath() {
        return objectPath;
    }

    public void setObjectPath(String objectPath) {
        this.objectPath = objectPath;
    }


    public void setLinks(List<LinkInfo> links) {
        this.links = links;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }


    public void setPagingEnabled(int pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    /**
     * Any non-zero manifest value turns paging on.
     */
    public boolean isPagingEnabled() {
        return pagingEnabled != 0;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getPortraitPosition() {
        return portraitPosition;
    }

    public void setPortraitPosition(int portraitPosition) {
        this.portraitPosition = portraitPosition;
    }

    public int getLandscapePosition() {
        return landscapePosition;
    }

    public void setLandscapePosition(int landscapePosition) {
        this.landscapePosition = landscapePosition;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setIsInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isRotationPage() {
        return BACKGROUND_TYPE_ROTATE.equals(backgroundType);
    }

    public boolean hasObjects() {
        return objectPath != null && !objectPath.isEmpty();
    }
}
