/*
 * Wraps one sound clip built from bytes at construction and plays or stops it through whichever
 * audio API the device offers. The constructor probes for MMAPI once and stores the result in
 * apiMode. play and stop branch on apiMode, using the prefetched Player under MMAPI and the Nokia
 * Sound object otherwise. Without MMAPI only WAV (type 0) data is set up, so MIDI clips stay
 * silent there. Under MMAPI each play call starts the player on a new thread, and loopingForever
 * makes later play calls return until stop clears it.
 */
package com.sellaza.common;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer implements SoundListener {

    /**
     * Plays a WAV (type 0) or MIDI (type 1) sound through MMAPI when it is
     * available, otherwise plays WAV through the Nokia sound API.
     */

    Player player;
    private Thread playerThread;
    private Runnable loopTask;
    public boolean loopingForever;
    private Sound nokiaSound;
    /**
     * 1 when javax.microedition.media.Player can be loaded and 0 otherwise; fixed at construction.
     */
    private int apiMode;
    /**
     * 0 for WAV and 1 for MIDI; play ignores any other value.
     */
    private int soundType;

    /**
     * Any failure creating or prefetching the player is rethrown as a RuntimeException whose
     * message starts with the handler text.
     */
    public SoundPlayer(byte[] sound, int type) {
        String mimeType = null;
        String handlerType = "XPlayer init error: ";
        soundType = type;
        apiMode = hasMediaApi();
        if (apiMode == 1) {
            if (type == 0) {
                mimeType = "audio/x-wav";
            } else if (type == 1) {
                mimeType = "audio/midi";
            }
            try {
                // Create an input stream for the sound
                player = Manager.createPlayer(new ByteArrayInputStream(sound), mimeType);
                player.prefetch();
            } catch (IOException e) {
                throw new RuntimeException(handlerType + e.getMessage());
            } catch (NullPointerException npe) {
                throw new RuntimeException(handlerType + npe.getMessage());
            } catch (Exception e) {
                throw new RuntimeException(handlerType + e.getMessage());
            }
        } else if (apiMode == 0) {
            if (soundType == 0) { // Nokia sound API is used for WAV only
                try {
                    nokiaSound = new Sound(sound, Sound.FORMAT_WAV);
                    nokiaSound.setSoundListener(this);
                } catch (ArithmeticException e) {
                    throw new RuntimeException(handlerType + ((ArithmeticException) e).getMessage());
                } catch (Exception e) {
                    throw new RuntimeException(handlerType + e.getMessage());
                }
            }
        } else {
            throw new RuntimeException(handlerType + " unknown sound API!");
        }
    }

    public void play(int times) {
        if ((loopingForever)) return;// a sound looping forever is not restarted
        boolean playable = false;
        try {
            if (soundType == 0) playable = true;
            if (soundType == 1) playable = true;
            if (playable) {
                if (apiMode == 1) {
                    // The initializer block runs at creation on the calling thread, so stop and
                    // setLoopCount finish before the new thread starts. times 0 becomes -1, which
                    // MMAPI treats as endless looping, because MMAPI rejects a loop count of 0.
                    loopTask = new Runnable() {
                        private int loopCount = times;

                        {
                            if (times == 0) {
                                loopCount = -1;
                            }
                            // The player is stopped first because the loop count cannot be set while it is started.
                            player.stop();
                            player.setLoopCount(loopCount);
                        }

                        public void run() {
                            try {
                                // Rewinds to the start, so each play begins from the top even
                                // after an earlier stop.
                                player.setMediaTime(0L);
                                player.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    playerThread = new Thread(loopTask);
                    playerThread.start();
                    // Set after the thread starts; later play calls return at once until stop
                    // clears it.
                    if (times == 0) loopingForever = true;
                } else if (apiMode == 0) { // no MMAPI: use the Nokia sound API
                    if (soundType == 0) { // Nokia sound API is used for WAV only
                        // Stopping first lets the state check below see SOUND_STOPPED, so a clip
                        // that is playing restarts instead of being skipped.
                        nokiaSound.stop();
                        if (nokiaSound.getState() == Sound.SOUND_STOPPED) {
                            nokiaSound.play(times);
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
        } catch (NullPointerException npe) {
        } catch (ArithmeticException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Clears loopingForever so that play works again and drops the thread reference; any error
     * from player.stop is swallowed.
     */
    public void stop() {
        if (apiMode == 1) {
            try {
                loopingForever = false;
                player.stop();
                playerThread = null;
                System.gc();
            } catch (Exception e) {
            }
        } else if (apiMode == 0) {
            if (soundType == 0) { // Nokia sound API is used for WAV only
                if (nokiaSound != null) {
                    if (nokiaSound.getState() == Sound.SOUND_PLAYING) {
                        nokiaSound.stop();
                    }
                }
            }
        }
    }

    /**
     * Returns 1 when the MMAPI Player class loads and 0 when it is absent.
     */
    private int hasMediaApi() {
        int inAPI = 1;
        try {
            Class.forName("javax.microedition.media.Player");
        } catch (ClassNotFoundException e) {
            inAPI = 0;
        } catch (IllegalArgumentException iae) {
            inAPI = 0;
        }
        return inAPI;
    }

    /**
     * Required by SoundListener; every state change is ignored.
     */
    public void soundStateChanged(Sound sound, int state) {
    }

}
