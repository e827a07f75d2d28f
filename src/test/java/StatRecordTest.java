/*
 * Checks StatRecord against the real clock by moving lastTime back whole days instead of waiting.
 * It also checks that save and load round-trip every field, and that load clears an old record's
 * day figures.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class StatRecordTest {
	static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Reads into a fresh record, so the result reflects load's adjustment to today and not only
	 * the saved bytes.
	 */
	private static StatRecord saveAndLoad(StatRecord record) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		record.save(new DataOutputStream(bytes));
		StatRecord loaded = new StatRecord();
		loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		return loaded;
	}

	@Test
	public void updateCountsTheDayTheRowOfDaysAndTheInterval() {
		StatRecord r = new StatRecord();
		r.update();
		assertEquals(1, r.count);
		assertEquals(1, r.recent);
		assertEquals(0, r.repeats);
		assertEquals(0, r.interval);
		r.update();
		assertEquals("same day", 2, r.recent);
		assertEquals(0, r.repeats);

		// Moving the last record back one day makes this update land on the next calendar day, so
		// repeats rises.
		r.lastTime -= DAY;
		r.update();
		assertEquals("next day", 1, r.recent);
		assertEquals(1, r.repeats);
		assertTrue(r.interval >= DAY);
		r.lastTime -= DAY;
		r.update();
		assertEquals(2, r.repeats);

		// Two days back leaves a day without a record, so repeats falls to 0.
		r.lastTime -= 2 * DAY;
		r.update();
		assertEquals("a skipped day", 1, r.recent);
		assertEquals(0, r.repeats);
		assertEquals(5, r.count);
	}

	@Test
	public void loadRestoresWhatSaveWroteAndBringsAnOldRecordToToday() throws Exception {
		StatRecord r = new StatRecord();
		r.update();
		r.lastTime -= DAY;
		r.update();
		r.update();
		StatRecord today = saveAndLoad(r);
		assertEquals(3, today.count);
		assertEquals(r.lastTime, today.lastTime);
		assertEquals(r.interval, today.interval);
		assertEquals(2, today.recent);
		assertEquals(1, today.repeats);

		// A last record from yesterday keeps repeats but clears recent; one from two days ago
		// clears both.
		r.lastTime -= DAY;
		StatRecord yesterday = saveAndLoad(r);
		assertEquals(0, yesterday.recent);
		assertEquals(1, yesterday.repeats);

		r.lastTime -= DAY;
		StatRecord older = saveAndLoad(r);
		assertEquals(0, older.recent);
		assertEquals(0, older.repeats);
		assertEquals(3, older.count);
	}
}
