package com.alrefen.imcreader.data;

import java.util.List;

/**
 * One place in an issue: the pages shown at one portrait position, paged vertically or scrolled.
 * All its pages share the stack's portrait and landscape positions. A left page starts a new
 * spread in a spread section.
 */
public class Stack implements Comparable<Stack> {

    /**
     * Position of the stack in its section in the manifest file.
     */
    private Long id;

    private Long stackId;

    private boolean leftPage;

    private List<Page> pages;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public void setStackId(Long stackId) {
        this.stackId = stackId;
    }

    public boolean isLeftPage() {
        return leftPage;
    }

    public void setLeftPage(boolean leftPage) {
        this.leftPage = leftPage;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    /**
     * The portrait position of the stack's pages, or -1 when it has none.
     */
    public int portraitPosition() {
        if (pages != null && pages.size() > 0) {
            return pages.get(0).getPortraitPosition();
        }
        return -1;
    }

    /**
     * The landscape position of the stack's pages, or -1 when it has none.
     */
    public int landscapePosition() {
        if (pages != null && pages.size() > 0) {
            return pages.get(0).getLandscapePosition();
        }
        return -1;
    }

    /**
     * Stacks sort by their manifest stackId. A stack without one sorts after those that have one;
     * ties keep file order (id).
     */
    @Override
    public int compareTo(Stack stack) {
        if (stackId != null && stack.stackId != null) {
            int result = stackId.compareTo(stack.stackId);
            if (result != 0) {
                return result;
            }
        } else if (stackId != null) {
            return -1;
        } else if (stack.stackId != null) {
            return 1;
        }

        if (id == null) {
            return (stack.id == null) ? 0 : 1;
        }
        if (stack.id == null) {
            return -1;
        }
        return id.compareTo(stack.id);
    }
}
