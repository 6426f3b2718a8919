package com.alrefen.imcreader.start;

import com.alrefen.imcreader.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start: Robolectric plays the device. It starts the stand-in publisher server on the
 * catalogue, starts MainActivity as the launcher would, runs until the screen settles, takes the
 * user's steps, prints what the screen shows and writes it to target/screen.png.
 * Options: -Dstart.mode=standalone|proofing|guard, -Dstart.steps="tap:Issues;tap:Download;...".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.mode(System.getProperty("start.mode", ""));
        Host host = Host.launch(MainActivity.class, null).settle();
        String steps = System.getProperty("start.steps", "");
        if (!steps.isEmpty()) {
            host.run(steps);
        }
        System.out.println("===== screen =====");
        System.out.print(host.screen());
        for (android.content.Intent intent : host.external) {
            System.out.println("(sent outside the app: " + intent + ")");
        }
        host.png(new File("target/screen.png"));
        System.out.println("===== written: target/screen.png =====");
    }
}
