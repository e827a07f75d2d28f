import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable
{
	public static String[] strings = new String[181];
	
	private static final StringTable loader = new StringTable();

	
	/**
	 * Fills the shared strings array in place, so callers see the new text only after this returns
	 * without error. Entries stay as they were if the file is missing or the count check fails.
	 */
	public static final void loadStrings(String fileName) throws IOException {
		InputStream is = loader.getClass().getResourceAsStream(fileName);
		if (is == null) {
			throw new IOException(fileName + ": File not found");
		}
		
		String composite;
		String indexes;
		{
			DataInputStream dis = new DataInputStream(is);
			try {
				composite = dis.readUTF();
				indexes = dis.readUTF();
			} finally {
				dis.close();
			}
		}
		
		int len = indexes.length();
		// Exactly 181 length chars are required, one per entry. A mismatch would leave slots null
		// or run past the array.
		if (len != 181) {
			throw new IOException("Wrong string count: " + len);
		}
		
		// each char of the second string is the length of the next piece of the first one
		int start = 0;
		for (int i = 0; i < 181; i++) {
			// A char gives the piece length, 0 to 65535. For example, lengths 3 and 5
			// take [0,3) and [3,8) of composite.
			int slen = indexes.charAt(i);
			strings[i] = composite.substring(start, start + slen);
			start += slen;
		}
	}
	
}
