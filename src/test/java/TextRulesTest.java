/*
 * Tests wrapText, TextRenderer and addPoints directly, without the host; a Graphics subclass
 * stands in for the screen and records where each glyph is drawn.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the menus, pages and messages rest on. */
public class TextRulesTest {

	/** Keeps the clip and records where each glyph's image is drawn. */
	static final class Recorder extends Graphics {
		/**
		 * The clip starts at 132 by 176 and clipRect is ignored, so only setClip changes what the
		 * clip getters return.
		 */
		int clipX, clipY, clipWidth = 132, clipHeight = 176;
		final List<String> drawn = new ArrayList<String>();

		public void setClip(int x, int y, int width, int height) {
			clipX = x;
			clipY = y;
			clipWidth = width;
			clipHeight = height;
		}
		public void clipRect(int x, int y, int width, int height) {
		}
		public int getClipX() { return clipX; }
		public int getClipY() { return clipY; }
		public int getClipWidth() { return clipWidth; }
		public int getClipHeight() { return clipHeight; }
		public void drawImage(Image img, int x, int y, int anchor) {
			drawn.add(x + "," + y);
		}
	}

	@Test
	public void wrapTextBreaksAtSpacesNewlinesAndLongWordsAndLetsPunctuationOverhang() {
		// 'а' and 'б' are 7 wide, the space 4, the full stop 4
		assertArrayEquals(new String[] { "аааа", "бббб" }, GameScreen.wrapText("аааа бббб", 40, 1));
		// Two newlines in a row produce an empty line.
		assertArrayEquals(new String[] { "аа", "", "бб" }, GameScreen.wrapText("аа\n\nбб", 124, 1));
		assertArrayEquals(new String[] { "аааа", "аааа", "аа" }, GameScreen.wrapText("аааааааааа", 30, 1));
		assertArrayEquals(new String[] { "аааа.", "а" }, GameScreen.wrapText("аааа.а", 30, 1));
		assertArrayEquals(new String[] { "аааа", "." }, GameScreen.wrapText("аааа.", 30, 1));
	}

	@Test
	public void textRendererOverlapsGlyphsAndPlacesTheTextByItsAnchor() {
		// "аб" is 1 + (7-1) + (7-1) = 13 wide; 'б' starts at 7 in the font image
		TextRenderer tr = new TextRenderer("АБ", 1);
		Recorder g = new Recorder();
		tr.draw(g, 66, 20, Graphics.TOP | Graphics.LEFT);
		tr.draw(g, 66, 20, Graphics.TOP | Graphics.HCENTER);
		tr.draw(g, 66, 20, Graphics.BOTTOM | Graphics.RIGHT);
		// Each x is where the font image is placed so that its glyph lands in position. With LEFT,
		// 'а' is at 66 and 'б' at 66 + 6 − 7 = 65. With HCENTER the text starts at 66 − 13/2 = 60,
		// giving 60 and 59. With RIGHT it starts at 66 − 13 = 53, giving 53 and 52, and BOTTOM
		// lifts y from 20 to 10.
		assertEquals("[66,20, 65,20, 60,20, 59,20, 53,10, 52,10]", g.drawn.toString());
		assertEquals(7, TextRenderer.charWidth('а', 1));
		// '$' is not in the test's list of drawable characters, yet it still measures 4.
		assertEquals(4, TextRenderer.charWidth('$', 1));
	}

	@Test
	public void addPointsNeverTakesTheScoreBelowZero() {
		// Taking 5 from a score of 3 stops at 0, and the points line reports the −3 actually
		// taken. At 0 nothing changes, so no points line is added.
		GameScreen.score = 3;
		GameScreen.addPoints("ой", -5);
		assertEquals(0, GameScreen.score);
		assertEquals("ой", GameScreen.currentMessage);
		assertEquals("очки: -3", GameScreen.nextMessage);

		GameScreen.currentMessage = GameScreen.nextMessage = null;
		GameScreen.addPoints("ой", -5);
		assertEquals(0, GameScreen.score);
		assertNull("no points line when nothing changed", GameScreen.nextMessage);
	}
}
