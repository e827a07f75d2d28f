import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Exit and a new start, each start with the game's classes loaded anew by the host, as a phone
 * runs the game in a fresh VM; the host's record store outlives them.
 */
public class RestartTest {

	@Test
	public void exitSavesAndANewStartRestoresAndScoresTheVisit() throws Exception {
		// Without the system class loader the host loads the game's classes itself, so they are
		// read by reflection.
		Phone.start();
		Phone.press(Phone.SELECT);
		// sound off, then the first meal: +10
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.SELECT);
		Phone.press(Phone.RIGHT_SOFT, Phone.SELECT, Phone.SELECT);
		assertEquals(10, Phone.get("GameScreen", "score"));
		// the last visit moves back a day, so that the next start is a return on another day
		Object visits = ((Object[]) Phone.get("GameScreen", "stats"))[0];
		java.lang.reflect.Field lastTime = visits.getClass().getDeclaredField("lastTime");
		lastTime.setAccessible(true);
		// A day back: the next start is then a return on another day, which scores +5 and shows
		// text 47.
		lastTime.setLong(visits, lastTime.getLong(visits) - 24L * 60 * 60 * 1000);

		Object game = MIDletBridge.getCurrentMIDlet();
		// Taken before the exit, while the old run's loader is still current.
		Class<?> sound = Class.forName("SoundPlayer", true, game.getClass().getClassLoader());
		// UP from the first options item wraps to the last one, which exits.
		Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.SELECT);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
		assertNull("sound released", Phone.field(sound, null, "instance"));
		// The old run's screen class is left in state -1.
		assertEquals(-1, Phone.field(game.getClass().getClassLoader().loadClass("GameScreen"), null, "state"));
		assertArrayEquals("saved: sound off, score, level", new int[] { 0, 10, 0 }, Phone.saved());

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Phone.waitForSplash();
		assertNotSame(game.getClass(), MIDletBridge.getCurrentMIDlet().getClass());
		assertEquals("score and the visit's +5", 15, Phone.get("GameScreen", "score"));
		assertEquals(0, Phone.get("GameScreen", "level"));
		assertEquals("sound off", 0, Phone.get("SoundPlayer", "volume"));
		assertEquals(40, ((int[]) Phone.get("GameScreen", "optionsMenu"))[1]);
		Object[] stats = (Object[]) Phone.get("GameScreen", "stats");
		// Two visits: the first start and this one.
		assertEquals(2, Phone.field(stats[0].getClass(), stats[0], "count"));
		assertEquals(1, Phone.field(stats[1].getClass(), stats[1], "count"));
		String[] strings = (String[]) Phone.get("StringTable", "strings");
		String shown = (String) Phone.get("GameScreen", "currentMessage");
		// Only the first wrapped line of the text is on screen, so it is compared as a prefix.
		assertTrue(shown, shown.length() > 0 && strings[47].startsWith(shown));
	}
}
