package com.alrefen.imcreader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.Page;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.data.Stack;
import com.alrefen.imcreader.util.FileHelper;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The issue being read: its manifest (sections, stacks and pages), the file paths of each page,
 * and the drawing of a page's PDF (or image) background into bitmaps.
 *
 * Pages are addressed by (page, position): page is the stack index in the issue, which is also
 * its portrait position, and position is the index of a page inside that stack.
 *
 * One instance exists at a time, for the issue the renderer has open. Drawing runs on worker
 * threads, so open documents are kept behind one lock, a few at a time.
 */
public class IssuePDF {

    private static final String TAG = "IMCReader";

    /* Number of PDF files kept open at once */
    private static final int MAX_OPEN_DOCUMENTS = 4;

    private static volatile IssuePDF instance;

    /**
     * Number of stacks (portrait pages) of the open issue, set once its manifest is read.
     */
    public static int issuePageCount = 0;

    private final Long issueId;
    private Issue issue;
    private RendererInterface renderer;

    private final Object renderLock = new Object();

    /* Open documents by path, least recently used first */
    private final LinkedHashMap<String, PDDocument> openDocuments = new LinkedHashMap<String, PDDocument>(8, 0.75f, true);

    private IssuePDF(Context context, long issueId) {
        this.issueId = Long.valueOf(issueId);

        // pdfbox needs its fonts and resources before the first page is drawn.
        PDFBoxResourceLoader.init(context.getApplicationContext());

        // Its sections are read from the manifest into this object by CreateManifestTask.
        issue = OrmLiteIssueDAO.getInstance().getIssue(this.issueId);
    }

    /**
     * The current issue, or null before one is opened or after cleanIssuePDF.
     */
    public static IssuePDF getInstance() {
        return instance;
    }

    /**
     * Returns the instance for this issue, opening it if another issue or none is open.
     */
    public static synchronized IssuePDF getInstance(Context context, long issueId) {
        if (instance == null || instance.issueId.longValue() != issueId) {
            if (instance != null) {
                instance.cleanIssuePDF();
            }
            instance = new IssuePDF(context, issueId);
        }
        return instance;
    }

    private String getIssueDirectory() {
        return FileHelper.getDownloadDirectory(issueId.toString(), MainActivity.proofingEnabled);
    }

    /**
     * Full path of a file named relative to the issue's folder, or null for no name.
     */
    private String getIssueFilePath(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            return null;
        }
        return getIssueDirectory() + ("/" + relativePath).replace("//", "/");
    }

    public Issue getIssue() {
        return issue;
    }

    public Long getIssueId() {
        return issueId;
    }

    public void setRenderer(RendererInterface renderer) {
        this.renderer = renderer;
    }

    /**
     * Closes the open documents and forgets this issue.
     */
    public void cleanIssuePDF() {
        synchronized (renderLock) {
            for (PDDocument document : openDocuments.values()) {
                closeDocument(document);
            }
            openDocuments.clear();
        }
        renderer = null;

        synchronized (IssuePDF.class) {
            if (instance == this) {
                instance = null;
                issuePageCount = 0;
            }
        }
    }

    /* Global settings */

    public boolean scrubberEnabled() {
        return issue != null && issue.isScrubberEnabled();
    }

    public boolean navigationEnabled() {
        return issue != null && issue.isNavigationEnabled();
    }

    public boolean scrollingEnabled() {
        return issue != null && issue.isScrollingEnabled();
    }

    public boolean pinchZoomEnabled() {
        return issue != null && issue.isPinchzoom();
    }

    /* Stacks and positions */

    /**
     * Number of pager screens: stacks in portrait, landscape positions (a spread counts once) in
     * landscape.
     */
    public int countPages(boolean landscape) {
        int stackCount = 0;
        int landscapeCount = 0;

        if (issue != null && issue.getSections() != null) {
            for (Section section : issue.getSections()) {
                if (section != null && section.getStacks() != null) {
                    for (Stack stack : section.getStacks()) {
                        if (stack != null) {
                            stackCount++;
                            landscapeCount = Math.max(landscapeCount, stack.landscapePosition() + 1);
                        }
                    }
                }
            }
        }

        return landscape ? landscapeCount : stackCount;
    }

    private Stack getStack(int page) {
        if (issue == null || !issue.isManifest()) {
            return null;
        }
        return issue.getStackAtPosition(page);
    }

    private Page getPage(int page, int position) {
        Stack stack = getStack(page);
        if (stack != null && stack.getPages() != null && position >= 0 && position < stack.getPages().size()) {
            return stack.getPages().get(position);
        }
        return null;
    }

    public int getStackPageCount(int page) {
        Stack stack = getStack(page);
        if (stack != null && stack.getPages() != null) {
            return stack.getPages().size();
        }
        return 0;
    }

    public int pageCountForStack(int page) {
        return getStackPageCount(page);
    }

    /**
     * Vertical paging of a stack is set by its first page.
     */
    public boolean isPagingEnabled(int page) {
        Page firstPage = getPage(page, 0);
        return firstPage != null && firstPage.isPagingEnabled();
    }

    /**
     * Orientation mode of the section that holds the page at pos (a landscape position when
     * landscape is true, else a stack index), or -1 if there is none.
     */
    public int getPageOrientationForSection(int pos, boolean landscape) {
        if (issue == null || !issue.isManifest()) {
            return -1;
        }

        Stack stack = landscape ? issue.getStackGivenLandscapePosition(pos) : issue.getStackAtPosition(pos);
        if (stack != null) {
            for (Section section : issue.getSections()) {
                if (section != null && section.getStacks() != null) {
                    for (Stack sectionStack : section.getStacks()) {
                        if (sectionStack == stack) {
                            return section.getOrientation();
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Stack index of the left-hand page shown at a landscape position. A position that holds a
     * single page (a non-spread stack, or a spread section's first page) gives that page. -1 if
     * nothing is shown there.
     */
    public int pagePositionForLeftHandPage(int landscapePosition) {
        if (issue == null || !issue.isManifest()) {
            return -1;
        }

        Stack stack = issue.getStackGivenLandscapePosition(landscapePosition, true);
        if (stack == null) {
            stack = issue.getStackGivenLandscapePosition(landscapePosition, false);
        }
        return stack != null ? stack.portraitPosition() : -1;
    }

    public int getLandscapePositionFromPortraitPosition(int portraitPosition) {
        Stack stack = getStack(portraitPosition);
        return stack != null ? stack.landscapePosition() : 0;
    }

    /**
     * Stack index shown at a landscape position. With leftPageOnly, the left page of a spread is
     * preferred.
     */
    public int getPortraitPositionFromLandscapePosition(int landscapePosition, boolean leftPageOnly) {
        if (issue == null || !issue.isManifest()) {
            return 0;
        }

        Stack stack = issue.getStackGivenLandscapePosition(landscapePosition, leftPageOnly);
        if (stack == null && leftPageOnly) {
            stack = issue.getStackGivenLandscapePosition(landscapePosition, false);
        }
        return stack != null ? stack.portraitPosition() : 0;
    }

    public int portraitPosition(int page, int position) {
        Page pageData = getPage(page, position);
        return pageData != null ? pageData.getPortraitPosition() : page;
    }

    public int landscapePosition(int page, int position) {
        Page pageData = getPage(page, position);
        return pageData != null ? pageData.getLandscapePosition() : getLandscapePositionFromPortraitPosition(page);
    }

    /* Page data */

    public float getWidth(int page, int position) {
        Page pageData = getPage(page, position);
        return pageData != null ? (float) pageData.getWidth() : 0f;
    }

    public float getHeight(int page, int position) {
        Page pageData = getPage(page, position);
        return pageData != null ? (float) pageData.getHeight() : 0f;
    }

    public String getLowResPathForPage(int page, int position) {
        Page pageData = getPage(page, position);
        return pageData != null ? getIssueFilePath(pageData.getPreviewPath()) : null;
    }

    public String getThumbnailPathForPage(int page, int position) {
        Page pageData = getPage(page, position);
        return pageData != null ? getIssueFilePath(pageData.getThumbPath()) : null;
    }

    public String getBackgroundColorForPage(int page, int position) {
        Page pageData = getPage(page, position);
        return pageData != null ? pageData.getBackgroundColor() : null;
    }

    public String getCustomInterfaceIdForPage(int page, int position) {
        Page pageData = getPage(page, position);
        return pageData != null ? pageData.getCustomInterfaceIdentifier() : null;
    }

    /**
     * Placeholder pages that ask the reader to turn the device.
     */
    public boolean isRotationPage(int page, int position) {
        Page pageData = getPage(page, position);
        return pageData != null && pageData.isRotationPage();
    }

    public boolean hasObjects(int page, int position) {
        Page pageData = getPage(page, position);
        return pageData != null && pageData.hasObjects();
    }

    /**
     * Full path of the page's objects JSON. An object path naming a folder gives the JSON file in
     * that folder.
     */
    public String getObjectJsonPathForPage(int page, int position) {
        Page pageData = getPage(page, position);
        if (pageData == null) {
            return null;
        }

        String path = getIssueFilePath(pageData.getObjectPath());
        if (path != null && new File(path).isDirectory()) {
            path = FileHelper.getFirstJsonPathFromDir(path);
        }
        return path;
    }

    /* Drawing */

    /**
     * Draws the whole page (patch.page, patch.position) into a bitmap of patchWidth x patchHeight.
     */
    public Bitmap drawPageToScale(PDFPatch patch) {
        return drawPatch(patch.page, patch.position, patch.patchWidth, patch.patchHeight,
                0, 0, patch.patchWidth, patch.patchHeight);
    }

    /**
     * Draws the page at pdfWidth x pdfHeight and returns the part of it at (left, top) of
     * patchWidth x patchHeight.
     */
    public Bitmap drawPage(PDFPatch patch) {
        return drawPatch(patch.page, patch.position, patch.pdfWidth, patch.pdfHeight,
                patch.left, patch.top, patch.patchWidth, patch.patchHeight);
    }

    private Bitmap drawPatch(int page, int position, int pageWidth, int pageHeight,
                             int left, int top, int patchWidth, int patchHeight) {
        Page pageData = getPage(page, position);
        String backgroundPath = pageData != null ? getIssueFilePath(pageData.getBackgroundPath()) : null;

        if (backgroundPath == null || !FileHelper.fileExists(backgroundPath)
                || pageWidth <= 0 || pageHeight <= 0 || patchWidth <= 0 || patchHeight <= 0) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-left, -top);

            boolean drawn;
            if ("pdf".equalsIgnoreCase(pageData.getBackgroundType()) || backgroundPath.toLowerCase().endsWith(".pdf")) {
                drawn = drawPDFPage(backgroundPath, canvas, pageWidth, pageHeight);
            } else {
                drawn = drawImagePage(backgroundPath, canvas, pageWidth, pageHeight);
            }

            if (!drawn) {
                bitmap.recycle();
                bitmap = null;
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory drawing page " + page + "/" + position);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Each page background is a one-page PDF; its first page is drawn stretched to
     * pageWidth x pageHeight on a white sheet.
     */
    private boolean drawPDFPage(String path, Canvas canvas, int pageWidth, int pageHeight) {
        synchronized (renderLock) {
            try {
                PDDocument document = openDocument(path);
                if (document == null || document.getNumberOfPages() < 1) {
                    return false;
                }

                float documentWidth = document.getPage(0).getCropBox().getWidth();
                float documentHeight = document.getPage(0).getCropBox().getHeight();
                int rotation = document.getPage(0).getRotation();
                if (rotation == 90 || rotation == 270) {
                    float swap = documentWidth;
                    documentWidth = documentHeight;
                    documentHeight = swap;
                }

                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);

                new PDFRenderer(document).renderPageToGraphics(0, paint, canvas,
                        pageWidth / documentWidth, pageHeight / documentHeight);
                return true;

            } catch (IOException e) {
                Log.e(TAG, "Could not draw " + path, e);
                return false;
            }
        }
    }

    /**
     * Image backgrounds are decoded (no larger than needed) and stretched to
     * pageWidth x pageHeight.
     */
    private boolean drawImagePage(String path, Canvas canvas, int pageWidth, int pageHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return false;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= pageWidth
                && bounds.outHeight / (options.inSampleSize * 2) >= pageHeight) {
            options.inSampleSize *= 2;
        }

        Bitmap image = BitmapFactory.decodeFile(path, options);
        if (image == null) {
            return false;
        }

        canvas.scale(pageWidth / (float) image.getWidth(), pageHeight / (float) image.getHeight());
        canvas.drawBitmap(image, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        image.recycle();
        return true;
    }

    /**
     * Call with renderLock held.
     */
    private PDDocument openDocument(String path) throws IOException {
        PDDocument document = openDocuments.get(path);
        if (document == null) {
            document = PDDocument.load(new File(path));
            openDocuments.put(path, document);

            Iterator<Map.Entry<String, PDDocument>> iterator = openDocuments.entrySet().iterator();
            while (openDocuments.size() > MAX_OPEN_DOCUMENTS && iterator.hasNext()) {
                Map.Entry<String, PDDocument> eldest = iterator.next();
                if (!eldest.getKey().equals(path)) {
                    closeDocument(eldest.getValue());
                    iterator.remove();
                }
            }
        }
        return document;
    }

    private void closeDocument(PDDocument document) {
        try {
            document.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not close a document", e);
        }
    }
}
