/*
 * Mutable holder for a page render's geometry: PDF size, patch offset and size, maximum bounds,
 * scale factors, and page, position, orientation and spread flags. All fields are public
 * primitives, and clone copies each of them into a new instance.
 */
package com.alrefen.imcreader.renderer;

/**
 * Patch to PDF
 * - Holds properties for a PDF and patch
 *
 */
public class PDFPatch implements Cloneable{

    /* Integers */
    public int page;
    public int pdfWidth;
    public int pdfHeight;
    public int top;
    public int left;
    public int patchWidth;
    public int patchHeight;
    public int maxWidth ;
    public int maxHeight;
    public int position = 0;
    public int orientation = 0;

    /* Booleans and scales */
    public boolean scaled = false;
    public boolean spread;
    public float scale = 1f;
    public float objectScale = 1f;

    /**
     * Specified constructor
     *
     */
    public PDFPatch(int left, int top, int width, int height){
        super();
        this.left = left;
        this.top = top;
        this.pdfWidth = width;
        this.pdfHeight = height;
    }

    /**
     * Default constructor
     *
     */
    public PDFPatch(){
        super();
    }

    /**
     * Clone method
     *
     */
    @Override
    public Object clone() {
        // Builds a fresh object through the default constructor instead of super.clone, so no
        // CloneNotSupportedException can arise; every field is primitive, so the copy is
        // independent.
        PDFPatch patch =  new PDFPatch();
        patch.scaled = this.scaled;
        patch.scale = this.scale;
        patch.objectScale = this.objectScale;
        patch.pdfWidth = this.pdfWidth;
        patch.pdfHeight = this.pdfHeight;
        patch.top = this.top;
        patch.left = this.left;
        patch.patchWidth = this.patchWidth;
        patch.patchHeight = this.patchHeight;
        patch.maxWidth = this.maxWidth;
        patch.maxHeight = this.maxHeight;
        patch.page = this.page;
        patch.position = this.position;
        patch.spread = this.spread;
        patch.orientation = this.orientation;
        return patch;
    }

    /**
     * Reports page, scale and the PDF and patch sizes, but not offsets, bounds, position or
     * orientation.
     */
    public String toString(){
        return ", page: " +page +
                  "scaled: " +scaled +
                  ", scale: " +scale +
                  ", pdfWidth: " +pdfWidth +
                  ", pdfHeight: " +pdfHeight +
                  ", patchWidth: " +patchWidth +
                  ", patchHeight: " +patchHeight;
    }
}
