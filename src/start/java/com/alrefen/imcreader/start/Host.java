package com.alrefen.imcreader.start;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import publisher.PublisherServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of a run under Robolectric, the app's host here: it starts the stand-in
 * publisher server, keeps the stack of activities that the app starts and finishes (handing
 * results back), does the system DownloadManager's fetching and the media decoder's part, and reads
 * the screen as text or PNG.
 */
public class Host {

    public static final int PORT = 8765;

    /** One activity of the stack and the request it was started for. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
    }

    public final List<Entry> stack = new ArrayList<>();
    /** Intents the app sent outside itself (web pages, mail, stores). */
    public final List<Intent> external = new ArrayList<>();
    private final Set<Long> fetched = new HashSet<>();
    /** While true the enqueued downloads are left as they are (a test sets their state itself). */
    public boolean holdDownloads;

    private static boolean androidContent;

    public static PublisherServer server() {
        if (!androidContent) {
            // Android's URL.getContent() gives the body's stream for every type; the JDK's would decode images
            URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
                @Override
                public ContentHandler createContentHandler(String mimetype) {
                    return new ContentHandler() {
                        @Override
                        public Object getContent(URLConnection connection) throws IOException {
                            return connection.getInputStream();
                        }
                    };
                }
            });
            androidContent = true;
        }
        return PublisherServer.start(PORT, new File("stubs/publisher/catalogue"));
    }

    /** Selects a mode of the white-label app by its resource qualifiers ("" for the storefront). */
    public static void mode(String name) {
        String qualifiers = "standalone".equals(name) ? "mcc999-mnc01" : "proofing".equals(name) ? "mcc999-mnc02"
                : "guard".equals(name) ? "mcc999-mnc03" : "";
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers("+" + qualifiers);
        }
    }

    public static Host launch(Class<? extends Activity> activity, Intent intent) {
        server();
        // a new process: work an earlier run left in the background ends first, so it cannot write into this one
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 200 && pool.getActiveCount() > 0; i++) {
            sleep(50);
        }
        // the device's decoder: every audio or video source the app opens plays, for a minute
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        Host host = new Host();
        host.push(activity, intent, -1);
        return host;
    }

    private void push(Class<? extends Activity> activity, Intent intent, int requestCode) {
        Entry entry = new Entry();
        entry.controller = intent == null ? Robolectric.buildActivity(activity) : Robolectric.buildActivity(activity, intent);
        entry.intent = intent;
        entry.requestCode = requestCode;
        if (!stack.isEmpty()) {
            top().controller.pause().stop();
        }
        stack.add(entry);
        entry.controller.setup();
    }

    Entry top() {
        return stack.get(stack.size() - 1);
    }

    public Activity activity() {
        return stack.isEmpty() ? null : top().controller.get();
    }

    /** One turn of the device: the main looper's due work, started and finished activities, downloads. */
    @SuppressWarnings("unchecked")
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        fetchDownloads();
        if (stack.isEmpty()) {
            return;
        }
        Activity activity = activity();
        computeScrolls(activity.getWindow().getDecorView());
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next != null) {
            Intent intent = next.intent;
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                try {
                    push((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent, next.requestCode);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                external.add(intent);
            }
        } else if (activity.isFinishing()) {
            finishTop();
        }
    }

    /** The scrolling part of a drawn frame: views that scroll by themselves (pagers) move on. */
    private static void computeScrolls(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScrolls(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void finishTop() {
        Entry done = stack.remove(stack.size() - 1);
        Activity finished = done.controller.get();
        done.controller.pause().stop().destroy();
        if (!stack.isEmpty()) {
            Entry parent = top();
            if (done.requestCode >= 0) {
                shadowOf(parent.controller.get()).receiveResult(done.intent, shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
            }
            parent.controller.restart().resume();
        }
    }

    /** Does the system's part of each request the app has enqueued: fetches it to its destination. */
    void fetchDownloads() {
        if (holdDownloads) {
            return;
        }
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        int found = 0;
        for (long id = 0; found < shadow.getRequestCount() && id < 10000; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) {
                continue;
            }
            found++;
            if (!fetched.add(id)) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
            try {
                File destination = new File(shadowRequest.getDestination().getPath());
                destination.getParentFile().mkdirs();
                long size = 0;
                try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream();
                     OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; size += n) {
                        out.write(buffer, 0, n);
                    }
                }
                shadowRequest.setTotalSize(size);
                shadowRequest.setBytesSoFar(size);
                shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
            }
        }
    }

    /** Runs the device until the screen has stayed the same for a second and a half, at most the given seconds. */
    public Host settle(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        String last = null;
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            step();
            String now = screen();
            if (!now.equals(last)) {
                last = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > 1500) {
                break;
            }
            sleep(50);
        }
        return this;
    }

    public Host settle() {
        return settle(60);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The dialog on top of the activity, if one is showing. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private PopupMenu popup() {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        return menu != null && shadowOf(menu).isShowing() ? menu : null;
    }

    /** What the screen shows, one visible text, image or page a line; the dialog and menu after the activity. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (activity() != null) {
            out.append("[").append(activity().getClass().getSimpleName()).append("]\n");
            describe(activity().getWindow().getDecorView(), out);
        }
        if (dialog() != null) {
            out.append("[dialog]\n");
            describe(dialog().getWindow().getDecorView(), out);
        }
        if (popup() != null) {
            out.append("[menu]\n");
            for (int i = 0; i < popup().getMenu().size(); i++) {
                MenuItem item = popup().getMenu().getItem(i);
                if (item.isVisible()) {
                    out.append("  ").append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)").append('\n');
                }
            }
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // the host gives web views no size: their place is their parent's
        View place = view instanceof WebView && view.getParent() instanceof View ? (View) view.getParent() : view;
        if (view.getVisibility() != View.VISIBLE || !place.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(view instanceof EditText ? "field: " : "").append(((TextView) view).getText())
                    .append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof WebView) {
            out.append("  web: ").append(((WebView) view).getUrl()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getWidth() > 0) {
            out.append("  image ").append(view.getWidth()).append('x').append(view.getHeight()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The view of the activity (or its dialog) that holds the text, scrolled into sight or not; null if none. */
    public TextView find(String text) {
        return find(dialog() != null ? dialog().getWindow().getDecorView() : activity().getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps what shows the text: a dialog button, a menu entry, or a view of the activity. */
    public boolean tap(String text) {
        if (text.startsWith("#")) {
            // a view that shows no text, by its id: "#customActionBarOverflowWrapper"
            View view = activity().findViewById(activity().getResources().getIdentifier(text.substring(1), "id", activity().getPackageName()));
            return view != null && view.performClick();
        }
        if (dialog() != null && tap(dialog().getWindow().getDecorView(), text)) {
            return true;
        }
        PopupMenu menu = popup();
        if (menu != null) {
            for (int i = 0; i < menu.getMenu().size(); i++) {
                MenuItem item = menu.getMenu().getItem(i);
                if (item.isVisible() && text.contentEquals(item.getTitle())) {
                    menu.dismiss();
                    return shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                }
            }
        }
        return activity() != null && tap(activity().getWindow().getDecorView(), text);
    }

    private static boolean tap(View view, String text) {
        for (View v = find(view, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
            if (v.hasOnClickListeners()) {
                return v.performClick();
            }
        }
        return false;
    }

    /** Types into the first empty field of the dialog or activity and presses its action key. */
    public boolean type(String text) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : activity().getWindow().getDecorView();
        EditText field = field(root);
        if (field == null) {
            return false;
        }
        field.setText(text);
        field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        return true;
    }

    private static EditText field(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void back() {
        activity().onBackPressed();
    }

    /** Writes a picture of the screen: the activity, with the dialog drawn over it. */
    public void png(File file) throws Exception {
        View root = activity().getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog() != null) {
            View dialogView = dialog().getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((width - dialogView.getWidth()) / 2f, (height - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Runs a user's steps, separated by ';': "tap:&lt;text&gt;" (or "tap:#&lt;view id&gt;"), "type:&lt;text&gt;", "back",
     * "wait:&lt;seconds&gt;" (runs the device that long), "later:&lt;minutes&gt;" (moves the host's
     * clock on), "rotate"; the device settles after each.
     */
    public void run(String steps) {
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.startsWith("tap:")) {
                if (!tap(step.substring(4))) {
                    System.out.println("(nothing shows \"" + step.substring(4) + "\")");
                }
            } else if (step.startsWith("type:")) {
                type(step.substring(5));
            } else if (step.equals("back")) {
                back();
            } else if (step.startsWith("wait:")) {
                long end = System.currentTimeMillis() + Long.parseLong(step.substring(5)) * 1000;
                while (System.currentTimeMillis() < end) {
                    step();
                    sleep(50);
                }
            } else if (step.startsWith("later:")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(step.substring(6))));
            } else if (step.equals("rotate")) {
                boolean portrait = activity().getResources().getConfiguration().orientation
                        == android.content.res.Configuration.ORIENTATION_PORTRAIT;
                RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
                top().controller.configurationChange();
                if (!activity().getWindow().getDecorView().isAttachedToWindow()) {
                    // a recreated activity is not shown by the controller: the device shows it
                    top().controller.visible();
                }
            } else if (!step.isEmpty()) {
                System.out.println("(unknown step \"" + step + "\")");
            }
            settle();
        }
    }
}
