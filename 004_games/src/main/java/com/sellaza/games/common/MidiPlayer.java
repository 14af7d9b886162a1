/*
 * Wraps a single media player that plays a MIDI stream, once or looped. The constructor detects
 * the media API, then creates, realizes and prefetches the player and registers itself as its
 * listener; play and stop do nothing when the API was not found. The playing flag is shared
 * between play, stop and the listener callback, which clears it when the media ends.
 */
package com.sellaza.games.common;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {
    private String mediaType = null;
    private int repeatMode;
    public boolean playing;
    private Player player;
    private int midiSupported;

    public MidiPlayer( InputStream midiLoop, int repeatMode ) {
        this.repeatMode = repeatMode;
        // The check yields 1 or 0 and play and stop gate on that value; when it is 0 the player is
        // never created.
        midiSupported = isMidiSupported();
        try {
            String model = new String(System.getProperty("microedition.platform"));
        } catch (Exception ex) { }
        if(midiSupported == 1) {
            mediaType = "audio/midi";
            try {
                player = Manager.createPlayer(midiLoop, mediaType);
                player.addPlayerListener(this);
                // Realizing and prefetching here acquires resources up front so start in play
                // begins sooner; any failure is rethrown as an unchecked init error.
                player.realize();
                player.prefetch();
            } catch (IOException ex1) {
                throw new RuntimeException("XPlayer init error: " + ex1.getMessage());
            } catch (NullPointerException ex1) {
                throw new RuntimeException("XPlayer init error: " + ex1.getMessage());
            } catch (Exception ex1) {
                throw new RuntimeException("XPlayer init error: " + ex1.getMessage());
            }
        }
    }

    public final void play(int repeatCount) {
        if (playing) stop();
        try {
            // Only repeat modes 0 and 1 allow playback; any other value given to the constructor
            // makes play a no-op.
            boolean correctRepeatMode = (repeatMode == 0 || repeatMode == 1) ? true : false; 
            if (correctRepeatMode) {
               if (midiSupported == 1) {
                   // A loop count of -1 means endless in the media API, so play(0) loops forever
                   // while play(3) plays three times from the start.
                   if (repeatCount == 0) repeatCount = -1; // loop infinitely
                   playing = true;
                   player.setMediaTime(0);
                   player.setLoopCount(repeatCount);
                   player.start();
               }
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (ArithmeticException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void stop() {
        if(midiSupported == 1){
            try {
                if (playing) {
                    player.stop();
                    playing = false;
                }
            } catch(Exception e) { }
        }
    }

    private int isMidiSupported() {
        int supported = 0;
        try {
            Class.forName("javax.microedition.media.Player");
            supported = 1;
        } catch (ClassNotFoundException e) { 
        } catch (IllegalArgumentException e) {
        }
        return supported; 
    }     
    
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.STARTED) playing = true;
        // Clearing the flag at end of media means the next play skips its stop call.
        if (event == PlayerListener.END_OF_MEDIA) playing = false;
    }

    public final void close() { 
        player.close(); 
    }
}
