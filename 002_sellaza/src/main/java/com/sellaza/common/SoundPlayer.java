/*
 * Wraps a media Player around an in-memory byte array, either WAV (type 0) or MIDI (type 1). The
 * bytes and content type are kept so that play can rebuild a player that stop has closed.
 */
package com.sellaza.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
	Player player;
	private boolean playing;
	private byte[] data;
	private String contentType;

	public SoundPlayer(final byte[] aData, final int aType)
	{	
		String midiType = null;
		String playerName = "XPlayer init error: ";

		if (aType == 0)
		{
			midiType = "audio/x-wav";
		}
		else if (aType == 1)
		{
			midiType = "audio/midi";
		}

		// Every construction failure becomes a RuntimeException with the same prefix, so callers
		// handle a single unchecked type.
		try
		{		
			ByteArrayInputStream bais = new ByteArrayInputStream(aData);
			player = Manager.createPlayer(bais, midiType);
			player.realize();
			data = aData;
			contentType = midiType;
		}
		catch (IOException ioe)
		{
			throw new RuntimeException(playerName + ioe.getMessage());
		}
		catch (NullPointerException npe)
		{
			throw new RuntimeException(playerName + npe.getMessage());
		}
		catch (Exception e)
		{
			throw new RuntimeException(playerName + e.getMessage());
		}
	}

	public void play(int loops)
	{
		try
		{
			// A loop count of 0 becomes -1, which setLoopCount treats as endless looping. Any
			// other value is passed through unchanged.
			if (loops == 0) { loops = -1; }
			// stop() closes the player, so the next play recreates it from the saved bytes and
			// content type.
			if (player.getState() == Player.CLOSED)
			{
				player = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
				player.realize();
			}
			// The player is stopped first because setLoopCount throws IllegalStateException on a
			// started player.
			player.stop();
            playing=true;
            player.prefetch();
            player.setLoopCount(loops);
            player.start();
		}
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    }
	}
	
    public void stop()
    {
        try
        {	
            try
            {   
                playing = false;	
                player.stop();
                player.close();
            }
            catch (Exception ex) { }
            System.gc();
        }
        catch (Exception ex) { }
    }

}
