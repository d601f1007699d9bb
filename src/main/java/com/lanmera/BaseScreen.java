/*
 * Base class for screens. It keeps a widget list and an optional SceneManager dialog, which
 * showDialog creates and paint draws, plus empty hooks for subclasses to override. Static state
 * shared by every screen holds a MusicPlayer cache and one message panel with the frame time it
 * was shown.
 */
package com.lanmera;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.GameData;
import unnamed.GameUtil;
import unnamed.LoadingScreen;
import unnamed.MusicPlayer;
import unnamed.SceneManager;
import unnamed.Sprite;
import unnamed.TextPanel;

public class BaseScreen
{
	public Vector widgets = new Vector();

	public SceneManager dialog = null;

	public LoadingScreen loadingScreen = null;

	public static TextPanel message = null;

	public static long messageStart = 0;

	public void onEvent(int id)
	{
	}
	
	private static Vector sounds = new Vector();

	public final void showDialog(boolean multiTask)
	{
		this.dialog = new SceneManager(null, multiTask, this);
	}

	public final void updateDialog()
	{
		if (this.dialog != null)
		{
			this.dialog.update();
		}
	}

	public void paint(Graphics g)
	{

		if (this.dialog != null)
			this.dialog.paint(g, true);
	}

	public void paintOverlay(Graphics g)
	{
	}

	public void onTick(int ticks)
	{
	}

	public void onUpdate()
	{
	}

	public boolean canExit()
	{
		return true;
	}

	public void onCommand(byte commandId)
	{
	}

	protected void onKeyPressed(int keyCode)
	{
	}

	protected void onKeyReleased(int keyCode)
	{
	}

	protected void onPointerPressed(int x, int y)
	{
	}

	protected void onPointerReleased(int x, int y)
	{
	}

	public void onWidgetEvent(Sprite widget)
	{
	}

	public void onWidgetChanged(Sprite widget)
	{
	}

	public void onHide()
	{
	}

	/**
	 * Keeps one player per soundId. A cached player is rewound only when it is not playing;
	 * otherwise a new one is opened, played and cached. Nothing plays while GameUtil.debugMode is
	 * set.
	 */
	public static void playSound(int soundId, boolean loop)
	{
		if (!GameUtil.debugMode)
		{
			try
			{
				for (int i = 0; i < sounds.size(); i++)
				{
					MusicPlayer musicplayer = (MusicPlayer) sounds
							.elementAt(i);
					if (musicplayer.soundId == soundId)
					{
						if (!musicplayer.playing)
						{
							musicplayer.rewind();
						}
						return;
					}
				}
				MusicPlayer sound = new MusicPlayer();
				sound.soundId = soundId;
				// Ids 6 and up open as WAV and lower ids as MIDI, so 7 is WAV and 1 is MIDI.
				if (soundId >= 6)
					sound.open(GameData.musicStreams[soundId],
							"audio/wav",
							1);
				else
					sound.open(GameData.musicStreams[soundId],
							"audio/midi",
							1);
				sound.play();
				sounds.addElement(sound);
			}
			catch (Exception e)
			{
				// A failure is swallowed before the player is cached, so a later call for the same
				// id tries again.
				e.getMessage();
			}
		}
	}

	public static void stopSounds()
	{
		for (int i = 0; i < sounds.size(); i++)
		{
			MusicPlayer player = (MusicPlayer) sounds
					.elementAt(i);
			player.stop();
		}
	}

	/**
	 * Replaces the shared message. The panel sits at x 10 with width viewWidth - 20, at y 30 on
	 * views up to 220 high and y 50 otherwise, so a 240x320 view gives width 220 at y 50.
	 */
	public static void showMessage(String text, boolean pointedAtMe)
	{
		TextPanel msg = new TextPanel();
		msg.frameType = 6;
		msg.style = 1;

		msg.state = 1;
		if (GameCanvas.viewHeight <= 220)
			msg.layout(text, (byte) 3, 10, 30,
					GameCanvas.viewWidth - 20, -1);
		else
			msg.layout(text, (byte) 3, 10, 50,
					GameCanvas.viewWidth - 20, -1);
		messageStart = GameCanvas.lastFrameTime;
		message = msg;
	}

	public static void showMessage(String text)
	{
		BaseScreen.showMessage(text, true);
	}
}
