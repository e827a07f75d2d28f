import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless host with the phone's profile, presses its keys
 * through the host's display and reads the game's state through the game's own class loader.
 */
final class Phone {
	/**
	 * Key codes as the phone profile's display receives them. Digit keys go in as their
	 * characters' codes.
	 */
	static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, SELECT = -26;

	/** Starts GMidlet and waits until the splash asks for a key. */
	static void start(String... args) throws Exception {
		// Two extra places for the device option and its file, and one for the midlet class, which
		// goes last.
		String[] all = new String[args.length + 3];
		all[0] = "--device";
		all[1] = "phone/device.xml";
		System.arraycopy(args, 0, all, 2, args.length);
		all[all.length - 1] = "GMidlet";
		Headless.main(all);
		waitForSplash();
	}

	static void waitForSplash() throws Exception {
		// The splash asks for a key only once its timer has passed 3000.
		waitFor(() -> (Integer) get("GameScreen", "state") == GameScreen.STATE_SPLASH
				&& (Integer) get("GameScreen", "animTimer") > 3000);
	}

	/** Presses and releases a key, each held over a few frames of the game loop. */
	static void press(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			// Fetched for each key, so the presses reach whichever midlet is current.
			DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			display.keyPressed(keyCode);
			Thread.sleep(250);
			display.keyReleased(keyCode);
			Thread.sleep(250);
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 100 tries 100 ms apart, about 10 seconds, then one last check.
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(100);
		if (!condition.call())
			throw new AssertionError("timed out");
	}

	/** A static field of the running game's class. */
	static Object get(String className, String fieldName) throws Exception {
		// Uses the running game's loader, because after a restart its classes differ from the ones
		// the test sees.
		ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		return field(Class.forName(className, true, loader), null, fieldName);
	}

	static Object field(Class<?> type, Object owner, String fieldName) throws Exception {
		Field field = type.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The message lines waiting to scroll by: current, next, then the queue. */
	static Vector<Object> messages() throws Exception {
		Vector<Object> lines = new Vector<Object>();
		lines.add(get("GameScreen", "currentMessage"));
		lines.add(get("GameScreen", "nextMessage"));
		lines.addAll((Vector<?>) get("GameScreen", "messageQueue"));
		// Current and next may both be empty, and each remove drops only the first null.
		lines.remove(null);
		lines.remove(null);
		return lines;
	}

	/** The saved game's sound flag (1 for on), score and level. */
	static int[] saved() throws Exception {
		// false: a missing store is not created, so reading fails when nothing has been saved.
		RecordStore rs = RecordStore.openRecordStore("mygirla", false);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		// Read in the order sound flag, score, level, as the first record holds them.
		return new int[] { dis.readBoolean() ? 1 : 0, dis.readInt(), dis.readInt() };
	}
}
