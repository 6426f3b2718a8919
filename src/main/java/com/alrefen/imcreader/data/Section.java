package com.alrefen.imcreader.data;

import java.util.List;

/**
 * A section of an issue manifest: a run of stacks that share one orientation mode. In a spread
 * section a landscape screen shows two portrait pages side by side.
 */
public class Section implements Comparable<Section> {

    /**
     * The manifest's "orientationMode" for a section whose pages pair up into spreads in
     * landscape.
     */
    public static final int ORIENTATION_SPREAD = 1;

    /**
     * Position of the section in the manifest file.
     */
    private Long id;

    private Long sectionId;

    private String title;

    private String description;

    private int orientation;

    private List<Stack> stacks;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public void setSectionId(Long sectionId) {
        this.sectionId = sectionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public List<Stack> getStacks() {
        return stacks;
    }

    public void setStacks(List<Stack> stacks) {
        this.stacks = stacks;
    }

    /**
     * Sections sort by their manifest sectionId. A section without one sorts after those that have
     * one; ties keep file order (id).
     */
    @Override
    public int compareTo(Section section) {
        if (sectionId != null && section.sectionId != null) {
            int result = sectionId.compareTo(section.sectionId);
            if (result != 0) {
                return result;
            }
        } else if (sectionId != null) {
            return -1;
        } else if (section.sectionId != null) {
            return 1;
        }

        return compareIds(id, section.id);
    }

    private static int compareIds(Long first, Long second) {
        if (first == null) {
            return (second == null) ? 0 : 1;
        }
        if (second == null) {
            return -1;
        }
        return first.compareTo(second);
    }
}
