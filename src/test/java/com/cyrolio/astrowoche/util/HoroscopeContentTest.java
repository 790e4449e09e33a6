/*
 * Loads week, day and love horoscopes through HoroscopeContentUtils against the stub server,
 * checking both the parsed content and the database caching. A first request goes over the network
 * and calls back later, so the test waits for it. A repeated or related request for stored data
 * must call back before the request method returns. Texts are checked against
 * stubs/server/texts.txt. Update calls returning 1 show that each stored row is updated under its
 * own id.
 */
package com.cyrolio.astrowoche.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyrolio.astrowoche.Backend;
import com.cyrolio.astrowoche.model.DayHoroscope;
import com.cyrolio.astrowoche.model.LoveHoroscope;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.model.WeekHoroscope;
import com.cyrolio.astrowoche.persistence.DayHoroscopePersistenceController;
import com.cyrolio.astrowoche.persistence.LoveHoroscopePersistenceController;
import com.cyrolio.astrowoche.persistence.SignInfoPersistenceController;
import com.cyrolio.astrowoche.persistence.WeekHoroscopePersistenceController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeContentTest {

    /**
     * A bare activity used only as the context for requests and persistence controllers.
     */
    private Activity activity;
    private List<String> texts;

    @Before
    public void setUp() throws Exception {
        Backend.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Read relative to the working directory. These are the lines a served text must be one
        // of.
        texts = Files.readAllLines(Paths.get("stubs/server/texts.txt"), StandardCharsets.UTF_8);
    }

    @Test
    public void weekHoroscopesOfAllSignsAreStoredAndThenServedFromTheDatabase() throws Exception {
        // The callback result is held in an AtomicReference so the wait condition can see it.
        AtomicReference<WeekHoroscope> loaded = new AtomicReference<WeekHoroscope>();
        HoroscopeContentUtils.requestWeekHoroscopeData(activity, Sign.getSignFor(activity, 3), loaded::set);
        Backend.runUntil(() -> loaded.get() != null);
        assertEquals(3, loaded.get().getSign().getPosition());
        assertTrue(texts.contains(loaded.get().getText()));
        assertTrue(loaded.get().getIntro().contains("Beruf:"));
        // One network request stored all twelve week horoscopes. That is why the request for
        // position 10 below can be answered without the network.
        assertEquals(12, new WeekHoroscopePersistenceController(activity).getAllHoroscopes().size());

        // answered at once, without the network
        AtomicReference<WeekHoroscope> cached = new AtomicReference<WeekHoroscope>();
        HoroscopeContentUtils.requestWeekHoroscopeData(activity, Sign.getSignFor(activity, 10), cached::set);
        // Non-null right after the call with no wait, so the callback ran synchronously from the
        // database.
        assertNotNull(cached.get());
        assertEquals(10, cached.get().getSign().getPosition());
        // a stored entry is updated under its own id
        assertEquals(1, new WeekHoroscopePersistenceController(activity).updateWeekHoroscope(cached.get()));
    }

    @Test
    public void secondRequestForTheSameDayComesFromTheDatabase() throws Exception {
        AtomicReference<DayHoroscope> loaded = new AtomicReference<DayHoroscope>();
        HoroscopeContentUtils.requestDayHoroscopeData(activity, Sign.getSignFor(activity, 2), loaded::set);
        Backend.runUntil(() -> loaded.get() != null);
        AtomicReference<DayHoroscope> cached = new AtomicReference<DayHoroscope>();
        // Same sign as before; this time the callback must again fire at once, and the evening
        // text must equal the loaded one.
        HoroscopeContentUtils.requestDayHoroscopeData(activity, Sign.getSignFor(activity, 2), cached::set);
        assertEquals(loaded.get().getEveningText(), cached.get().getEveningText());
        assertTrue(texts.contains(cached.get().getEveningText()));
        // stored entries are updated under their own ids, the sign facts that came along too
        assertEquals(1, new DayHoroscopePersistenceController(activity).updateDayHoroscope(cached.get()));
        // The day request stored sign infos as well, and the entry at index 2 of the list updates
        // as exactly one row.
        SignInfoPersistenceController signInfos = new SignInfoPersistenceController(activity);
        assertEquals(1, signInfos.updateSignInfo(signInfos.getAllSignInfos().get(2)));
    }

    @Test
    public void loveHoroscopeHasOneTextPerOtherSign() throws Exception {
        AtomicReference<LoveHoroscope> loaded = new AtomicReference<LoveHoroscope>();
        HoroscopeContentUtils.requestLoveHoroscopeData(activity, Sign.getSignFor(activity, 4), loaded::set);
        Backend.runUntil(() -> loaded.get() != null);
        assertEquals(4, loaded.get().getSign().getPosition());
        String[] loveTexts = loaded.get().getTexts();
        // Twelve texts, one for each sign. Each must be a served line, and the first two must
        // differ, so the array is not one text repeated.
        assertEquals(12, loveTexts.length);
        for (String text : loveTexts) {
            // The text itself is the failure message, so a foreign entry shows up by name.
            assertTrue(text, texts.contains(text));
        }
        assertNotEquals(loveTexts[0], loveTexts[1]);
        LoveHoroscopePersistenceController loves = new LoveHoroscopePersistenceController(activity);
        assertEquals(1, loves.updateLoveHoroscope(loves.getAllHoroscopes().get(4)));
    }
}
