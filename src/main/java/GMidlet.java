import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// Мидлет игры: загружает тексты и запускает игровой экран
public final class GMidlet extends MIDlet
{
	/**
	 * Set by the constructor, so the tests can reach the running midlet's display through it.
	 */
	static GMidlet instance;

	// Версия набора, которую страница "об игре" дописывает ко второй строке
	static String infoText = "";

	private GameScreen screen = null;

	public GMidlet() {
		instance = this;
	}

	/**
	 * Starts the game once; a later call after a pause leaves it to GameScreen.showNotify.
	 */
	protected final void startApp() throws MIDletStateChangeException {
		if (screen != null)
			return;
		String version = getAppProperty("MIDlet-Version");
		// Without the property nothing is appended to the about line.
		if (version != null)
			infoText = version;
		try {
			StringTable.loadStrings("/text");
		} catch (IOException e) {
			// The game cannot run without its texts, so the start is refused.
			throw new MIDletStateChangeException(e.getMessage());
		}
		screen = new GameScreen();
		Display.getDisplay(this).setCurrent(screen);
		new Thread(screen).start();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
