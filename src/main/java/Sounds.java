import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/*************************** *** *** ***************************

	Sounds

*************************** *** *** ***************************/
final class Sounds implements PlayerListener
{
	/// ulozena instancia
	public static Sounds instance = null;
	
	/// aktualna sound cesta
	private String soundPath;
	
	/// stream z zdrojov
	private static InputStream soundStream = null;
	
	/// pole sound playrov
	private static Player [] players = null;

	/// prehravanie
	private static boolean playing;

	/// midi player
	private static Player midiPlayer = null;
	
	/// pocet opakovani equals to -1 is infinite 0 is once
	private static int loopMode;

	/**
	 * Index is the sound plus 3 for the modern set. Sound 1, not classic, gives
	 * "/modern/shot.wav".
	 */
	private String[] soundPaths = { "/classic/fail.wav", "/classic/shot.wav", "/classic/explosion.wav", "/modern/fail.wav", "/modern/shot.wav", "/modern/explosion.wav"};
	
	/*
	* Ziskat instanciu trieddy
	*/
	public static Sounds getInstance()
	{
		// nemame polozku instancie?
		if (instance == null)
		{
			// vytvorime novu polozku
			instance = new Sounds();
		}
		else return instance;
		return instance;
	}
	
	/*
	* Konstruktor
	*/
	Sounds()
	{
		// vytvorit pole hracov
		players = new Player[8];
		
		// vymazat hracov
		for (int i = players.length-1; i >= 0; i--) players[i] = null;
		
		// nic sa neprehrava
		playing = false;
	}
	
	/*
	* Prehodnotenie stavu hraca podla specifikacie JAVA a odpustenie prostriedkov
	* @param a_Player hrac
	* @param a_sType typ
	* @param a_oObject obiekt
	*/
	public final void playerUpdate(Player a_Player, String a_sType, Object a_oObject)
	{
		// started
		if (a_sType.compareTo("started") == 0) playing = true;

		// end of data
		if (a_sType.compareTo("endOfMedia") == 0) playing = false;

		// stopped, treba uvolnit vsetko
		else if (a_sType.compareTo("stopped") == 0) playing = false;

		// closed, treba uvolnit vsetko
		else if (a_sType.compareTo("closed") == 0) playing = false;
		
		// kill midi
		if (a_Player == midiPlayer)
		{
			// end of data
			if (a_sType.compareTo("endOfMedia") == 0)
			{
				// repeat if loop is infinite
				if (loopMode == -1)
				{
					// On endOfMedia with loopMode -1 the music rewinds and restarts. Any other
					// loopMode closes the player, and the closed event then clears midiPlayer.
					try
					{
						// nastavime cas na 0
						midiPlayer.setMediaTime(0);
						
						// zmena hlasitosti
						setVolume(Settings.musicVolume);
						
						// naplanujem znova hraca
						midiPlayer.start();
						
						return;						
					}
					catch (Exception eeee)
					{
						return;
					}
				}
				
				// inak zatvorim
				midiPlayer.close();
			}
			
			// stopped zatvorim
			else if (a_sType.compareTo("stopped") == 0) midiPlayer.close();
			
			// zizvotnenie
			else if (a_sType.compareTo("closed") == 0) midiPlayer = null;
		}
	}
	
	/*
	* Prehrat wav
	*/
	public final void playSound(int a_iPlayer, int a_iSound, int a_iRepetitions, boolean a_bClassic)
	{
		Logger.enter("> Sounds.playSound()");
		if (!Settings.soundOn)
		{
			Logger.exit("< Sounds.playSound()");
			return;
		}
		
		soundBlock:
		{
			// play sound directly
			if (Settings.soundOn)
			{
				Logger.enter("> Sounds._playSound()");

				// poznamenam si nastavenia
				soundPath = soundPaths[ a_iSound + (a_bClassic ? 0 : 3) ];
				
				// uvolnime prostriedky
				closeStream();

				// play the sound
				try
				{
					// je nejaky zvuk puseny ? ak ano nebude sa hrat
					if (playing) break soundBlock;
					// playing is set by every player's events, the MIDI player included, so
					// running music suppresses all sound effects. Each slot keeps its player: it
					// is created and prefetched once, and later calls stop and reuse it.
					if (players[a_iPlayer] == null)
					{
						// sound
						soundStream = getClass().getResourceAsStream(soundPath);
						players[a_iPlayer] = Manager.createPlayer(soundStream,"audio/x-wav");
						players[a_iPlayer].addPlayerListener(this);
						players[a_iPlayer].prefetch();
					}
					else
					{
						stopPlayer( players[a_iPlayer] );
					}					
					// A player not in PREFETCHED is dropped, so the next call builds it anew.
					if (players[a_iPlayer].getState() != Player.PREFETCHED)
					{
						// nepodarilo sa nastartovat takze hraca
						// pustime nabudezite
						players[a_iPlayer].close();
						players[a_iPlayer] = null;
						closeStream();
						break soundBlock;
					}
					
					players[a_iPlayer].start();
				}
				catch (Throwable e)
				{
					Logger.print("playSound Exception ...");
					Logger.print( e.toString() );
				}
				
				closeStream();
				Logger.exit("< Sounds._playSound()");
			}
		}
		
		Logger.exit("< Sounds.playSound()");
	}

	/*
	* Vypnut stream zvuku a zavolat uvolnovanie GC
	*/
	private static void closeStream()
	{
		// ak uz je uvolneny tak koncime
		if (soundStream == null) return;

		// uvolnit zdroj
		try { soundStream.close(); }
		catch (Throwable ee) {}
		
		// vypnut stream
		soundStream = null;
		
		// collector garbaz
		System.gc();
	}
	
	/*
	* Prehrat midi
	* @param a_sID cesta k zvuku
	*/
	public final void playMidi(String a_sID, int a_iLoopNumber)
	{
		if (!Settings.musicOn) return;
		
		// A stopped event from the old player closes it, and its closed event clears midiPlayer.
		stopMidi();

		// play the sound
		try
		{
			// uvolnit hracov lebo blokuju
			for (int i = players.length-1; i >= 0; i--)
			{
				// All effect players are closed before music starts.
				stopPlayer(players[i]);
				if (players[i] != null) players[i].close();
				players[i] = null;
			}
			
			// sound
			midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(a_sID),"audio/midi");
			midiPlayer.addPlayerListener(this);
			
			midiPlayer.realize();
			midiPlayer.prefetch();
			
			// zmena hlasitosti
			setVolume(Settings.musicVolume);
			
			// Set before start so the listener sees it. Only -1 loops; any other value plays once.
			loopMode = a_iLoopNumber;
			midiPlayer.start();
		}
		catch (Throwable e)
		{
			Logger.print( e.toString() );
		}
	}
	
	private static void setVolume(int volume)
	{
		// nastavime hlasitost
		if (midiPlayer != null)
		{
			VolumeControl vol = (VolumeControl)midiPlayer.getControl("VolumeControl");
			// VolumeControl levels run 0 to 100, and higher values are set to 100.
			vol.setLevel(volume);
		}
	}	
	
	public static boolean isMidiPlaying()
	{
		// Only the STARTED state passes this mask test.
		if (midiPlayer == null) return false;
		
		else
			
		if ((midiPlayer.getState() & Player.STARTED) == Player.STARTED) return true;
		else return false;
	}
	
	/*
	* Pip pip zastavit MIDI
	*/
	static void stopMidi()
	{
		// sound
		try
		{
			// stopnem
			if (midiPlayer != null) midiPlayer.stop();
		}
		catch (Throwable e) {}
	}
	
	/*
	* Zastavit prehravanie hraca
	* @param a_player hrac
	*/	
	private static void stopPlayer(Player a_player)
	{
		// Busy-waits until the player leaves STARTED, blocking the calling thread.
		if (a_player != null)
		{
			if (a_player.getState() == Player.STARTED)
			{
				// zastavit zvuk
				try { a_player.stop(); }
				catch (Throwable e)
				{
					Logger.print( e.getMessage() );	
				}
				// cakaj kym sa zastavi
				
				while (a_player.getState() == Player.STARTED) {}
			}
		}
	}
}
