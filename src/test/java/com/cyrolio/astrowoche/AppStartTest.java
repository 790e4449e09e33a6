/*
 * Runs the app start end to end against the stub server. The first test follows the splash into
 * the main screen and checks the day texts of sign 0 against a second request and the server's
 * text file, the analytics screen hit, and that push registration reaches the server. The second
 * test pauses the splash before it finishes loading and checks that the main screen is started
 * only after resuming, and only once.
 */
package com.cyrolio.astrowoche;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cyrolio.android.util.DateUtils;
import com.cyrolio.astrowoche.activity.SingleContainerActivity;
import com.cyrolio.astrowoche.activity.SplashActivity;
import com.cyrolio.astrowoche.model.DayHoroscope;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.persistence.DayHoroscopePersistenceController;
import com.cyrolio.astrowoche.util.AstrowocheUtils;
import com.cyrolio.astrowoche.util.HoroscopeContentUtils;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashRegistersForPushAndOpensTheTrackedDayHoroscopeOfTheDefaultSign() throws Exception {
        StubServer server = Backend.server();
        Backend.registerBilling();

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version 1.0 (1)", ((TextView) splash.findViewById(R.id.version_text)).getText().toString());
        Intent[] next = new Intent[1];
        // The one-element array lets the polling lambda keep the intent it finds. Polling ends
        // once the splash has started its next activity.
        Backend.runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(SingleContainerActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity main = Robolectric.buildActivity(SingleContainerActivity.class, next[0]).setup().get();
        // Waits until the evening view exists and has text, which is taken to mean that the day's
        // data is on screen.
        Backend.runUntil(() -> {
            TextView evening = main.findViewById(R.id.text_evening);
            return evening != null && evening.getText().length() > 0;
        });
        assertEquals("Horoskop", main.getActionBar().getTitle());
        // the day's three texts of the default sign, as the server sent them
        AtomicReference<DayHoroscope> day = new AtomicReference<DayHoroscope>();
        // day.get() is read straight after this call, so the test relies on the callback having
        // run before requestDayHoroscopeData returns.
        HoroscopeContentUtils.requestDayHoroscopeData(main, Sign.getSignFor(main, 0), day::set);
        assertEquals(day.get().getMorningText(), ((TextView) main.findViewById(R.id.text_morning)).getText().toString());
        assertEquals(day.get().getNoonText(), ((TextView) main.findViewById(R.id.text_noon)).getText().toString());
        assertEquals(day.get().getEveningText(), ((TextView) main.findViewById(R.id.text_evening)).getText().toString());
        // The file path is relative to the working directory. The noon text must be one of the
        // file's lines.
        List<String> texts = Files.readAllLines(Paths.get("stubs/server/texts.txt"), StandardCharsets.UTF_8);
        assertTrue(texts.contains(day.get().getNoonText()));
        assertEquals("Widder", ((TextView) main.findViewById(android.R.id.text1)).getText().toString());
        // &cd is the screen-name field of an analytics hit. The day horoscope page must have been
        // reported as Tageshoroskop.
        assertTrue(GoogleAnalytics.getInstance(main).newTracker(R.xml.app_tracker).getHits().stream()
                .anyMatch(hit -> "Tageshoroskop".equals(hit.get("&cd"))));

        // Push registration reaches the server later, so the server's log is polled for a line
        // starting with "moses createToken".
        Backend.runUntil(() -> server.recorded().stream().anyMatch(line -> line.startsWith("moses createToken")));
    }

    @Test
    public void splashLeftEarlyOpensTheMainScreenOnceAfterComingBack() throws Exception {
        Backend.server();
        Backend.registerBilling();
        // The splash is paused right after setup, as if it were left before its work finished.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup().pause();
        SplashActivity splash = controller.get();
        // Today, snapped by DateUtils in the app's default locale, is the date used to look up the
        // stored horoscope.
        Calendar today = Calendar.getInstance(AstrowocheUtils.getDefaultLocale());
        DateUtils.snapToDay(today);
        // A stored horoscope for today and sign 0 marks the splash's loading as done.
        Backend.runUntil(() -> new DayHoroscopePersistenceController(splash).getHoroscopeForDateAndSign(today.getTime(), Sign.getSignFor(splash, 0)) != null);
        // Three more seconds of looper time while the splash is paused must still start nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Resuming starts the main screen. A second pause and resume must not start it again.
        controller.resume();
        Backend.runUntil(() -> shadowOf(splash).getNextStartedActivity() != null);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
