/*
 * Walks the app start the way a user would see it. It waits for the splash to start the main
 * screen, then for the morning text to fill, then prints the action bar title and the shown texts
 * and saves PNG screenshots of both screens. A stub server is started only if none is already
 * listening on its port, and only a server started here is stopped at the end.
 */
package com.cyrolio.astrowoche;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app on Robolectric as a device would: the host's part only. It is not a test (the
 * name does not end in Test): run it with `mvn -B test -Dtest=Launch
 * -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Reuses any server already listening on StubServer.PORT. server then stays null, so the
        // finally block leaves that server running.
        StubServer server = isServerListening() ? null : new StubServer(Paths.get(""));
        if (server != null) {
            server.start();
        }
        try {
            // The Play Store's billing service, as a device would have it.
            Backend.registerBilling();

            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent[] next = new Intent[1];
            Backend.runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
            System.out.println("splash started " + next[0].getComponent().getClassName());
            screenshot(splash, "splash.png");

            Activity main = Robolectric.buildActivity(SingleContainerActivity.class, next[0]).setup().get();
            Backend.runUntil(() -> {
                TextView morning = main.findViewById(R.id.text_morning);
                return morning != null && morning.getText().length() > 0;
            });
            System.out.println("action bar: " + main.getActionBar().getTitle());
            // Lists every visible non-empty text in the fragment container.
            printTexts(main.findViewById(R.id.detail_fragment_container));
            screenshot(main, "main.png");
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Tries a TCP connection to localhost with a 500 ms timeout. Any IOException, whether refusal
     * or timeout, counts as no server.
     */
    private static boolean isServerListening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", StubServer.PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Walks the view tree depth first and prints each shown TextView that has text. A hidden or
     * empty TextView is skipped, and any other view that is not a ViewGroup prints nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Draws the decor view into an ARGB bitmap of its laid-out size and writes it as a PNG. NATIVE
     * graphics mode is what produces real pixels. A root with width or height 0 makes createBitmap
     * throw.
     */
    private static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result is ignored, and the directory may already exist.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screens/" + name);
    }
}
