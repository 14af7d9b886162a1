// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves:
// a tone or WAV sound that keeps its state and tells its listener, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(int freq, long duration) {
    }

    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        setState(SOUND_PLAYING);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) listener.soundStateChanged(this, newState);
        }
    }
}
