/*
 * Loads the table from the same resource as the MIDlet. It checks that every text a menu or page
 * shows is non-empty, that the about text wraps to at least two lines, and that every lowercased
 * character in the table is one the font draws.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StringTableTest {

	@Test
	public void theTableLoadsAsTheMidletLoadsItWithEveryShownTextDrawable() throws Exception {
		StringTable.loadStrings("/text");
		int[][] shown = { GameScreen.mainMenu, GameScreen.optionsMenu, GameScreen.newGameMenu,
				GameScreen.dayActions, GameScreen.workActions, GameScreen.socialActions,
				GameScreen.homeActions, { 40, 0, 1, 4, 5, 69, 70, 71, 73 } };
		for (int[] ids : shown)
			for (int id : ids)
				assertTrue("text " + id, StringTable.strings[id].length() > 0);
		assertTrue(GameScreen.wrapText(StringTable.strings[73], 124, 1).length >= 2);

		String drawn = "абвгдежзийклмнопрстуфхцчшщъыьэюяdfgijlnqrsuvwyz.,!?:;-0123456789@©'+ \n";
		for (int id = 0; id < StringTable.strings.length; id++)
			for (char ch : StringTable.strings[id].toLowerCase().toCharArray())
				assertTrue("text " + id + " has " + ch, drawn.indexOf(ch) >= 0);
	}
}
