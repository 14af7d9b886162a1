/*
 * Wraps one MMAPI Player built from an in-memory WAV (type 0) or MIDI (type 1) byte array,
 * realized and prefetched at construction. Each play call checks the matching sfxEnabled or
 * musicEnabled switch in BaseCanvas. Toggling those switches therefore affects later calls without
 * rebuilding the player.
 */
package com.sellaza.games.common;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	Player player;
	private int soundType; // 0 = fx 1 = BGM
	String mimeType = null;
	ByteArrayInputStream stream;

	public SoundPlayer(byte[] sndData, int sndType) {
        String excStr = "XPlayer init error: ";
        soundType = sndType;
        // Checks if the sound is FX or BGM, then sets the mimeType string.
		if (soundType == 0) mimeType = "audio/x-wav";
		else if (soundType == 1) mimeType = "audio/midi";
		try {
			stream = new ByteArrayInputStream(sndData);
            player = Manager.createPlayer(stream, mimeType);
            player.realize();
            player.prefetch();
		} catch (NullPointerException exc) {
			// Creation failures become RuntimeExceptions prefixed with a fixed label.
			throw new RuntimeException(excStr + exc.getMessage());
		} catch (Exception exc) {
			throw new RuntimeException(excStr + exc.getMessage());
		}
	}

	public final void play(int loops) {
		try {
            boolean playFlag = false;
            if (BaseCanvas.sfxEnabled && soundType == 0) playFlag = true;
            if (BaseCanvas.musicEnabled && soundType == 1) playFlag = true;
            if (playFlag) {
                // A loops value of 0 means loop forever and is mapped to the Player convention of
                // -1. Errors while starting are only printed.
                if (loops == 0) loops = -1;
				player.setLoopCount(loops);
				player.start();
			}
		} catch (IllegalArgumentException exc) { exc.printStackTrace();
		} catch (NullPointerException exc) { exc.printStackTrace();
		} catch (ArithmeticException exc) { exc.printStackTrace();
        } catch (Exception exc) { exc.printStackTrace(); }
	}

	public final void stop() {
		try {
			player.stop();
			// Rewinding makes the next play begin from the start, and any failure here is ignored.
			player.setMediaTime(0L);
		} catch (Exception exc) {}
	}
	
}
