/*
 * Wraps the Nokia sound API behind a mode value: each public-facing call returns at once for state
 * 0, goes to the Nokia helpers for state 1, and does nothing for 2 or the initial -1. The order
 * needed is enable, then setup (which allocates the sounds array and tone), then prepare before
 * play2, stop2 or release2 on an index. Clip bytes come from a jar resource and feed a Sound per
 * index, parallel to the names and loop modes.
 */
package com.sellaza.games.FoulPlay;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager {

    static final String[] mimeTypes = {"audio/midi", "audio/x-wav" , "", ""};

    /** Selected mode of operation.  */
    int state = -1;

    int enable () {
        // Sets and returns 1, the only mode whose branches do work.
        return state = 1;
    }

    private String[] resourceNames;
    private int[] loopModes;
    void setup(String[] resNames, int[] loopModes) {
        this.resourceNames = resNames;
        this.loopModes = loopModes;
        if (state == 0) return;
        if (state == 1) {
            // One slot per resource name, so indices match resourceNames and loopModes; slots stay
            // null until loadSound fills them.
            sounds = new Sound[resNames.length];
            tone = new com.nokia.mid.sound.Sound((int)1397, (long)300);
        }
        else if (state == 2) {
        }
    }

    Sound tone;
    Sound[] sounds;

    void prepare(int which, MIDlet plat) {
        if (state == 0) return;

        if (state == 1) {
            loadSound(which);
        }
        else if (state == 2) {
        }
    }

    void play2(int which, int loop) {
        if (state == 0) return;

        if (state == 1) {
            playSound(which, loop);
        }
        else if (state == 2) {
        }
    }

    public void stop2(int which) {
        if (state == 0) return;
        if (state == 1) {
            stopSound(which);
        }
        else if (state == 2) {
        }
    }

    public void release2(int which) {
        if (state == 0) return;

        if (state == 1) {
            releaseSound(which);
        }
        else if (state == 2) {
        }
    }

    // Nokia sound API specific methods.

    private boolean loadSound (int which) {

        // Only entries with a loop mode other than 0 or 1 are loaded here.
        if (loopModes[which] == 0 || loopModes[which] == 1) return false;

        // A null result leaves the slot unchanged and reports false.
        byte[] data = readResource(resourceNames[which], FoulPlayMain.instance);
        if (data == null) return false;

        int looping = 0;
        // The second constructor argument is 1 only for mode 2; any other mode past the check
        // above, for example 3, passes 0.
        if (loopModes[which] == 2) looping = 1;

        sounds[which] = new com.nokia.mid.sound.Sound(data, looping);
        return true;
    }

    public void playTone(int vol){
      try{
        // An IllegalArgumentException for the given volume is swallowed, so the tone just does not
        // sound.
        tone.play(vol);
      }catch(IllegalArgumentException ia){
      }
    }

    private void playSound (int which, int loopType) {

        // Covers indices never loaded, refused by loadSound, or released.
        if (sounds[which] == null) return;

        // Stop every sound before starting the requested one.
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) sounds[i].stop();
        }
        if (sounds[which].getState() == 1) {
            try {
                // A loop type of -2 reaches play as 0.
                if(loopType == -2){
                    loopType = 0;
                }
                sounds[which].play(loopType);
            }
            catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                return;
            }
        }
    }

    private void stopSound (int which) {
        if (sounds[which] == null) return;
        sounds[which].stop();
    }

    private void releaseSound (int which) {
        if (sounds[which] == null) return;
        sounds[which].release();
        // Clearing the slot makes later play, stop or release on this index do nothing until
        // prepare loads it again.
        sounds[which] = null;
    }

    static byte[] readResource (String location, MIDlet midlet) {

        // The path is resolved through the MIDlet's class, and the stream is read one byte at a
        // time until read returns -1.
        java.io.InputStream in = midlet.getClass().getResourceAsStream(location);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
           int ea ;
           while( (ea =   in.read())!= -1 ){
               out.write(ea);
           }
        }
        catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            try {
                out.close();
                out = null;
            }
            catch (java.io.IOException ioe_2) {
                ioe_2.printStackTrace();
            }
            return null;
        }
        try {
            in.close();
            in = null;
        }
        catch (java.io.IOException ioe_3) {
            ioe_3.printStackTrace();
        }

        // The bytes are taken out before out is closed.
        byte[] ret = out.toByteArray();
        try {
            out.close();
            out = null;
        }
        catch (java.io.IOException ioe_2) {
            ioe_2.printStackTrace();
        }

        return ret;
    }
}
