/*
 * Plays one sound clip through whichever audio API the device offers: the standard Mobile Media
 * Player when its class is present, otherwise the Nokia Sound API. soundType 0 is WAV and 1 is
 * MIDI; the Nokia path handles WAV only and leaves MIDI without a sound object. play() runs only
 * when the matching GameBaseCanvas flag, sfxEnabled or musicEnabled, is set, and play and stop
 * swallow or ignore playback failures.
 */
package com.sellaza.common;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer implements SoundListener
{
  Player player;
  private Thread playThread;
  private Runnable loopTask;
  private Sound sound;
  private int apiType;
  private int soundId;
	private int soundType;

  public SoundPlayer(byte[] soundData, int soundType)
  {
    String typeStr = null;
    final String ERROR_MSG = "XPlayer init error: ";
    this.soundType = soundType;

    apiType = detectSoundApi();

    // With an unknown soundType, typeStr stays null and player creation fails with the init error.
    if (apiType == 1)
    {
      // JSR-135.
      if (soundType == 0)
        typeStr = "audio/x-wav";
      else if (soundType == 1)
        typeStr = "audio/midi";

      try
      {
        player = Manager.createPlayer(new ByteArrayInputStream(soundData), typeStr);
        // Prefetching acquires the player's resources now, so a later start has less to do.
        player.prefetch();
      }
      catch (IOException xcpt)
      {
        throw new RuntimeException(new StringBuffer().append(ERROR_MSG)
                .append(xcpt.getMessage())
                .toString());
      }
      catch (NullPointerException xcpt)
      {
        throw new RuntimeException(new StringBuffer().append(ERROR_MSG)
                .append(xcpt.getMessage())
                .toString());
      }
      catch (Exception xcpt)
      {
        throw new RuntimeException(new StringBuffer().append(ERROR_MSG)
                .append(xcpt.getMessage())
                .toString());
      }
    }
    else if (apiType == 0)
    {
      // Nokia API.

			if (this.soundType == 0)
			{
      	try
      	{
        	// This is WAV sound. Only 1 channel per player, so that player id is 0.
					sound = new Sound(soundData, Sound.FORMAT_WAV);
        	sound.setSoundListener(this);
        	soundId = 0;
      	}
      	catch (ArithmeticException xcpt)
      	{
        	throw new RuntimeException(new StringBuffer().append(ERROR_MSG)
                .append(xcpt.getMessage())
                .toString());
      	}
      	catch (Exception xcpt)
      	{
        	throw new RuntimeException(new StringBuffer().append(ERROR_MSG)
                .append(xcpt.getMessage())
                .toString());
			}
			}
    }
    else
    {
      throw new RuntimeException(new StringBuffer().append(ERROR_MSG)
              .append(" unknown sound API!")
              .toString());
    }
  }

  public void play(final int loops)
  {
		int doIt = 0;

    try
    {
			if ((GameBaseCanvas.sfxEnabled) && (soundType == 0))
				doIt=1;
			if ((GameBaseCanvas.musicEnabled) && (soundType == 1))
				doIt=1;

      if (doIt != 0)
      {
        if (apiType == 1)
        {
          loopTask = new Runnable()
                  {
                    private int count;

                    {
                      // constructor.
                      count = loops;
                      // A loops value of 0 becomes -1, which a Mobile Media Player treats as
                      // looping without end.
                      if (loops == 0)
                        count = -1;
                      // The loop count can only be set on a player that is not started.
                      player.stop();
                      player.setLoopCount(count);
                    }

                    public void run()
                    {
                      try
                      {
                        // Rewinds so every play starts from the beginning.
                        player.setMediaTime(0);
                        player.start();
                      }
                      catch (Exception xcpt)
                      {
                        xcpt.printStackTrace();
                      }
                    }
                  };

          playThread = new Thread(loopTask);
          playThread.start();
        }
        else if (apiType == 0)
        {
					// MIDI under the Nokia API has no Sound object, so only WAV reaches sound
					// here.
					if (soundType == 0)
					{
          	sound.stop();
          	// play is only issued once the stop has taken effect.
          	if (sound.getState() == Sound.SOUND_STOPPED)
            	sound.play(loops);
					}
        }
      }
    }
    catch (IllegalArgumentException xcpt)
    {
    }
    catch (NullPointerException xcpt)
    {
    }
    catch (ArithmeticException xcpt)
    {
    }
    catch (Exception xcpt)
    {
    }
  }

  public void stop()
  {
    if (apiType == 1)
    {
      try
      {
        player.stop();
        playThread = null;
        System.gc();
      }
      catch (Exception xcpt)
      {
      }
    }
    else if (apiType == 0)
    {
			if (soundType == 0)
			{
      	if (sound != null)
      	{
        	if (sound.getState() == Sound.SOUND_PLAYING)
          	sound.stop();
      	}
			}
    }
  }

  /**
   * Returns 1 when the Mobile Media Player class can be loaded and 0 otherwise; the constructor
   * picks the playback path from this.
   */
  private int detectSoundApi()
  {
    int check;
    check = 1;

    try
    {
      Class.forName("javax.microedition.media.Player");
    }
    catch (ClassNotFoundException xcpt0)
    {
      check = 0;
    }
    catch (IllegalArgumentException xcpt1)
    {
      check = 0;
    }

    return check;
  }

  /**
   * Required by SoundListener; state changes need no handling here.
   */
  public void soundStateChanged(Sound sound, int event)
  {
  }
}
