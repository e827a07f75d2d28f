/*
 * Drives the running game through the phone host. launch starts GMidlet once for the whole class,
 * keeps the welcome line and the state that follows the splash key, and each test then presses
 * keys through Phone and reads the game's static fields. All tests share that one game, so score,
 * records, sound and the saved store carry from one test to the next. For that reason closeMenus
 * clears the menu and message fields before each test, tests that need exact counts reset their
 * records first, and scores are checked relative to a starting value.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the running game, started as the host starts it, its classes shared with the test. */
public class GameTest {

	static GameScreen screen;
	/**
	 * Copied in launch before any test runs, because closeMenus and later key presses overwrite
	 * the fields they come from.
	 */
	static String welcomeLine;
	static Object[] labelsAfterSplash;
	static int stateAfterSplash;

	@BeforeClass
	public static void launch() throws Exception {
		// The jad gives getAppProperty("MIDlet-Version") the value 1.0, which startApp keeps in
		// infoText; the about test expects that "1.0" at the end of the page's second line.
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Version: 1.0\n");
		w.close();
		// Phone.start returns only once the splash state's animTimer passes 3000, so the SELECT
		// pressed next leaves the splash.
		Phone.start("--usesystemclassloader", "--propertiesjad", jad.getPath());
		// The cast holds because startApp makes a new GameScreen the current displayable.
		screen = (GameScreen) Display.getDisplay(GMidlet.instance).getCurrent();
		welcomeLine = GameScreen.currentMessage;
		Phone.press(Phone.SELECT);
		stateAfterSplash = (Integer) Phone.get("GameScreen", "state");
		labelsAfterSplash = new Object[] { Phone.get("GameScreen", "leftLabel"), Phone.get("GameScreen", "rightLabel") };
	}

	/** Each job starts on the game screen with no menu and no message. */
	@Before
	public void closeMenus() throws Exception {
		// The fields are reset directly rather than with keys, and the pause gives the game loop
		// time to run before the test presses anything.
		GameScreen.currentMenu = null;
		GameScreen.currentMessage = null;
		GameScreen.nextMessage = null;
		GameScreen.messageQueue.removeAllElements();
		Thread.sleep(200);
	}

	/** A text's lines as showMessage and the pages wrap it. */
	private static String[] wrapped(int id) {
		// Wraps the text with the same width and last argument as the game, so tests compare
		// against what the screen actually holds.
		return GameScreen.wrapText(StringTable.strings[id], GameScreen.textWidth, 1);
	}

	/**
	 * Phone.messages lists the lines in the order current, next, then the queue, so the points
	 * line follows the text.
	 */
	private static List<String> lines(int id, String points) {
		List<String> lines = new ArrayList<String>(Arrays.asList(wrapped(id)));
		lines.add(points);
		return lines;
	}

	@Test
	public void launchPassesLogoAndSplashToTheGameScreenAndWelcomes() throws Exception {
		assertEquals(GameScreen.STATE_NORMAL, stateAfterSplash);
		assertArrayEquals(new Object[] { StringTable.strings[36], StringTable.strings[1] }, labelsAfterSplash);
		assertNotNull(GameScreen.background);
		assertEquals(wrapped(44)[0], welcomeLine);
		assertEquals(1, GameScreen.stats[0].count);
	}

	@Test
	public void actionsOfTwoGroupsScoreByTheirBranches() throws Exception {
		// Both records start empty, so the meal counts as the first ever and each count ends at 1.
		GameScreen.stats[1].reset();
		GameScreen.stats[16].reset();
		int score = GameScreen.score;
		// day group, first item: the first meal ever
		Phone.press(Phone.RIGHT_SOFT, Phone.SELECT, Phone.SELECT);
		assertEquals(score + 10, GameScreen.score);
		assertEquals(lines(74, "очки: +10"), Phone.messages());
		assertEquals(1, GameScreen.stats[1].count);

		// Clears the meal's lines so that messages() holds only the walk's lines.
		closeMenus();
		// social group, last item: a walk at level 0
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.UP, Phone.SELECT);
		// The total is cumulative: 10 for the meal plus 20 for the walk gives score + 30.
		assertEquals(score + 30, GameScreen.score);
		assertEquals(lines(149, "очки: +20"), Phone.messages());
		assertEquals(1, GameScreen.stats[16].count);
		assertNull(GameScreen.currentMenu);
	}

	@Test
	public void shoppingAgainOnTheSameDayCostsPoints() throws Exception {
		// Shopping twice in one day: with the records cleared and visits at 0, 50 becomes 55 after
		// the first shop, and the second shop takes 10, leaving 45.
		GameScreen.stats[2].reset();
		GameScreen.stats[4].reset();
		GameScreen.visits = 0;
		GameScreen.score = 50;
		screen.actionShop();
		assertEquals(55, GameScreen.score);
		screen.actionShop();
		assertEquals(45, GameScreen.score);
	}

	@Test
	public void menusMoveWrapAndGoBackWhereTheyCameFrom() throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameScreen.mainMenu, GameScreen.currentMenu);
		assertEquals(StringTable.strings[4], Phone.get("GameScreen", "rightLabel"));
		// UP at index 0 wraps to the last entry, 5, and DOWN from there wraps back to 0.
		Phone.press(Phone.UP);
		assertEquals(5, GameScreen.menuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, GameScreen.menuIndex);
		// After these number keys the work submenu is open; going back returns to the main menu at
		// index 1, the entry it was opened from.
		Phone.press('8', '5');
		assertSame(GameScreen.workActions, GameScreen.currentMenu);
		assertEquals(StringTable.strings[5], Phone.get("GameScreen", "leftLabel"));
		Phone.press(Phone.LEFT_SOFT);
		assertSame(GameScreen.mainMenu, GameScreen.currentMenu);
		assertEquals(1, GameScreen.menuIndex);
		Phone.press('2', Phone.UP, Phone.UP, Phone.SELECT);
		assertNull("back to the game", GameScreen.currentMenu);

		// From the game, the left soft key opens options; the same key inside options goes back to
		// the main menu at index 5.
		Phone.press(Phone.LEFT_SOFT);
		assertSame(GameScreen.optionsMenu, GameScreen.currentMenu);
		Phone.press(Phone.LEFT_SOFT);
		assertSame(GameScreen.mainMenu, GameScreen.currentMenu);
		assertEquals(5, GameScreen.menuIndex);
		Phone.press(Phone.SELECT, Phone.UP, Phone.UP, Phone.SELECT);
		assertSame(GameScreen.newGameMenu, GameScreen.currentMenu);
		Phone.press(Phone.LEFT_SOFT);
		assertSame(GameScreen.optionsMenu, GameScreen.currentMenu);
		assertEquals(4, GameScreen.menuIndex);
	}

	@Test
	public void levelsFollowTheScoreWithBackgroundMessageSoundAndSave() throws Exception {
		int[] pixel = new int[1];
		// At 150 points the game reaches level 1. waitFor polls every 100 ms, up to 100 times, and
		// the sleep lets the new background appear before its top-left pixel is read.
		GameScreen.score = 150;
		Phone.waitFor(() -> GameScreen.level == 1);
		Thread.sleep(100);
		GameScreen.background.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xffe8f0f8, pixel[0]);
		assertEquals(wrapped(65)[0], Phone.messages().get(0));
		assertEquals(1, Phone.field(SoundPlayer.class, SoundPlayer.instance, "currentIndex"));
		assertEquals(1, Phone.saved()[2]);

		// Dropping to 20 points returns the game to level 0, with its own pixel colour, message
		// text 66, sound index 2 and a saved level of 0.
		GameScreen.score = 20;
		Phone.waitFor(() -> GameScreen.level == 0);
		Thread.sleep(100);
		GameScreen.background.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals(0xfff4e8f0, pixel[0]);
		assertTrue(Phone.messages().contains(wrapped(66)[0]));
		assertEquals(2, Phone.field(SoundPlayer.class, SoundPlayer.instance, "currentIndex"));
		assertEquals(0, Phone.saved()[2]);
	}

	@Test
	public void soundSwitchesOffAndOnAndIsSaved() throws Exception {
		// This toggles the second options entry: its text switches between 40 and 41, and the
		// sound flag saved first in the record follows it.
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.SELECT);
		assertFalse(SoundPlayer.isEnabled());
		assertEquals(40, GameScreen.optionsMenu[1]);
		assertEquals(0, Phone.saved()[0]);
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.SELECT);
		assertTrue(SoundPlayer.isEnabled());
		assertEquals(41, GameScreen.optionsMenu[1]);
		assertEquals(1, Phone.saved()[0]);
	}

	@Test
	public void helpAndAboutPagesWrapScrollAndClose() throws Exception {
		// The help text wraps to more than 9 lines, so DOWN scrolls it by 9 and UP returns it to
		// 0.
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertSame(GameScreen.helpPage, GameScreen.currentMenu);
		assertArrayEquals(wrapped(71), GameScreen.helpLines);
		assertTrue(GameScreen.helpLines.length > 9);
		Phone.press(Phone.DOWN);
		assertEquals(9, GameScreen.scrollOffset);
		Phone.press(Phone.UP);
		assertEquals(0, GameScreen.scrollOffset);
		Phone.press(Phone.LEFT_SOFT);
		assertNull(GameScreen.currentMenu);

		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertSame(GameScreen.aboutPage, GameScreen.currentMenu);
		assertEquals(wrapped(73)[1] + "1.0", GameScreen.aboutLines[1]);
		Phone.press(Phone.LEFT_SOFT);
		assertNull(GameScreen.currentMenu);
	}

	@Test
	public void newGameAsksThenClearsOnlyOnYes() throws Exception {
		// The score and record are set beforehand so that answering the second entry visibly keeps
		// both.
		GameScreen.score = 50;
		GameScreen.stats[5].update();
		Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.SELECT, Phone.DOWN, Phone.SELECT);
		assertNull(GameScreen.currentMenu);
		assertEquals(50, GameScreen.score);
		assertTrue(GameScreen.stats[5].count > 0);

		// Answering the first entry clears everything and counts a new visit: the visit count is
		// back at 1, welcome text 44 is shown, and the saved score is 0.
		Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.SELECT, Phone.SELECT);
		assertEquals(0, GameScreen.score);
		assertEquals(0, GameScreen.level);
		assertEquals(1, GameScreen.day);
		assertEquals(0, GameScreen.stats[5].count);
		assertEquals(1, GameScreen.stats[0].count);
		assertEquals(wrapped(44)[0], Phone.messages().get(0));
		assertEquals(0, Phone.saved()[1]);
	}

	@Test
	public void hidingTheScreenPausesLoopAndSoundUntilShown() throws Exception {
		// Showing a Form hides the game screen. The loop then pauses, which the unchanged
		// messageTimer over 300 ms shows, and the player stops until the screen is current again.
		Player player = (Player) Phone.field(SoundPlayer.class, SoundPlayer.instance, "player");
		assertEquals(Player.STARTED, player.getState());
		Display.getDisplay(GMidlet.instance).setCurrent(new Form(""));
		Phone.waitFor(() -> screen.paused);
		assertNotEquals(Player.STARTED, player.getState());
		int timer = GameScreen.messageTimer;
		Thread.sleep(300);
		assertEquals(timer, GameScreen.messageTimer);

		Display.getDisplay(GMidlet.instance).setCurrent(screen);
		Phone.waitFor(() -> !screen.paused && GameScreen.messageTimer != timer);
		assertEquals(Player.STARTED, ((Player) Phone.field(SoundPlayer.class, SoundPlayer.instance, "player")).getState());
	}
}
