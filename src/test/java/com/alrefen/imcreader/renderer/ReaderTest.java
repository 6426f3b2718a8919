/*
 * Robolectric tests of the reader once an issue is open. They cover the main pager and its
 * vertical stacks and how portrait and landscape pages are drawn from PDF. They also cover zoom
 * gestures on ZoomableRelativeLayout, the bar shown by a tap, the parent guard on back, IssuePDF's
 * page mapping and patch drawing, and state kept across the activity lifecycle. Colour checks
 * sample a rendered bitmap at fractions of its size and allow a small difference per channel, so
 * they test page content without exact pixels. Landscape tests set the "+land" qualifier before
 * opening. Private fields of ZoomableRelativeLayout and of Host's activity stack are read by
 * reflection.
 */
package com.alrefen.imcreader.renderer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.objects.TogglableViewPager;
import com.alrefen.imcreader.objects.ZoomableRelativeLayout;
import com.alrefen.imcreader.renderer.objects.OverlayAudioObject;
import com.alrefen.imcreader.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /** Downloads the issue from the storefront as a user would, then opens it: "View". */
    static Host open(String title) {
        // The issue button is tapped twice with a settle after each: first to download, then to
        // view.
        Host host = Host.launch(MainActivity.class, null).settle();
        tapIssueButton(host, title);
        host.settle();
        tapIssueButton(host, title);
        host.settle();
        return host;
    }

    static void tapIssueButton(Host host, String title) {
        View row = host.find(title);
        // Climbs from the title's view to the nearest ancestor that contains the issue button, so
        // the title must sit inside an issue row.
        while (row.findViewById(R.id.issueItemButton) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.issueItemButton).performClick();
    }

    static TogglableViewPager pager(Host host) {
        return (TogglableViewPager) host.activity().findViewById(R.id.viewPager);
    }

    static void turnTo(Host host, int item) {
        pager(host).setCurrentItem(item);
        host.settle();
    }

    /** The view the pager shows for its current item. */
    static View page(Host host) {
        // Pager pages carry tags "page_N"; using the current item picks only the page in view.
        return pager(host).findViewWithTag("page_" + pager(host).getCurrentItem());
    }

    static Bitmap bitmap(View view) {
        // Assumes an ImageView holding a BitmapDrawable; anything else fails the cast.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    static void assertColour(int expected, int pixel) {
        // Each RGB channel may differ by at most 7 and alpha is ignored; expected (85, 139, 47)
        // against pixel (90, 135, 47) passes. The message is the pixel in hex.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(expected) - Color.red(pixel)) < 8
                && Math.abs(Color.green(expected) - Color.green(pixel)) < 8 && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 8);
    }

    @Test
    public void readerOpensAtTheLastPageReadAndRemembersEachPageChange() {
        Host host = open("Reader Sample");
        assertTrue(host.activity() instanceof RendererActivity);
        // Twelve portrait pages, opening at the first.
        assertEquals(12, pager(host).getAdapter().getCount());
        assertEquals(0, pager(host).getCurrentItem());
        turnTo(host, 2);
        // The page turn is stored on issue 105's record at once, and that record is read back
        // below when the issue is reopened.
        assertEquals(2, OrmLiteIssueDAO.getInstance().getIssue(105L).getLastPageIndex());
        host.back();
        host.settle();
        tapIssueButton(host, "Reader Sample");
        host.settle();
        assertEquals(2, pager(host).getCurrentItem());
    }

    @Test
    public void portraitPagesShowTheLowResImageThenThePdfDrawnSharp() {
        Host host = open("Reader Sample");
        View page = page(host);
        // Prints the screen text to the test output only; nothing depends on it.
        System.out.println(host.screen());
        // The low-res pdfImage is hidden once hqView holds the sharp bitmap.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.pdfImage).getVisibility());
        Bitmap sharp = bitmap(page.findViewById(R.id.hqView));
        // a.pdf: a green page, a white band near its foot
        assertColour(Color.rgb(85, 139, 47), sharp.getPixel(sharp.getWidth() / 2, sharp.getHeight() / 4));
        assertColour(Color.WHITE, sharp.getPixel(sharp.getWidth() / 2, sharp.getHeight() * 85 / 100));
    }

    static int middle(View imageView) {
        Bitmap b = bitmap(imageView);
        // Centre column, one third of the height.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 3);
    }

    @Test
    public void stacksPageVerticallyOrScrollEachSubPageDrawnSharp() {
        Host host = open("Reader Sample");
        turnTo(host, 3);
        // Page 3 is a vertical stack whose adapter has three sub-pages, each tagged "position_i".
        VerticalViewPager stack = (VerticalViewPager) pager(host).findViewWithTag("VerticalViewPager");
        assertEquals(3, stack.getAdapter().getCount());
        int[] colours = {Color.rgb(78, 52, 46), Color.rgb(55, 71, 79), Color.rgb(49, 27, 146)};
        for (int i = 0; i < 3; i++) {
            stack.setCurrentItem(i);
            host.settle();
            assertColour(colours[i], middle(stack.findViewWithTag("position_" + i).findViewById(R.id.hqView)));
        }
        turnTo(host, 4);
        // Page 4 scrolls inside pdfFragmentFrame, with one child per sub-page in both a sharp and
        // a low-res container.
        assertNotNull(host.activity().findViewById(R.id.pdfFragmentFrame));
        ViewGroup sharp = (ViewGroup) pager(host).findViewById(R.id.hqContainer);
        ViewGroup blurred = (ViewGroup) pager(host).findViewById(R.id.lowResContainer);
        // only the sub-pages in view are drawn sharp; the others are when scrolled to
        assertNull(((ImageView) sharp.getChildAt(2)).getDrawable());
        colours = new int[] {Color.rgb(0, 77, 64), Color.rgb(130, 119, 23), Color.rgb(191, 54, 12)};
        for (int i = 0; i < 3; i++) {
            // Scrolls to each low-res sub-page; the sharp copy must sit at the same top and then
            // be drawn.
            pager(host).findViewById(R.id.pdfFragmentFrame).scrollTo(0, blurred.getChildAt(i).getTop());
            host.settle();
            assertEquals(blurred.getChildAt(i).getTop(), sharp.getChildAt(i).getTop());
            assertColour(colours[i], middle(sharp.getChildAt(i)));
        }
    }

    @Test
    public void landscapeShowsSpreadsAndARotatePromptWhereAPageHasNoLandscapeEntry() {
        RuntimeEnvironment.setQualifiers("+land");
        Host host = open("Reader Sample");
        // Landscape gives 10 items where portrait gives 12.
        assertEquals(10, pager(host).getAdapter().getCount());
        turnTo(host, 5);
        // Item 5 has no landscape entry: hqView stays empty and pdfImage shows the
        // rotate_landscape drawable, compared pixel for pixel with sameAs.
        assertNull(((ImageView) page(host).findViewById(R.id.hqView)).getDrawable());
        assertTrue(bitmap(page(host).findViewById(R.id.pdfImage)).sameAs(
                BitmapFactory.decodeResource(host.activity().getResources(), R.drawable.rotate_landscape)));
        turnTo(host, 8);
        Bitmap spread = bitmap(page(host).findViewById(R.id.hqView));
        // Samples a quarter and three quarters across, one point on each page of the spread.
        assertColour(Color.rgb(106, 27, 154), spread.getPixel(spread.getWidth() / 4, spread.getHeight() / 3));
        assertColour(Color.rgb(69, 39, 160), spread.getPixel(spread.getWidth() * 3 / 4, spread.getHeight() / 3));
        // turned to portrait, the reader stays at the left page of the spread
        host.run("rotate");
        assertEquals(12, pager(host).getAdapter().getCount());
        assertEquals(9, pager(host).getCurrentItem());
        assertColour(Color.rgb(106, 27, 154), middle(page(host).findViewById(R.id.hqView)));
    }

    @Test
    public void inLandscapeTheStackAfterTheSpreadsPagesThroughItsOwnSubPages() {
        RuntimeEnvironment.setQualifiers("+land");
        Host host = open("Reader Sample");
        // Landscape item 9 is the stack that follows the spreads.
        turnTo(host, 9);
        VerticalViewPager stack = (VerticalViewPager) pager(host).findViewWithTag("VerticalViewPager");
        assertEquals(3, stack.getAdapter().getCount());
        stack.setCurrentItem(2);
        host.settle();
        // v2_l.pdf, as the stack's third page
        assertColour(Color.rgb(1, 87, 155), middle(stack.findViewWithTag("position_2").findViewById(R.id.hqView)));
    }

    static void touch(View view, long time, int action, float... xy) {
        // xy holds x, y pairs, one per pointer, with pointer ids 0 to n-1; an odd last value is
        // dropped by the integer division. touch(v, t, ACTION_MOVE, 50, 180, 270, 220) sends two
        // pointers.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time is 0 and x and y precision are 1; the remaining state, flag and device fields
        // are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static float scale(View zoomable) throws Exception {
        // The private scale factor read after each gesture.
        Field field = ZoomableRelativeLayout.class.getDeclaredField("mScaleFactor");
        field.setAccessible(true);
        return field.getFloat(zoomable);
    }

    @Test
    public void doubleTapAndPinchZoomThePage() throws Exception {
        Host host = open("Free Sample");
        View zoomable = page(host).findViewById(R.id.interactiveContainer);
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart make a double tap, which zooms to 2; the next double tap returns
        // to 1.
        touch(zoomable, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(zoomable, t + 50, MotionEvent.ACTION_UP, 100, 100);
        touch(zoomable, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
        touch(zoomable, t + 200, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(2f, scale(zoomable), 0.01f);
        touch(zoomable, t + 300, MotionEvent.ACTION_DOWN, 100, 100);
        touch(zoomable, t + 350, MotionEvent.ACTION_UP, 100, 100);
        touch(zoomable, t + 450, MotionEvent.ACTION_DOWN, 100, 100);
        touch(zoomable, t + 500, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(1f, scale(zoomable), 0.01f);
        host.settle();
        // The clock is read again after settle so later event times do not fall behind it.
        t = SystemClock.uptimeMillis();
        touch(zoomable, t, MotionEvent.ACTION_DOWN, 60, 200);
        // The second finger goes down as pointer index 1, shifted into the action bits; the
        // fingers start 200 px apart.
        touch(zoomable, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
        for (int i = 1; i <= 5; i++) {
            // Each move spreads the fingers 10 px in x and 20 px in y; after five, they are at
            // (10, 100) and (310, 300), about 360 px apart, so the test asks only for a scale
            // above 1.2.
            touch(zoomable, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 60 - 10 * i, 200 - 20 * i, 260 + 10 * i, 200 + 20 * i);
        }
        assertTrue(String.valueOf(scale(zoomable)), scale(zoomable) > 1.2f);
    }

    @Test
    public void aTapShowsTheScrubberAndBarWhoseThumbnailTurnsThePageAndWhoseBackLeaves() {
        Host host = open("Reader Sample");
        RendererActivity reader = (RendererActivity) host.activity();
        long t = SystemClock.uptimeMillis();
        View zoomable = page(host).findViewById(R.id.interactiveContainer);
        touch(zoomable, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(zoomable, t + 50, MotionEvent.ACTION_UP, 100, 100);
        host.settle();
        View bar = reader.findViewById(R.id.rendererHomeAsUpWrapper);
        // A single tap, not a double, shows the bar.
        assertTrue(bar.isShown());
        // the bar's logo is the feed's small logo, as downloaded
        Bitmap logo = bitmap(((ViewGroup) bar).getChildAt(1));
        // Width and height are checked in one value: 120 wide and 40 high gives 120040.
        assertEquals(120 * 1000 + 40, logo.getWidth() * 1000 + logo.getHeight());
        // Thumbnail labels start at 1, so "8" turns to item 7 and hides the bar.
        assertTrue(host.tap("8"));
        host.settle();
        assertEquals(7, pager(host).getCurrentItem());
        assertFalse(bar.isShown());
        bar.performClick();
        host.settle();
        assertTrue(host.activity() instanceof MainActivity);
    }

    @Test
    public void withTheParentGuardTheBackKeyLeavesOnlyAfterTheAnswer() {
        // With the host in its "guard" mode, back asks the parent guard question instead of
        // leaving.
        Host.mode("guard");
        Host host = open("Free Sample");
        host.back();
        host.settle();
        assertTrue(host.screen().contains(host.activity().getString(R.string.parent_guard_prompt)));
        host.type("March");
        host.settle();
        // A wrong answer shows the error, and Try Again keeps the reader; only the right answer
        // returns to the storefront.
        assertNotNull(host.find("Invalid Password"));
        host.tap("Try Again");
        host.settle();
        assertTrue(host.activity() instanceof RendererActivity);
        assertTrue(host.type("January"));
        host.settle();
        assertTrue(host.activity() instanceof MainActivity);
    }

    static PDFPatch patch(int page, int pdfWidth, int pdfHeight, int left, int top, int width, int height) {
        // Builds the patch passed to IssuePDF's drawing methods; fields not set keep their
        // defaults.
        PDFPatch patch = new PDFPatch();
        patch.page = page;
        patch.pdfWidth = pdfWidth;
        patch.pdfHeight = pdfHeight;
        patch.left = left;
        patch.top = top;
        patch.patchWidth = width;
        patch.patchHeight = height;
        return patch;
    }

    @Test
    public void theLandscapeManifestNumbersSpreadsAndDrawsPatches() {
        RuntimeEnvironment.setQualifiers("+land");
        open("Reader Sample");
        // The singleton holds the issue the reader just opened.
        IssuePDF pdf = IssuePDF.getInstance();
        assertEquals(3, pdf.getIssue().getSections().size());
        assertEquals(12, pdf.countPages(false));
        // Portrait page 4 is the three-part scrolling page, and page 3, the stack, has paging
        // enabled.
        assertEquals(3, pdf.getStackPageCount(4));
        assertTrue(pdf.isPagingEnabled(3));
        // the spread section: sp0 alone, then sp1|sp2 and sp3|sp4
        int[] landscape = {6, 7, 7, 8, 8};
        for (int i = 0; i < 5; i++) {
            assertEquals(landscape[i], pdf.getLandscapePositionFromPortraitPosition(6 + i));
        }
        assertEquals(7, pdf.pagePositionForLeftHandPage(7));
        assertEquals(9, pdf.getPortraitPositionFromLandscapePosition(8, true));
        assertEquals(Section.ORIENTATION_SPREAD, pdf.getPageOrientationForSection(8, true));
        // Page 5 is a rotation page, and drawing it to scale gives null.
        assertTrue(pdf.isRotationPage(5, 0));
        assertNull(pdf.drawPageToScale(patch(5, 0, 0, 0, 0, 100, 100)));
        // a patch of the page drawn at 768x1024: the first dark square of sp1 (page 7)
        Bitmap square = pdf.drawPage(patch(7, 768, 1024, 96, 1024 - 181, 64, 64));
        assertEquals(64, square.getWidth());
        assertColour(Color.rgb(26, 26, 26), square.getPixel(2, 2));
        assertColour(Color.rgb(26, 26, 26), square.getPixel(61, 61));
        // With no PDF size set, the patch size 384 by 512 becomes the size the whole page is drawn
        // at.
        Bitmap whole = pdf.drawPageToScale(patch(7, 0, 0, 0, 0, 384, 512));
        assertColour(Color.rgb(198, 40, 40), whole.getPixel(192, 100));
        assertColour(Color.rgb(26, 26, 26), whole.getPixel(64, 512 - 75));
    }

    static float field(View zoomable, String name) throws Exception {
        // Reads any private float of ZoomableRelativeLayout by name.
        Field field = ZoomableRelativeLayout.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(zoomable);
    }

    static void doubleTap(View view, long t, float x, float y) {
        // Same timing as in the zoom test: two taps 150 ms apart.
        touch(view, t, MotionEvent.ACTION_DOWN, x, y);
        touch(view, t + 50, MotionEvent.ACTION_UP, x, y);
        touch(view, t + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(view, t + 200, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void afterADoubleTapZoomDragsAndTapsLandWhereThePageIsDrawn() throws Exception {
        Host host = open("Free Sample");
        View zoomable = page(host).findViewById(R.id.interactiveContainer);
        long t = SystemClock.uptimeMillis();
        doubleTap(zoomable, t, 100, 100);
        // a drag 50 px to the left moves the page as far; one past its left edge stops there
        touch(zoomable, t + 1000, MotionEvent.ACTION_DOWN, 300, 300);
        // Moving from 300 to 250 shifts mPosX by -50.
        touch(zoomable, t + 1050, MotionEvent.ACTION_MOVE, 250, 300);
        assertEquals(-50f, field(zoomable, "mPosX"), 0.01f);
        // Unbounded, the moves to 500 and back to 450 would leave mPosX at -50 + 250 - 50 = 150;
        // it ends at 50, so the drag is stopped at the edge.
        touch(zoomable, t + 1100, MotionEvent.ACTION_MOVE, 500, 300);
        touch(zoomable, t + 1150, MotionEvent.ACTION_MOVE, 450, 300);
        assertEquals(50f, field(zoomable, "mPosX"), 0.01f);
        touch(zoomable, t + 1200, MotionEvent.ACTION_UP, 450, 300);
        // zoomed out by a double tap, the next one zooms in where it lands
        doubleTap(zoomable, t + 2000, 100, 100);
        doubleTap(zoomable, t + 3000, 100, 100);
        assertEquals(100f, field(zoomable, "mFocusX"), 0.01f);
    }

    /** The reader's lifecycle, as the host drives it. */
    static ActivityController<?> controller(Host host) throws Exception {
        // The last entry of Host's stack is the top activity, whose private controller drives its
        // lifecycle.
        Object top = host.stack.get(host.stack.size() - 1);
        Field field = top.getClass().getDeclaredField("controller");
        field.setAccessible(true);
        return (ActivityController<?>) field.get(top);
    }

    /** The user leaves the app, Android saves the reader's state, and later the user comes back. */
    static void leaveAndReturn(Host host) throws Exception {
        // Pause, stop and save state, then restart and resume, in the order Android calls them
        // when the user leaves and returns.
        controller(host).pause().stop().saveInstanceState(new Bundle());
        host.settle();
        controller(host).restart().resume();
        host.settle();
    }

    @Test
    public void theOverlayPlayerComesBackAfterTheAppIsLeftButNotOnceTheUserClosedIt() throws Exception {
        Host host = open("Reader Sample");
        turnTo(host, 2);
        // View id 61 is the overlay audio object on item 2.
        host.activity().findViewById(61).performClick();
        host.settle();
        leaveAndReturn(host);
        assertNotNull(host.activity().getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT));
        // Closing the player by its own button means it is not recreated on the next return.
        host.activity().findViewById(R.id.overlayAudioClose).performClick();
        host.settle();
        leaveAndReturn(host);
        assertNull(host.activity().getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT));
    }

    @Test
    public void whileTheIssueIsReadTheBackKeyAndLeavingTheAppKeepTheReader() throws Exception {
        Host.mode("guard");
        Host host = Host.launch(MainActivity.class, null).settle();
        tapIssueButton(host, "Free Sample");
        host.settle();
        tapIssueButton(host, "Free Sample");
        // Holding IssuePDF's class lock keeps the manifest task waiting, so the back key and the
        // stop come while the issue is still being read.
        synchronized (IssuePDF.class) { // the manifest task waits here: the issue is still being read
            host.step();
            assertTrue(host.activity() instanceof RendererActivity);
            host.back();
            controller(host).pause().stop().saveInstanceState(new Bundle());
        }
        // Once the lock is released, settle lets the reading finish before the reader is resumed.
        host.settle();
        controller(host).restart().resume();
        host.settle();
        assertTrue(pager(host).getAdapter().getCount() > 0);
        host.back();
        host.settle();
        // The reader is still there after resume: back now asks the parent guard question.
        assertTrue(host.screen().contains(host.activity().getString(R.string.parent_guard_prompt)));
    }

    @Test
    public void inLandscapeTheLastSpreadsTwoHalvesFillItsWidth() {
        RuntimeEnvironment.setQualifiers("+land");
        Host host = open("Reader Sample");
        turnTo(host, 8);
        View sharp = page(host).findViewById(R.id.hqView);
        // The spread's bitmap must be exactly as wide as its view.
        assertEquals(sharp.getWidth(), bitmap(sharp).getWidth());
    }

    @Test
    public void aPageLeftForAWebPageAndReturnedToKeepsOneOfEachObject() {
        Host host = open("Reader Sample");
        // Counts page objects before a web page is opened over the reader; the same count
        // afterwards means none were added twice on return.
        ViewGroup objects = (ViewGroup) page(host).findViewById(R.id.objectContainer);
        int count = objects.getChildCount();
        assertTrue(count > 0);
        host.activity().findViewById(7).performClick(); // a link to a web page
        host.settle();
        host.activity().finish();
        host.settle();
        assertEquals(count, objects.getChildCount());
    }
}
