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

/**
 * One Player per sound, and only one plays at a time. State 0 is the only state with behaviour.
 */
public class SoundManager implements PlayerListener{
	/** Variable for Sound Engine state. */
	int state = -1;
	/**
	 * Indexed by soundTypes: 0 is MIDI, 1 is WAV.
	 */
	static final String[] MIME_TYPES = {"audio/midi", "audio/x-wav", "", ""};
	private String[] soundNames;
	private int[] soundTypes;
	private Player[] players;
	private ByteArrayInputStream[] streams;

	/**
	 * Sets up the Sound Manager.
	 * @return The state.
	 */
	int init(){
			state = 0;
		return state;
	}

	/**
	 * Initializes the sound manager with the sound names and sound types.
	 * @param soundNames_ The String containing the resource names.
	 * @param soundTypes_ The integer array containing the sound types - WAV or
	 * MIDI
	 * @return void
	 */
	void loadSounds(String[] soundNames_, int []soundTypes_){
		// soundNames and soundTypes are parallel arrays. This must run before prepare so the
		// arrays are sized.
		soundNames = soundNames_;
		soundTypes = soundTypes_;
		if (state == 0){
			players = new Player[soundNames.length];
			streams = new ByteArrayInputStream[soundNames.length];
		}else if (state == 1){
		}else if (state == 2){
		}
	}

	/**
	 * Loads up the sound at the index specified and keeps it ready to play.
	 * @param index The index of the sound in the sound names array.
	 * @return void
	 */
	void prepare(int index, MIDlet midlet){
		if (state == 0){
			createPlayer(index, midlet);
		}else if (state == 1){
		}else if (state == 2){
		}
	}

	/**
	 * Plays a prepared sound. Nothing is played if the sound was not prepared
	 * or another sound is playing.
	 * @param index The index of the sound in the sound names array.
	 * @param loopCount The number of times to loop the sound.
	 * @return void
	 */
	void play(int index, int loopCount){
		if (state == 0){
			// -2 becomes -1, which Player.setLoopCount treats as looping without end. A count of 0
			// makes setLoopCount throw, and startPlayer catches that.
			startPlayer(index, loopCount == -2 ? -1 : loopCount);
		}else if (state == 1){
		}else if (state == 2){
		}
	}

	/**
	 * Stops the Sound when it is playing.
	 * @param index The index of the sound in the sound names array.
	 * @return void
	 */
	public void stop(int index){
		if (state ==0){
			stopPlayer(index);
		}else if (state == 1){
		}else if (state == 2){
		}
	}


	/**
	 * Destroys the player when it is no more needed. This is necessary to
	 * to free-up native resources.
	 * @param index The index of the sound in the sound names array.
	 * @return void
	 */
	public void release(int index){
		if (state == 0){
			closePlayer(index);
		}else if (state == 1){
		}else if (state == 2){
		}
	}

 	/**
 	 * Creates a player for the specified sound and type of sound.
 	 * @param index The index of the sound in the sound names array.
 	 * @param midlet The MIDlet instance for loading the sound resources.
 	 * @return boolean False if the resource could not be read, else true.
 	 */
	private boolean createPlayer(int index, MIDlet midlet){
		// Returns false only if the resource could not be read. If creating the player fails, the
		// error is shown and players[index] is not set, so play ignores the sound.
		byte[] buffer = null;
		buffer = readResource(soundNames[index], midlet);
		if (buffer == null) return false;
		boolean flag = false;
		String msg = "";
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		try{
			Player p = Manager.createPlayer(bais, MIME_TYPES[soundTypes[index]]);
			players[index] = p;
			streams[index] = bais;
		}catch (IllegalArgumentException iae){
			iae.printStackTrace();
			flag = true;
			msg = iae.getMessage() + " iae";
		}catch (MediaException me){
			me.printStackTrace();
			flag = true;
			msg = me.getMessage() + " me";
		}catch (IOException ioe){
			ioe.printStackTrace();
			flag = true;
			msg = ioe.getMessage() + " ioe";
		}catch (SecurityException se){
			se.printStackTrace();
			flag = true;
			msg = se.getMessage() + " se";
		}catch (Exception e){
			e.printStackTrace();
			flag = true;
			msg = e.getMessage() + " e";
		}
		if (flag) ResourceCanvas.showMessage(FoulPlayMain.display, "initSound", "name : " + soundNames[index] + " type : " + MIME_TYPES[soundTypes[index]] + " " + msg);
		return true;
	}

	/**
	 * Starts the player for the specified index of sound name and sets the loop count.
	 * @param index The index of the sound in the sound names array.
	 * @param loopCount The number of times to loop the audio.
	 * @return void
	 */
	private void startPlayer(int index, int loopCount){
		if (players[index] == null) return;
		// Refuses to start while any sound is playing, including this one.
		for (int k = 0; k < players.length; k++){
			if (isPlaying(k)) return;
		}
		int testingstate = 0;
		String msg = "";
		try{
			if (players[index].getState() == Player.STARTED) return;
			// Other players are deallocated to free their resources, so they must be prefetched
			// again before they next play.
			for (int i = 0; i < players.length; i++){
				if (players[i] != null){
					if (i != index){
						if (players[i].getState() != Player.CLOSED){
							players[i].deallocate();
						}
					}
				}
			}
			// These checks run one after another, so a new player goes through realize, prefetch
			// and start in a single call.
			if (players[index].getState() == Player.UNREALIZED){
				players[index].realize();
			}
			if (players[index].getState() == Player.REALIZED){
				players[index].prefetch();
			}
			if (players[index].getState() == Player.PREFETCHED){
				players[index].setLoopCount(loopCount);
				players[index].start();
			}
		}catch (IllegalArgumentException iae){
			iae.printStackTrace();
			testingstate = 1;
			msg = iae.getMessage() + " iae";
		}catch (NullPointerException npe){
			npe.printStackTrace();
			testingstate = 1;
			msg = npe.getMessage() + " npe";
			msg += " m_Player : " + players;
		}catch (ArithmeticException are){
			are.printStackTrace();
			testingstate = 1;
			msg = are.getMessage() + " are";
		}catch (Exception e){
			e.printStackTrace();
			testingstate = 1;
			msg = e.getMessage() + " e";
		}
	}

	/**
	 * Stops the Player at the specified index.
	 * @param index The index of the sound in the sound names array.
	 * @return void
	 */
	private void stopPlayer(int index){
		if (players[index] == null) return;
		try{
			// Any exception from stop is ignored.
			if (players[index].getState() == Player.STARTED) players[index].stop();
		}catch (Exception e){}
	}

	/**
	 * Closes the Player at the specified index.
	 * @param index The index of the sound in the sound names array.
	 * @return void
	 */
	private void closePlayer(int index){
		// The slot is cleared, so the sound must be prepared again before it can play.
		if (players[index] == null) return;
		if (players[index].getState() != Player.CLOSED){
			players[index].deallocate();
		}
		players[index].close();
		players[index] = null;
	}

	/**
	 * Checks if a sound is playing.
	 * @param index The index of the sound in the sound names array.
	 * @return boolean Returns true if playing, else returns false.
	 */
	private boolean isPlaying(int index){
		if (players[index] == null) return false;
		if (players[index].getState() == Player.STARTED) return true;
		return false;
	}

	/**
	 * Player events are ignored.
	 * @param player Player for which the state is changed.
	 * @param event String that shows the event for which this function is called.
	 * @param eventData Object passed along with the event call.
	 * @return void
	 */
	public void playerUpdate(Player player, String event, Object eventData){
	}

	/**
	 * Reads the resource file from the location given and returns as an byte array.
	 * @param name The name of the file to read.
	 * @param midlet The reference of the MIDLet.
	 * @return byte[] Returns the resource file as a byte array.
	 */
	static byte[] readResource(String name, MIDlet midlet){
		// Copies the resource one byte at a time. On an IOException the partial data is discarded
		// and null is returned.
		InputStream in = (midlet).getClass().getResourceAsStream(name);
		if (in == null) return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b = 0;
		while (true){
			try{
				b = in.read();
				if (b == -1){
					break;
				}
				baos.write(b);
			}catch (IOException ioe){
				ioe.printStackTrace();
				try{
					baos.close();
					baos = null;
				}catch (IOException e1){
					e1.printStackTrace();
				}
				return null;
			}
		}
		try{
			in.close();
			in = null;
		}catch (IOException ioe){
			ioe.printStackTrace();
		}
		byte[] byteResource = baos.toByteArray();
		try{
			baos.close();
			baos = null;
		}catch (IOException e1){
			e1.printStackTrace();
		}
		return byteResource;
	}
}
