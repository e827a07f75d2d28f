/*
 * Stand-in for the phone's javax.microedition.media.Manager. The emulator's own Manager makes
 * players for "audio/midi" only and returns null for the game's "audio/x-mid"; this one hands
 * the MIDI stream on to the emulator's MIDI player. It lies ahead of the emulator's jar on the
 * test and start class paths and is not part of the MIDlet suite.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		MidiAudioPlayer player = new MidiAudioPlayer();
		player.open(stream, type);
		MIDletBridge.addMediaPlayer(player);
		return player;
	}
}
