/*
 * Robolectric tests that carry issue 105 from the storefront into the reader through the Host
 * helper and check that each page's objects are built, shown, hidden and opened as the issue's
 * object files describe. Objects include boxes, images, galleries, widgets, media and links. Most
 * tests begin with open(), which taps Download and then View and leaves the reader on top. Pages
 * are turned with goToPage, and objects are found by their objectId, which serves as the view id.
 * Each tap or page turn is followed by settle(), so queued work has run before any assertion. A
 * tap that starts a screen leaves that screen as host.activity(), and leave() finishes it and
 * checks the reader is back.
 */
package com.alrefen.imcreader.renderer;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.TogglableViewPager;
import com.alrefen.imcreader.renderer.objects.EventAction;
import com.alrefen.imcreader.renderer.objects.FullScreenGallery;
import com.alrefen.imcreader.renderer.objects.FullScreenPanZoom;
import com.alrefen.imcreader.renderer.objects.FullScreenPanoramaObject;
import com.alrefen.imcreader.renderer.objects.FullScreenRotatingImage;
import com.alrefen.imcreader.renderer.objects.FullscreenMapView;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.ObjectDelegate;
import com.alrefen.imcreader.renderer.objects.ObjectView;
import com.alrefen.imcreader.renderer.objects.OverlayAudioObject;
import com.alrefen.imcreader.renderer.objects.RendererWebView;
import com.alrefen.imcreader.renderer.objects.SoundManager;
import com.alrefen.imcreader.storefront.SimpleWebView;
import com.alrefen.imcreader.start.Host;
import com.alrefen.imcreader.util.FileHelper;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {

    /** Opens the Reader Sample as a user does: Download, then View; the reader is on top. */
    static Host open() {
        // settle() is chained so the storefront's startup work is done before the first tap; the
        // result of tapping Download is not checked, but View must match or the test fails here.
        Host host = Host.launch(MainActivity.class, null).settle();
        host.tap("Download");
        host.settle();
        assertTrue(host.tap("View"));
        host.settle();
        // Every later cast to RendererActivity depends on this check.
        assertTrue(host.activity() instanceof RendererActivity);
        return host;
    }

    /**
     * The page index is zero-based: page(host, 1) is the second page.
     */
    static void page(Host host, int page) {
        ((RendererActivity) host.activity()).goToPage(page);
        host.settle();
    }

    static View obj(Host host, int id) {
        View view = host.activity().findViewById(id);
        // Fails with the object id in the message, so callers never cast a null view.
        assertNotNull("object " + id, view);
        return view;
    }

    /** Taps the object and returns the screen it opens (the Host follows started activities). */
    static Activity tap(Host host, int id) {
        // The settle after the click lets a started activity come to the top before
        // host.activity() is read.
        obj(host, id).performClick();
        host.settle();
        return host.activity();
    }

    static void leave(Host host) {
        // Only valid when a screen was opened over the reader, since the reader must be on top
        // once this one finishes.
        host.activity().finish();
        host.settle();
        assertTrue(host.activity() instanceof RendererActivity);
    }

    /** The URL the custom interface overlay shows, or null. */
    static String overlay(Host host) {
        // The overlay's first child is a container that holds the interface's WebView only when
        // the page has one; an empty container yields null, which the page B check relies on.
        ViewGroup ci = (ViewGroup) ((ViewGroup) host.activity().findViewById(R.id.overlayView)).getChildAt(0);
        // shadowOf reads the URL the WebView was asked to load, without any network.
        return ci.getChildCount() == 0 ? null : shadowOf((WebView) ci.getChildAt(0)).getLastLoadedUrl();
    }

    static boolean shown(Host host, int id) {
        // Compares against VISIBLE only, so INVISIBLE and GONE both count as not shown.
        return obj(host, id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void readerShowsEachPagesObjectsAndItsCustomInterface() throws Exception {
        Host host = open();
        // Page A: box, png / pdf / jpg images, a box nested in a box, and the onLoad actions run.
        assertTrue(shown(host, 1));
        for (int image : new int[] {2, 3, 4}) {
            // The first child of each image object is its ImageView, which must have received a
            // drawable.
            assertNotNull("image " + image, ((ImageView) ((ViewGroup) obj(host, image)).getChildAt(0)).getDrawable());
        }
        // Object 32 is the inner box, so its parent view must be box 31.
        assertEquals(obj(host, 31), obj(host, 32).getParent());
        // These states come from the page's onLoad actions: 27 hidden, 28 and 29 shown.
        assertTrue(!shown(host, 27) && shown(host, 28) && shown(host, 29));
        // Only the suffix is compared, because the prefix is the download directory.
        assertTrue(overlay(host).endsWith("/105/ci/menu/index.html"));
        // Page B has no overlay; the last page asks for the menu again.
        page(host, 1);
        assertNull(overlay(host));
        page(host, 5);
        assertTrue(overlay(host).endsWith("/105/ci/menu/index.html"));
        // The objects of the pages left behind no longer listen to the window's layout passes.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object listeners = field.get(host.activity().getWindow().getDecorView().getViewTreeObserver());
        Field data = listeners.getClass().getDeclaredField("mData");
        data.setAccessible(true);
        for (Object listener : (List<?>) data.get(listeners)) {
            // A listener that is an inner class of ObjectView keeps its enclosing view in this$0,
            // so the owner is that view; any other listener is its own owner.
            Field outer = listener.getClass().getEnclosingClass() == ObjectView.class ? listener.getClass().getDeclaredField("this$0") : null;
            if (outer != null) {
                outer.setAccessible(true);
            }
            Object owner = outer != null ? outer.get(listener) : listener;
            // Any InteractiveObject that still owns a layout listener must be attached, so views
            // of the pages left behind have removed theirs.
            assertTrue(!(owner instanceof InteractiveObject) || ((View) owner).isAttachedToWindow());
        }
    }

    @Test
    public void tapActionsShowAndHideObjectsAndGroupsAndRunUris() throws Exception {
        Host host = open();
        // Starting state: object 21 hidden, and 22 and 23 (group 7, per the comments below) shown.
        assertTrue(!shown(host, 21) && shown(host, 22) && shown(host, 23));
        tap(host, 20); // showObject 21, hideGroup 7
        assertTrue(shown(host, 21) && !shown(host, 22) && !shown(host, 23));
        tap(host, 24); // hideObject 21, showGroup 7
        assertTrue(!shown(host, 21) && shown(host, 22) && shown(host, 23));
        tap(host, 25); // showObjectHideGroup
        assertTrue(shown(host, 21) && !shown(host, 22) && !shown(host, 23));

        // hideObject on an object whose children are plain views (an image) hides it.
        Field delegate = InteractiveObject.class.getDeclaredField("objectDelegate");
        delegate.setAccessible(true);
        ((ObjectDelegate) delegate.get(obj(host, 20))).processEventAction(
                new Gson().fromJson("{\"actionType\":\"hideObject\",\"objectId\":2}", EventAction.class));
        assertTrue(!shown(host, 2));

        // The uriString action opens SimpleWebView with the page address in its url extra.
        Activity web = tap(host, 30); // uriString: a web page
        assertTrue(web instanceof SimpleWebView);
        assertTrue(web.getIntent().getStringExtra("url").endsWith("/support.html"));
    }

    @Test
    public void navigationAndHyperlinksGoToPageWebMailAndStore() {
        Host host = open();
        // Object 5 targets stackorder 4, which the pager reports as zero-based item 3.
        tap(host, 5); // stackorder 4
        assertEquals(3, ((TogglableViewPager) host.activity().findViewById(R.id.viewPager)).getCurrentItem());
        // Back to the first page, where the link objects 7, 8 and 9 are.
        page(host, 0);
        Activity web = tap(host, 7);
        assertTrue(web instanceof SimpleWebView);
        assertTrue(web.getIntent().getStringExtra("url").endsWith("/support.html"));
        // Returning to the reader is needed before objects 8 and 9 can be tapped.
        leave(host);
        tap(host, 8);
        tap(host, 9);
        // host.external records intents sent outside the app, in tap order, so index 0 is the mail
        // link from object 8 and index 1 the store link from object 9.
        assertEquals(2, host.external.size());
        assertEquals("editor@example.com", host.external.get(0).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("market://details?id=com.alrefen.imcreader", host.external.get(1).getDataString());
    }

    @Test
    public void subscriptionLinksReturnToTheStorefrontsSubscriptions() {
        Host host = open();
        tap(host, 11); // showinternal://subscribe
        // The internal subscribe link leaves the reader for the storefront, opened on its
        // subscriptions tab.
        assertTrue(host.activity() instanceof MainActivity);
        assertEquals(MainActivity.SUBSCRIBE_TAB, ((TogglableViewPager) host.activity().findViewById(R.id.fragmentContainer)).getCurrentItem());

        // Reopens the reader from the Issues tab to try the purchase link.
        host.tap("Issues");
        host.settle();
        assertTrue(host.tap("View"));
        host.settle();
        tap(host, 10); // buysubscription://sub.monthly: its purchase starts and the stand-in refuses it
        // The purchase path returns to the storefront and a dialog is left showing.
        assertTrue(host.activity() instanceof MainActivity);
        assertNotNull(host.dialog());

        // A subscription the feed does not know: the subscription choices show instead.
        host.tap("View");
        host.settle();
        host.tap("OK");
        ((RendererActivity) host.activity()).processLink("buysubscription://sub.unknown");
        host.settle();
        assertEquals(MainActivity.SUBSCRIBE_TAB, ((TogglableViewPager) host.activity().findViewById(R.id.fragmentContainer)).getCurrentItem());
    }

    @Test
    public void pageWidgetsWorkInlineAndOpenFullScreen() {
        Host host = open();
        page(host, 1);
        // Gallery: the right arrow moves one image on.
        View gallery = obj(host, 40);
        // The right arrow should scroll the strip by one image, which is the gallery's full width.
        gallery.findViewById(R.id.galleryRightArrow).performClick();
        host.settle();
        HorizontalScrollView strip = (HorizontalScrollView) gallery.findViewById(R.id.galleryScrollView);
        // computeScroll advances the pending smooth scroll; without it getScrollX would still read
        // its starting value.
        strip.computeScroll(); // the frame that would draw it
        assertEquals(gallery.getWidth(), strip.getScrollX());
        // Inline pan-zoom shows its image; the inline panorama strings its four images.
        assertNotNull(((ImageView) ((ViewGroup) obj(host, 45)).getChildAt(0)).getDrawable());
        // Three first-child steps lead to the panorama's strip, which must hold its four images.
        assertEquals(4, ((ViewGroup) ((ViewGroup) ((ViewGroup) obj(host, 47)).getChildAt(0)).getChildAt(0)).getChildCount());
        // The inline HTML widget and the game load their issue files.
        for (int id : new int[] {42, 44}) {
            WebView view = (WebView) ((ViewGroup) obj(host, id)).getChildAt(0);
            // One pattern covers both widgets: object 42 under widgets/html and object 44 under
            // widgets/game.
            assertTrue(shadowOf(view).getLastLoadedUrl().matches("file:///.*/105/widgets/(html|game)/index.html"));
        }

        // screens[i] is the activity expected when ids[i] is tapped, so the two arrays must keep
        // the same order and length.
        Class<?>[] screens = {FullScreenGallery.class, FullScreenPanZoom.class, FullScreenPanoramaObject.class,
                FullScreenRotatingImage.class, FullscreenMapView.class};
        int[] ids = {41, 46, 48, 50, 51};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i], tap(host, ids[i]).getClass());
            // The map screen is checked further: its first marker carries the title and a latitude
            // within 1e-6.
            if (ids[i] == 51) {
                SupportMapFragment map = (SupportMapFragment) ((FragmentActivity) host.activity()).getSupportFragmentManager().findFragmentById(R.id.map);
                Marker pin = map.getMap().getMarkers().get(0);
                assertEquals("Editorial office", pin.getTitle());
                assertEquals(51.5074, pin.getPosition().latitude, 1e-6);
            }
            // Returning after each screen keeps the next tap on the reader.
            leave(host);
        }
        long t = SystemClock.uptimeMillis();
        // A bare ACTION_DOWN at (2, 2), not a click, is what opens the HTML widget full screen as
        // RendererWebView.
        obj(host, 43).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        host.settle();
        assertTrue(host.activity() instanceof RendererWebView);
        assertTrue(host.activity().getIntent().getStringExtra("url").endsWith("/105/widgets/html/index.html"));
    }

    @Test
    public void mediaAndScrollingContent() throws Exception {
        Host host = open();
        // The directory issue 105 was downloaded into; expected media paths are built from it.
        String dir = FileHelper.getDownloadDirectory("105", false);
        page(host, 2);

        // Page index 2 holds the media objects; the inline audio plays through the reader's
        // private audioPlayer, read by reflection.
        tap(host, 60); // inline audio
        Field player = RendererActivity.class.getDeclaredField("audioPlayer");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(host.activity())).isPlaying());
        tap(host, 61); // the overlay player
        // The overlay player is a fragment found by its tag; with no title tag in the file, the
        // file name is what appears on screen.
        assertNotNull(host.activity().getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT));
        assertNotNull(host.find("chime.wav")); // the file has no title tag
        assertTrue(SoundManager.getInstance().isPlaying());

        VideoView video = (VideoView) ((ViewGroup) obj(host, 62)).getChildAt(0);
        // The video object's VideoView is given the full path under the download directory.
        assertEquals(dir + "/media/video/clip.mp4", shadowOf(video).getVideoPath());

        // Scrolling content: its large image in tiles and its box, and the objects of its file.
        ViewGroup tiles = (ViewGroup) ((ViewGroup) obj(host, 65)).getChildAt(0);
        // More than one child means the large image was split into several tiles.
        assertTrue(tiles.getChildCount() > 1);
        // Objects 66 to 68 come from the scrolling content's own object file.
        for (int id : new int[] {66, 67, 68}) {
            assertTrue(shown(host, id));
        }
    }

    @Test
    public void objectsWithMissingFilesOrNullKeysStillWork() throws Exception {
        // Same start as open(), but stopping before View so the second page's object file can be
        // rewritten before the reader reads it.
        Host host = Host.launch(MainActivity.class, null).settle();
        host.tap("Download");
        host.settle();
        // The second page's objects: files that are not there (as before a download ends), and
        // keys left out or null.
        String dir = FileHelper.getDownloadDirectory("105", false);
        String web = Host.server().baseUrl() + "/support.html";
        // Two gallery images whose file does not exist, shared by several objects below.
        String none = "{'0':{'path':'media/none.png'},'1':{'path':'media/none.png'}}";
        // The JSON is written with single quotes and every one is turned into a double quote
        // before writing, so no value here may contain an apostrophe.
        Files.write(Paths.get(dir, "pages/b/objects.json"), ("{'objects':{"
                + "'0':{'type':'htmlwidget','objectId':80,'alpha':1,'isUrl':1,'path':'" + web + "','fullScreen':0},"
                + "'1':{'type':'360','objectId':81,'objectWidth':100,'objectHeight':100,'alpha':1,'images':" + none + ",'loop':null},"
                + "'2':{'type':'gallery','objectId':82,'objectWidth':360,'objectHeight':240,'alpha':1,'images':" + none + ",'leftButtonPath':null,'rightButtonPath':'media/none.png'},"
                + "'3':{'type':'gallery','objectId':83,'objectWidth':120,'objectHeight':80,'alpha':1,'images':" + none + ",'rightButtonPath':'media/none.png','fullScreenOnly':1},"
                + "'4':{'type':'panZoom','objectId':84,'objectWidth':240,'objectHeight':180,'alpha':1,'path':'media/none.png'},"
                + "'5':{'type':'panZoom','objectId':85,'objectWidth':120,'objectHeight':90,'alpha':1,'path':'media/none.png','fullScreenOnly':1},"
                + "'6':{'type':'panorama','objectId':86,'objectWidth':400,'objectHeight':120,'alpha':1,'path':'/media/panorama','imageCount':4,'initialOffset':100},"
                + "'7':{'type':'box','objectId':87,'objectWidth':50,'objectHeight':50,'alpha':null,'hidden':1},"
                + "'8':{'type':'box','objectId':88,'alpha':1,'onLoad':{'0':{'actionType':'showObject','transitionDuration':0,'objectId':87}}},"
                + "'9':{'type':'box','objectId':89,'objectWidth':200,'objectHeight':100,'alpha':1,'objectJson':'pages/b/nested.json'},"
                + "'10':{'type':'panorama','objectId':90,'objectWidth':400,'objectHeight':120,'alpha':1,'path':'/media/none','imageCount':1},"
                + "'11':{'type':'panorama','objectId':91,'objectWidth':120,'objectHeight':72,'alpha':1,'path':'/media/none','imageCount':1,'fullScreen':1}}}").replace('\'', '"').getBytes());
        // The nested file's only box has no objectId, so it is reached below only by counting
        // children of box 89.
        Files.write(Paths.get(dir, "pages/b/nested.json"),
                "{\"objects\":{\"0\":{\"type\":\"box\",\"objectWidth\":50,\"objectHeight\":50,\"alpha\":1}}}".getBytes());
        assertTrue(host.tap("View"));
        host.settle();
        page(host, 1);

        // With isUrl set, the widget loads path unchanged as a web address.
        assertEquals(web, shadowOf((WebView) ((ViewGroup) obj(host, 80)).getChildAt(0)).getLastLoadedUrl());
        assertNotNull(obj(host, 81));
        View gallery = obj(host, 82);
        gallery.findViewById(R.id.galleryRightArrow).performClick();
        host.settle();
        HorizontalScrollView strip = (HorizontalScrollView) gallery.findViewById(R.id.galleryScrollView);
        strip.computeScroll();
        assertEquals(gallery.getWidth(), strip.getScrollX());
        // initialOffset 100 becomes the scrollX of the panorama's first child.
        assertEquals(100, ((ViewGroup) obj(host, 86)).getChildAt(0).getScrollX());
        // Box 87 is written hidden, yet shows, because box 88's onLoad runs showObject on it.
        assertTrue(shown(host, 87));
        // The nested file's box is counted only after a layout pass is requested and run.
        obj(host, 89).requestLayout();
        host.settle();
        assertEquals(1, ((ViewGroup) obj(host, 89)).getChildCount());

        // fullScreenOnly and fullScreen objects open their full-screen activities even though
        // their image files are missing, while their inline counterparts 90 and 84 still exist on
        // the page.
        assertEquals(FullScreenGallery.class, tap(host, 83).getClass());
        leave(host);
        assertNotNull(obj(host, 90));
        assertEquals(FullScreenPanoramaObject.class, tap(host, 91).getClass());
        leave(host);
        assertNotNull(obj(host, 84));
        assertEquals(FullScreenPanZoom.class, tap(host, 85).getClass());
    }
}
