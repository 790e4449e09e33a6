/*
 * Tests RemoteContentUtils.getRemoteContent against an address that cannot be reached and against
 * a local JDK HttpServer. The unreachable cases check the error dialog's text and buttons at each
 * importance level, and that closing the retry progress dialog ends the retry loop after the one
 * retry already scheduled. The reachable case records the raw query and the Authorization header
 * on the server side, then checks that repeated requests do not keep adding threads.
 */
package com.cyrolio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.Request;
import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteContentUtilsTest {

    /**
     * Asks for content where nothing listens and returns the error dialog of the first failure.
     */
    private static AlertDialog unreachable(Activity activity, RemoteContentUtils.RemoteContentImportantLevel level,
            AtomicInteger failures) throws Exception {
        // Params, credentials and the response listener are all null. Only the error callback
        // matters here, and it counts each failed attempt.
        RemoteContentUtils.getRemoteContent(activity, R.string.class, "http://localhost:9/", Request.Method.GET, null, null,
                RemoteContentUtils.RemoteContentType.STRING, level, null, error -> failures.incrementAndGet());
        // Waits for exactly the first failure, so the dialog read next is the one shown for it.
        Backend.runUntil(() -> failures.get() == 1);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unreachableContentOffersRetriesUntilTheProgressDialogIsClosed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger failures = new AtomicInteger();
        AlertDialog error = unreachable(activity, RemoteContentUtils.RemoteContentImportantLevel.REQUIRED_FOR_TASK, failures);
        // The labels are passed as literal German strings, so this assertion also depends on the
        // default resources being German.
        assertEquals(activity.getString(R.string.remote_content_error_msg_no_connection_task, "Abbrechen", "Erneut versuchen"),
                shadowOf(error).getMessage().toString());

        // The positive button retries, and a progress dialog appears. The looper is idled so that
        // the dialog exists before it is read as the latest one.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog's positive button ends the loop. The count is still 1 because the
        // planned retry has not fired yet.
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures.get());
        // the retry that was already planned runs once, and fails; then the loop has ended
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Backend.runUntil(() -> failures.get() == 2);
        // A real second of sleep plus 30 seconds of looper time give any further retry the chance
        // to run. The count staying at 2 shows that none was scheduled.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, failures.get());
    }

    @Test
    public void unreachableContentThatTheAppNeedsOffersToCloseTheApp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog error = unreachable(activity, RemoteContentUtils.RemoteContentImportantLevel.REQUIRED_FOR_APP, new AtomicInteger());
        assertEquals(activity.getString(R.string.remote_content_error_msg_no_connection_app, activity.getString(R.string.btn_close_app),
                activity.getString(R.string.btn_try_again)), shadowOf(error).getMessage().toString());
        // At this level the negative button is the close-app button, and its label is read from
        // resources.
        assertEquals(activity.getString(R.string.btn_close_app), error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void stringRequestCarriesItsParametersInTheQueryAndBasicAuthentication() throws Exception {
        AtomicReference<String> query = new AtomicReference<String>();
        AtomicReference<String> authorization = new AtomicReference<String>();
        // Port 0 makes the system pick a free loopback port, which is read back through
        // getAddress. A backlog of 0 keeps the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            query.set(exchange.getRequestURI().getRawQuery());
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            // The length 2 matches the two bytes of "ok" written next. A mismatch would leave the
            // exchange incomplete.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Bundle params = new Bundle();
            // The value holds spaces and an ampersand, so the raw query shows how they were
            // percent-encoded: a space as %20, not as +.
            params.putString("a", "Widder & Stier");
            AtomicReference<Object> response = new AtomicReference<Object>();
            RemoteContentUtils.getRemoteContent(activity, R.string.class, "http://localhost:" + server.getAddress().getPort() + "/x",
                    Request.Method.GET, params, new String[] {"u", "p"}, RemoteContentUtils.RemoteContentType.STRING,
                    RemoteContentUtils.RemoteContentImportantLevel.REQUIRED_FOR_TASK, response::set, null);
            Backend.runUntil(() -> response.get() != null);
            assertEquals("ok", response.get());
            assertEquals("a=Widder%20%26%20Stier", query.get());
            // Compared with a fixed Basic header value for the credential pair passed above.
            assertEquals("Basic dTpw", authorization.get());
            // later requests share the first one's dispatcher threads
            int threads = Thread.activeCount();
            // Three further requests. If each one started its own dispatcher threads, the active
            // count would grow past the margin of five allowed below.
            for (int i = 0; i < 3; i++) {
                response.set(null);
                RemoteContentUtils.getRemoteContent(activity, R.string.class, "http://localhost:" + server.getAddress().getPort() + "/x",
                        Request.Method.GET, null, null, RemoteContentUtils.RemoteContentType.STRING,
                        RemoteContentUtils.RemoteContentImportantLevel.REQUIRED_FOR_TASK, response::set, null);
                Backend.runUntil(() -> response.get() != null);
            }
            assertTrue(Thread.activeCount() < threads + 5);
        } finally {
            // Stopped with no delay even when an assertion fails, so neither the port nor the
            // server thread outlives the test.
            server.stop(0);
        }
    }
}
