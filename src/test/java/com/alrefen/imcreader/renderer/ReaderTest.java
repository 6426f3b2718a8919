package com.alrefen.imcreader.renderer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.objects.TogglableViewPager;
import com.alrefen.imcreader.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /** Downloads the issue from the storefront as a user would, then opens it: "View". */
    static Host open(String title) {
        Host host = Host.launch(MainActivity.class, null).settle();
        tapIssueButton(host, title);
        host.settle();
        tapIssueButton(host, title);
        host.settle();
        return host;
    }

    static void tapIssueButton(Host host, String title) {
        View row = host.find(title);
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
        return pager(host).findViewWithTag("page_" + pager(host).getCurrentItem());
    }

    static Bitmap bitmap(View view) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    static void assertColour(int expected, int pixel) {
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(expected) - Color.red(pixel)) < 8
                && Math.abs(Color.green(expected) - Color.green(pixel)) < 8 && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 8);
    }

    @Test
    public void readerOpensAtTheLastPageReadAndRemembersEachPageChange() {
        Host host = open("Reader Sample");
        assertTrue(host.activity() instanceof RendererActivity);
        assertEquals(11, pager(host).getAdapter().getCount());
        assertEquals(0, pager(host).getCurrentItem());
        turnTo(host, 2);
        assertEquals(2, OrmLiteIssueDAO.getInstance().getIssue(105L).getLastPageIndex());
        host.back();
        host.settle();
        System.out.println(host.screen());
        tapIssueButton(host, "Reader Sample");
        host.settle();
        assertEquals(2, pager(host).getCurrentItem());
    }

    @Test
    public void portraitPagesShowTheLowResImageThenThePdfDrawnSharp() {
        Host host = open("Reader Sample");
        View page = page(host);
        System.out.println(host.screen());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.pdfImage).getVisibility());
        Bitmap sharp = bitmap(page.findViewById(R.id.hqView));
        // a.pdf: a green page, a white band near its foot
        assertColour(Color.rgb(85, 139, 47), sharp.getPixel(sharp.getWidth() / 2, sharp.getHeight() / 4));
        assertColour(Color.WHITE, sharp.getPixel(sharp.getWidth() / 2, sharp.getHeight() * 85 / 100));
    }
}
