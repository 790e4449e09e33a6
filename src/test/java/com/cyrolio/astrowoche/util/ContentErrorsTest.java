/*
 * Checks how the horoscope page reacts when its content request fails. The stub server is replaced
 * either by nothing or by a local HTTPS server on the stub's TLS port. With no listener, the page
 * must show the no-connection dialog with a retry button. A truncated XML body must produce the
 * data-error text and dialog. An answer held back until the activity is destroyed must arrive
 * without making the test fail. Each local server is stopped in a finally block so the port is
 * free again.
 */
package com.cyrolio.astrowoche.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.fragment.HoroscopeFragment;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Without the stub server: nothing listens, or a server answers, maybe late, with a broken document. */
@RunWith(RobolectricTestRunner.class)
public class ContentErrorsTest {

    /** A server in the stub server's place, where the app asks for the horoscope content. */
    private static HttpsServer horoscopeServer() throws Exception {
        // Binds loopback on StubServer.TLS_PORT, so the app's content requests land here instead
        // of at the stub. A backlog of 0 takes the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServer.TLS_PORT), 0);
        // Uses the stub's SSL context, resolved against Paths.get(""), the working directory, so
        // the TLS setup is the same one the stub uses.
        server.setHttpsConfigurator(new HttpsConfigurator(StubServer.sslContext(Paths.get(""))));
        return server;
    }

    @Test
    public void unreachableServerOffersTheRetryDialog() throws Exception {
        // No server is started in this test, so the content request finds nothing listening.
        Backend.registerBilling();
        Activity activity = Backend.openPage(HoroscopeFragment.class, false);
        String title = activity.getString(R.string.remote_content_error_title_no_connection);
        String retry = activity.getString(R.string.btn_try_again);
        // Scans every dialog shown so far, casting each to AlertDialog. It matches only one still
        // showing, with the no-connection title and the retry text on its positive button.
        Backend.runUntil(() -> ShadowDialog.getShownDialogs().stream().map(shown -> (AlertDialog) shown)
                .anyMatch(shown -> shown.isShowing() && title.equals(shadowOf(shown).getTitle().toString())
                        && retry.equals(shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())));
    }

    @Test
    public void brokenDocumentGivesTheDataErrorDialogAndText() throws Exception {
        HttpsServer broken = horoscopeServer();
        broken.createContext("/", exchange -> {
            // The body is cut off inside an element, so the failure comes from parsing, not from
            // the connection.
            byte[] body = "<horoskop><datum>kein Datum".getBytes(StandardCharsets.UTF_8);
            // The exact length is given so the client reads the whole body before it fails on the
            // content.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            Backend.registerBilling();
            Activity activity = Backend.openPage(HoroscopeFragment.class, false);
            TextView morning = activity.findViewById(R.id.text_morning);
            // Waits for any text in the morning field, then requires that text to be the loading
            // error and not horoscope text.
            Backend.runUntil(() -> morning.getText().length() > 0);
            assertEquals(activity.getString(R.string.data_loading_error), morning.getText().toString());
            assertEquals(activity.getString(R.string.horoscope_data_msg_error_data),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // stop(0) closes without waiting, freeing the port for the next test.
            broken.stop(0);
        }
    }

    @Test
    public void answerThatComesAfterThePageClosedIsDropped() throws Exception {
        // closed holds every handler until the page is gone. asked counts requests that arrived
        // and answered counts those that were sent a reply.
        CountDownLatch closed = new CountDownLatch(1);
        AtomicInteger asked = new AtomicInteger();
        AtomicInteger answered = new AtomicInteger();
        HttpsServer late = horoscopeServer();
        // Handlers block on the latch, so a thread pool is used so that one blocked handler does
        // not stall the others.
        late.setExecutor(Executors.newCachedThreadPool());
        late.createContext("/", exchange -> {
            asked.incrementAndGet();
            try {
                closed.await();
            } catch (InterruptedException e) {
                // Wrapped in IOException because that is the only checked exception an HttpHandler
                // may throw.
                throw new IOException(e);
            }
            byte[] body = "<horoskop><datum>kein Datum".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            answered.incrementAndGet();
        });
        late.start();
        try {
            Backend.registerBilling();
            Intent intent = new Intent().putExtra(AstrowocheUtils.KEY_FRAGMENT_CLASS_NAME, HoroscopeFragment.class.getName());
            ActivityController<SingleContainerActivity> page = Robolectric.buildActivity(SingleContainerActivity.class, intent).setup();
            // Waits until a request has arrived and the page's view exists, so the reply is still
            // held back when the page closes.
            Backend.runUntil(() -> asked.get() > 0 && page.get().findViewById(R.id.text_morning) != null);
            // Takes the activity through its whole shutdown while the server is still holding the
            // reply.
            page.pause().stop().destroy();
            closed.countDown();
            // Waits until every request that arrived has been answered.
            Backend.runUntil(() -> answered.get() == asked.get());
            // Gives the client time to take in the late reply, then runs anything it posted to the
            // main looper. The test passes if none of this throws.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            late.stop(0);
        }
    }
}
