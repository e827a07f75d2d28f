import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * The record of one kind of event: the player's visits, or one of the actions. Days are
 * calendar days in the phone's time zone.
 */
public final class StatRecord
{
	private static final long DAY = 24L * 60 * 60 * 1000;

	int count;       // records ever made
	long lastTime;   // when the latest record was made, in ms; 0 when none
	long interval;   // ms between the record before and the latest one; 0 until there are two
	int recent;      // records made on the calendar day of the latest one
	int repeats;     // days in a row before the latest record's day that also had a record


	/**
	 * Records now. Example: records yesterday and today give recent 1 and repeats 1, a second
	 * record today then gives recent 2.
	 */
	final void update() {
		long now = new Date().getTime();
		// With no record yet lastTime is 0, so days is far above 1: recent starts at 1 and repeats
		// at 0.
		long days = daysBetween(lastTime, now);
		if (days == 0) {
			recent++;
		} else {
			// Any other gap breaks the row, including a negative one after the clock is set back.
			repeats = (days == 1) ? repeats + 1 : 0;
			recent = 1;
		}
		// The first record has nothing earlier to measure from, so interval stays 0.
		if (count > 0) {
			interval = now - lastTime;
		}
		lastTime = now;
		count++;
	}

	/**
	 * Reads the fields in the order save writes them, then brings them to today, so that the
	 * checks made before update see today's figures.
	 */
	final void load(DataInputStream dis) throws IOException {
		count = dis.readInt();
		lastTime = dis.readLong();
		interval = dis.readLong();
		recent = dis.readInt();
		repeats = dis.readInt();

		long days = daysBetween(lastTime, new Date().getTime());
		// A latest record on an earlier day means there is none today yet.
		if (days != 0) {
			recent = 0;
		}
		// A record yesterday still carries the row on if one comes today, so only an older one
		// clears it.
		if (days > 1) {
			repeats = 0;
		}
	}

	final void save(DataOutputStream dos) throws IOException {
		dos.writeInt(count);
		dos.writeLong(lastTime);
		dos.writeLong(interval);
		dos.writeInt(recent);
		dos.writeInt(repeats);
	}

	final void reset() {
		count = 0;
		lastTime = 0;
		interval = 0;
		recent = 0;
		repeats = 0;
	}

	/**
	 * Calendar days from the day of one time to the day of another. Rounding keeps days of 23 or
	 * 25 hours, when the clocks change, at one day.
	 */
	private static long daysBetween(long from, long to) {
		// Example: across a 23-hour day the midnights are 82,800,000 ms apart, and adding half a
		// day gives 126,000,000, which divides to 1.
		return (midnight(to) - midnight(from) + DAY / 2) / DAY;
	}

	private static long midnight(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime().getTime();
	}
}
