/*
 * Plays one MIDI resource at a time through a single MIDP Player owned by a static singleton, with
 * static methods forwarding to instance methods while that singleton exists. A sound index picks a
 * name, whose ".mid" resource is loaded, realized, prefetched and started; asking again for the
 * current index restarts the existing player without reloading it. A static volume level is shared
 * by all calls, and 0 means sound is disabled. After release closes the player and drops the
 * singleton, every static call does nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer 
{
	/**
	 * The static methods check this for null, so setting it to null in release turns them into
	 * no-ops.
	 */
	public static SoundPlayer instance = new SoundPlayer();

	/**
	 * Also serves as the on/off flag (0 means disabled), and applyVolume passes it to
	 * VolumeControl.setLevel.
	 */
	private static int volume = 60; // [0 - 100]
    
	private static final String[] soundNames = {
		"s0",
		"s1",
		"s2",
	};
	
	
	///////////////////////////////////////////////////////////////////////////
	/**
	* Loads and closes every midi except the first one to preload them
	*/
	static final void prefetchAll() {
        // Starts at 1, so soundNames[0] is skipped, and each player is closed as soon as it has
        // been loaded.
        for (int i = 1; i < soundNames.length; ++i) {
            loadPlayer(soundNames[i], 1).close();
        }
    }
	
	static final boolean isEnabled() {
        return (volume != 0);
    }
	
	static final void enable() {
		// Always restores the fixed level 60, then restarts the last sound if one is loaded.
		volume = 60;
		resume();
	}

	static final void disable() {
		// Stops first and keeps the player and index, so a later resume can restart the same
		// sound.
		stop();
		volume = 0;
	}

    public static final void stop() {
        if (instance != null) {
        	instance.stopIfPlaying();
        }
    }

    public static final void play(int indx) {
        // While disabled the request is dropped entirely, so currentIndex still names the earlier
        // sound.
        if (instance != null && isEnabled()) {
        	instance.playSound(indx);
        }
    }
    
    public static final void resume() {
        if (instance != null) {
        	instance.resumeCurrent();
        }
    }
    
    public static final void release() {
        if (instance != null) {
        	instance.closePlayer();
            
        	// nullify singleton
        	instance = null;
        }
    }
    
    
	//////////////////////////////////////////////////////////////////////////
	private Player player = null;
	/**
	 * -1 means no sound is loaded, and resumeCurrent relies on this.
	 */
	private int currentIndex = -1;

    
	private SoundPlayer() {}
	
    /**
     * Returns null if the resource is missing or creating or prefetching fails, after logging. The
     * name "s1" maps to "s1.mid", found relative to this class.
     */
    private static Player loadPlayer(String soundName, int loop) {
    	InputStream is = instance.getClass().getResourceAsStream(soundName + ".mid");
    	if (is == null)
    		return null;

    	try {
    		Player player = Manager.createPlayer(is, "audio/midi");
    		try 
    		{
    			player.realize();
    			player.prefetch();
    			player.setLoopCount(loop);
    			return player;
    		} 
    		catch (Exception ex) {
    			System.out.println("error prefetching " + soundName);
    			ex.printStackTrace();
    			player.close();
    			return null;
    		}
    	}    
    	catch (Exception ex) {
    		System.out.println("error loading " + soundName);
    		ex.printStackTrace();
    		return null;
    	}
    	finally {
    		try {
    			// Runs in the finally block, so the stream is closed on success and on failure
    			// alike.
    			is.close();
            } catch (Exception ignored) {}
    	}
    }
    
    private void closePlayer() {
    	if (player != null) {
    		try {
    			player.stop();
    			player.deallocate();
    			player.close();
    		} catch (Exception ignored) {}
    	}
        // Reset even when stopping fails, so the next playSound loads a new player.
        player = null;
        currentIndex = -1;
    }

    public final void applyVolume() {
    	if (player != null) {
    		try {
        		VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
        		if (vc != null) {
        			vc.setLevel(volume);
        		}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    
    private void playSound(int indx) {
		System.out.println("PNSound._play(" + indx + ")" + " / Siemens");
		
    	if (player != null) {
    		try {
    			// For the same index the player is started only if it is not already STARTED, so a
    			// sound that is still playing keeps going.
    			if (currentIndex == indx) {
    				if (player.getState() != Player.STARTED) {
             			player.start();
    				}
     				return;
    			}

    			// For a different index the old player is closed and replaced by a newly loaded
    			// one.
    			player.close();
    	       	player = loadPlayer(soundNames[indx], 1);
    			currentIndex = indx;

    			applyVolume();

    			player.start();
    		}
    		catch (Exception ex) {
        		ex.printStackTrace();
    			closePlayer();
    		}
    	}

    	else {
    		try {
    	       	player = loadPlayer(soundNames[indx], 1);
    			currentIndex = indx;
    			applyVolume();
    			player.start();
    		}
    		catch (Exception ex) {
        		ex.printStackTrace();
    			closePlayer();
    		}
    	}
		
		System.out.println("  --> this.indx=" + currentIndex);
		System.out.println("  --> player=" + player);
    }

	private void stopIfPlaying() {
		if (player != null) {
			// Only a STARTED player is stopped, and both the player and the index are kept.
			if (player.getState() == Player.STARTED) {
				try {
					player.stop();
				}
				catch (Exception ex) {}
			}
		}
	}
	
	private void resumeCurrent() {
		if (currentIndex >= 0) {
			playSound(currentIndex);
		}
	}
}
