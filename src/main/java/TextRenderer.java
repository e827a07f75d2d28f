/*
 * Draws lowercase text with bitmap fonts in one of three sizes, chosen by mode 0, 1 or 2. setText
 * maps each character to a glyph: letters index a letter strip image through a cumulative offset
 * table, and all other characters index a symbol strip and are marked by the top bit, with unknown
 * characters falling back to the last symbol. It also totals the pixel width, allowing a one-pixel
 * overlap between neighbours. draw positions the text by its anchor using that width, then clips
 * to each glyph's cell and draws the whole strip shifted so only that glyph shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
	// Font images
	private static Image rusSmallFont;
	private static Image rusTitleFont;
	private static Image rusFont;
	
	private static Image numSmallFont;
	private static Image numTitleFont;
	private static Image numFont;

	// Font description (their layout)
	private static final int[] rusWidths = { 
		0, 7, 14, 21, 27, 35, 41, 50, 56, 62, 68, 75, 82, 89, 95, 102, 108, 
		114, 121, 128, 134, 143, 150, 157, 163, 170, 178, 186, 194, 200, 207,
		216, 222, 229, 235, 242, 245, 251, 257, 263, 270, 277, 284, 291, 298, 
		307, 314, 320, 330
	};
	/**
	 * Cumulative x offsets into the letter strip: glyph i spans entry i up to entry i+1, so 'а'
	 * (index 0) is 7 px wide.
	 */
	private static final int[] rusTitleWidths = { 
		0, 7, 14, 21, 27, 35, 41, 50, 56, 62, 68, 75, 82, 89, 95, 102, 108,
		114, 121, 128, 134, 143, 150, 157, 163, 170, 178, 186, 194, 200, 207, 
		216, 222, 229, 235, 242, 245, 251, 257, 263, 270, 277, 284, 291, 298, 
		307, 314, 320, 330
	};
	/**
	 * The same scheme for the small strip, where 'а' is 5 px wide.
	 */
	private static final int[] rusSmallWidths = {
		0, 5, 10, 15, 20, 27, 32, 39, 44, 49, 54, 59, 65, 72, 77, 82, 
		87, 92, 97, 102, 107, 114, 119, 125, 130, 137, 145, 151, 
		158, 163, 168, 175, 180, 185, 190, 195, 198, 203, 208, 213, 
		218, 223, 228, 233, 238, 245, 250, 255, 265
	};
	/**
	 * Symbol offsets follow the same rule, indexed by position in the symbols string: the width of
	 * symbol i is entry i+1 minus entry i.
	 */
	private static final int[] symbolOffsets = {
		-1, 3, 7, 10, 16, 19, 23, 28, 35, 40, 46, 52, 58, 65, 71, 77, 83, 89, 98, 114,
		118, 123, 127
	};
	private static final int[] symbolTitleOffsets = {
		-1, 3, 7, 10, 16, 19, 23, 28, 35, 40, 46, 52, 58, 65, 71, 77, 83, 89, 98, 114,
		118, 123, 127
	};
	private static final int[] symbolSmallOffsets = {
		-1, 3, 6, 9, 14, 17, 20, 24, 29, 33, 38, 43, 48, 53, 58, 63, 68, 73, 80, 94, 97,
		102, 106
	};
	
	private String text;
	/**
	 * Holds one index per character, where a set top bit means the symbol strip is used.
	 */
	private int[] glyphs;
	private int width;
	/**
	 * Selects the table and image set: 0 title, 1 regular, 2 small.
	 */
	public int mode;
	
	
	public TextRenderer() {}

	public TextRenderer(String text, int mode) {
		setText(text, mode);
	}
	
	/**
	 * Gives the same values that draw uses as the glyph cell height.
	 */
	public static final int lineHeight(int mode) {
		switch (mode) {
		case 0: return 10;
		case 1: return 10;
		default: return 9;
		}
	}
	
	public final String toString() {
		return text;
	}
	
	public final void setText(String text, int mode) {
		clear();
		// With null text the renderer stays cleared, so draw does nothing.
		if (text == null)
			return;
		this.mode = mode;
		
		// Lowercased because the letter table holds only lowercase characters.
		this.text = text.toLowerCase();

		// Loads all six images together on the first call, and every instance then shares them.
		if (rusFont == null) {
			rusFont = GameScreen.loadImage("rus");
			rusTitleFont = GameScreen.loadImage("rustitle");
			rusSmallFont = GameScreen.loadImage("russmall");
			
			numFont = GameScreen.loadImage("num");
			numTitleFont = GameScreen.loadImage("numtitle");
			numSmallFont = GameScreen.loadImage("numsmall");
		}
		
		String symbols = ".,!?:;-0123456789@©'+ ";
		String cyrillic = "абвгдежзийклмнопрстуфхцчшщъыьэюя";
		String latin = "dfgijlnqrsuvwyz";
		
		this.glyphs = new int[this.text.length()];
		// Starts at 1 and each glyph subtracts 1 for the overlap: "аб" in mode 1 gives 1-1+7-1+7 =
		// 13.
		this.width = 1;
		
		int[] widths = null;
		int[] symOff = null;
		switch (mode) {
		case 0: widths = rusTitleWidths; symOff = symbolTitleOffsets; break;
		case 1: widths = rusWidths; symOff = symbolOffsets; break;
		case 2: widths = rusSmallWidths; symOff = symbolSmallOffsets; break;
		}

		for (int c = 0; c < this.glyphs.length; c++)
		{
			this.width--;
			
			char ch = this.text.charAt(c);

			// Latin letters follow the 32 Cyrillic ones, so 'd' gets index 32.
			this.glyphs[c] = (cyrillic+latin).indexOf(ch);
			if (this.glyphs[c] < 0)
			{
				// symbols are taken from the number font and flagged with the top bit
				this.glyphs[c] = symbols.indexOf(ch);
				if (this.glyphs[c] < 0)
					this.glyphs[c] = symbols.length() - 1;
				
				this.width += symOff[this.glyphs[c] + 1] - symOff[this.glyphs[c]];
				// The flag is set only after the width lookup, because a flagged value cannot
				// index the table.
				this.glyphs[c] |= 0x80000000;
			}
			else
				this.width += widths[this.glyphs[c] + 1] - widths[this.glyphs[c]]; 
		}
	}
	
	public final void clear() {
		this.text = null;
		this.glyphs = null;
	}
	
	public final void draw(Graphics g, int x, int y, int anchor) {
		if (this.text == null)
			return;
		// The caller's clip is narrowed to a fixed 132 by 176 rectangle, and this saved clip is
		// restored after each glyph.
		g.clipRect(0, 0, 132, 176);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int penX = x;
		int penY = y;
		int yOff = 0;
		switch (mode) {
		case 0:	yOff = 10; break;
		case 1: yOff = 10; break;
		case 2: yOff = 9; break;
		}
		// BOTTOM raises the text by the cell height, and HCENTER and RIGHT shift it left by half
		// or all of the width.
		if ((anchor & Graphics.BOTTOM) != 0)
			penY -= yOff;
		if ((anchor & Graphics.HCENTER) != 0)
			penX -= this.width >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			penX -= this.width;

		int[] widths = null;
		int[] symOff = null;
		switch (mode) {
		case 0: widths = rusTitleWidths; symOff = symbolTitleOffsets; break;
		case 1: widths = rusWidths; symOff = symbolOffsets; break;
		case 2: widths = rusSmallWidths; symOff = symbolSmallOffsets; break;
		}
		
		Image img = null;
		int glyphX = 0, glyphWidth = 0;
		for (int c = 0; c < this.glyphs.length; c++)
		{
			if ((this.glyphs[c] & 0x80000000) != 0)
			{
				switch (mode) {
				case 0: img = numTitleFont; break; 
				case 1: img = numFont; break;
				case 2: img = numSmallFont; break;
				}

				glyphX = symOff[this.glyphs[c] & 0x7fffffff];
				glyphWidth = symOff[(this.glyphs[c] & 0x7fffffff) + 1] - glyphX;
			}
			else
			{
				switch (mode) {
				case 0: img = rusTitleFont; break; 
				case 1: img = rusFont;      break;
				case 2: img = rusSmallFont; break;
				}
				
				glyphX = widths[this.glyphs[c]];
				glyphWidth = widths[this.glyphs[c] + 1] - glyphX;
			}
			
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			// Clips to the glyph cell, then draws the whole strip shifted left by glyphX so only
			// this glyph appears.
			g.clipRect(penX, penY, glyphWidth, yOff);
			g.clipRect(0, 0, 132, 176);
        	g.drawImage(img, penX - glyphX, penY, Graphics.LEFT | Graphics.TOP);
			
			// Advances one pixel less than the glyph width, matching the overlap counted in
			// setText.
			penX += glyphWidth - 1;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Uses the same lookup as setText but returns the raw width without the overlap. ch is not
	 * lowercased, so an uppercase letter gets the fallback symbol's width.
	 */
	public static final int charWidth(char ch, int mode)
	{
		String symbols = ".,!?:;-0123456789@©'+ ";
		String cyrillic = "абвгдежзийклмнопрстуфхцчшщъыьэюя";
		String latin = "dfgijlnqrsuvwyz";
		
		int[] widths = null;
		int[] symOff = null;
		
		switch (mode) {
		case 0: widths = rusTitleWidths; symOff = symbolTitleOffsets; break;
		case 1: widths = rusWidths; symOff = symbolOffsets; break;
		case 2: widths = rusSmallWidths; symOff = symbolSmallOffsets; break;
		}
		
		int i;
		if ((i = (cyrillic+latin).indexOf(ch)) < 0)
		{
			if ((i = symbols.indexOf(ch)) < 0)
				i = symbols.length() - 1;
			
			return symOff[i + 1] - symOff[i];
		}
		else 
			return widths[i + 1] - widths[i];
	}
}
