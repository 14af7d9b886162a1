/*
 * Plays game sounds through the Mobile Media API, keeping one Player and one cached byte array per
 * indexed sound resource. Callers must run init, then load with the file names and type codes,
 * before preload, play, stop2 or close2 take any effect, because those methods act only when state
 * is STATE_MMAPI. A Player is built from the resource bytes, either ahead of time by preload or on
 * first play. Only one sound plays at a time, and starting a sound frees the resources of every
 * other player.
 */
package com.sellaza.games.FoulPlay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class SoundPlayer implements PlayerListener
{
  /**
   * Indexed by the type codes passed to load, so each code must be 0, 1 or 2.
   */
  static final String[] mimeTypes = 
  {
    "audio/midi",
    "audio/x-wav",
    "",
  };
  
  /**
   * Starts uninitialized, so every call made before init does nothing.
   */
  int state = STATE_NOT_INITIALIZED;
  
  static final int STATE_NOT_INITIALIZED = -1;
  static final int STATE_MMAPI = 0;
  static final int STATE_NONE = 1;
  
  private String[] names;
  private int[] types;
  
  private Player[] players;
  private byte[][] data;
  
  /**
   * Selects the MMAPI path unconditionally and returns the chosen state.
   */
  int init()
  {
    state = STATE_MMAPI;
    
    return state;
  }
  
  /**
   * Both arrays are sized to files.length, and types must have an entry for every file index.
   */
  void load(String[] files, int[] types)
  {
    names = files;
    this.types = types;
    
    if (state == STATE_MMAPI)
    {
      players = new Player[files.length];
      data = new byte[files.length][];
    }
    else if (state == STATE_NONE)
    {
 
    }
  }
  
  /**
   * Builds the Player ahead of time so that the first play does not pay the resource read and
   * creation cost.
   */
  void preload(int index, MIDlet midlet)
  {
    if (state == STATE_MMAPI)
    {      
      loadPlayer(index, midlet);
    }
    else if (state == STATE_NONE)
    {
   
    }
  }
      
  /**
   * Any other value passes straight to setLoopCount; MMAPI rejects 0 there with
   * IllegalArgumentException, which startPlayer catches.
   */
  void play(int index, int times)
  {
    if (state == STATE_MMAPI)
    {      
      //  -2 requests endless looping.
      startPlayer(index, times == -2 ? -1 : times);
    }
    else if (state == STATE_NONE)
    {
   
    }
  }
  
  public void stop2(int index)
  {
    if (state == STATE_MMAPI)
    {     
      stopPlayer(index);
    }
    else if (state == STATE_NONE)
    {
 
    }
  }
  
  public void close2(int index)
  {
    if (state == STATE_MMAPI)
    {     
      closePlayer(index);
    }
    else if (state == STATE_NONE)
    {
 
    }
  }
  
  /**
   * The bytes are read from the resource only when nothing is cached for this index, so a sound
   * rebuilt after close2 reuses data[index] instead.
   */
  private boolean loadPlayer(int index, MIDlet midlet)
  {
    boolean error = false;
    int mediaState = 0;
    
    byte[] sound = null;
    
    if (data[index] == null)
    {
      sound = readResource(names[index], midlet);
      
      if (sound == null)
      {
        return false;
      }
    }
    
    try
    {
      Player p = null;
      
      ByteArrayInputStream byteArrayInputStream = null;
      
      if (data[index] != null)
      {
        byteArrayInputStream = new ByteArrayInputStream(data[index]);
      }
      else
      {
        byteArrayInputStream = new ByteArrayInputStream(sound);
      }
      
      p = Manager.createPlayer(byteArrayInputStream, mimeTypes[types[index]]);
      
      // Caching happens after createPlayer succeeds, so a creation failure leaves the slot empty
      // and the next attempt reads the resource again.
      if (data[index] == null)
      {
        data[index] = sound;
      }
      
      players[index] = p;
      
      byteArrayInputStream.close();
      byteArrayInputStream = null;
    }
    catch (IllegalArgumentException iae)
    {
      error = true;
      iae.printStackTrace();
      String message = iae.getMessage() + " iae";
    }
    catch (MediaException me)
    {
      error = true;
      me.printStackTrace();
      String message = me.getMessage() + " me";
    }
    catch (IOException ioe)
    {
      error = true;
      ioe.printStackTrace();
      String message = ioe.getMessage() + " ioe";
    }
    catch (SecurityException se)
    {
      error = true;
      se.printStackTrace();
      String message = se.getMessage() + " se";
    }
    catch (Exception e)
    {
      error = true;
      e.printStackTrace();
      String message = e.getMessage() + " e";
    }
    
    return true;
  }
  
  private void startPlayer(int index, int times)
  {    
    if (players[index] == null)
    {
      // When creation throws, players[index] stays null, so this check stops playback.
      if (!loadPlayer(index, FoulPlayMain.instance) || players[index] == null)
      {
        return;
      }
    }
    
    if (players[index].getState() == Player.CLOSED)
    {
      return;
    }
    
    //  NB If 1 player is playing, another may not interrupt.
    for (int i = 0; i < players.length; i++)
    {
      if (isPlaying(i))
      {
        return;
      }
    }
    
    boolean error = false;
    int mediaState = 0;
    
    try
    {
      if (players[index].getState() == Player.STARTED)
      {
        return;
      }
      
      //  Deallocate all other players first.
      for (int i = 0; i < players.length; i++)
      {
        if (players[i] != null && i != index)
        {
          if (players[i].getState() != Player.CLOSED)
          {
            players[i].deallocate();
          }
        }
      }
      
      // Each step tests the current state, so the chain walks UNREALIZED to REALIZED to PREFETCHED
      // and skips any stage already reached before the player starts.
      if (players[index].getState() == Player.UNREALIZED)
      {
        players[index].realize();
      }
        
      if (players[index].getState() == Player.REALIZED)
      {
        players[index].prefetch();
      }
        
      if (players[index].getState() == Player.PREFETCHED)
      {
        players[index].setLoopCount(times);
        players[index].start();
      }
    }
    catch (IllegalArgumentException iae)
    {
      error = true;
      iae.printStackTrace();
      String message = iae.getMessage() + " iae";
    }
    catch (NullPointerException npe)
    {
      error = true;
      npe.printStackTrace();
      String message = npe.getMessage() + " npe" + " m_Player : " + players;
    }
    catch (ArithmeticException are)
    {
      error = true;
      are.printStackTrace();
      String message = are.getMessage() + " are";
    }
    catch (Exception e)
    {
      error = true;
      e.printStackTrace();
      String message = e.getMessage() + " e";
    }
  }
  
  private void stopPlayer(int index)
  {
    if (players[index] == null)
    {
      return;
    }
    
    if (players[index].getState() == Player.CLOSED)
    {
      return;
    }
    
    try
    {
      // Only a started player is stopped and rewound to zero, so its next start plays from the
      // beginning.
      if (players[index].getState() == Player.STARTED)
      {
        players[index].stop();
        
        if (players[index].getState() != Player.UNREALIZED)
        {
          players[index].setMediaTime(0L);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private void closePlayer(int index)
  {
    if (players[index] == null)
    {
      return;
    }
    
    // The MediaException from stop is ignored so that the player still gets deallocated and
    // closed.
    if (players[index].getState() == Player.STARTED)
    {
      try
      {
        players[index].stop();
      }
      catch (MediaException me) {}
    }

    if (players[index].getState() != Player.CLOSED)
    {
      players[index].deallocate();
      players[index].close();
    }
    
    // Clearing the slot makes the next play rebuild the Player through loadPlayer from the cached
    // bytes.
    players[index] = null;
  }
  
  private boolean isPlaying(int index)
  {
    if (players[index] == null)
    {
      return false;
    }
    
    if (players[index].getState() == Player.STARTED)
    {      
      return true;
    }
    
    return false;
  }

  /**
   * Prints each event name to standard output and does nothing else.
   */
  public void playerUpdate(Player p, String event, Object eventData)
  {
    System.out.println
    (
      "event from player listener : " + event
    );
  }
  
  /**
   * Resolves filename through the MIDlet's class, so a name without a leading slash is looked up
   * relative to that class's package. Returns null when the resource is missing or a read fails.
   */
  static byte[] readResource(String filename, MIDlet app)
  {
    InputStream inputStream = app.getClass().getResourceAsStream(filename);
    
    if (inputStream == null)
    {
      return null;
    }
    
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    
    int b = 0;
    
    try
    {
      // Copies one byte per read call until read returns -1 at the end of the stream.
      while ((b = inputStream.read()) != -1)
      {
        byteArrayOutputStream.write(b);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      
      try
      {
        byteArrayOutputStream.close();
        byteArrayOutputStream = null;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
      
      return null;
    }

    try
    {
      inputStream.close();
      inputStream = null;
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    
    byte[] data = byteArrayOutputStream.toByteArray();
    
    try
    {
      byteArrayOutputStream.close();
      byteArrayOutputStream = null;
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    
    return data;
  }
}
