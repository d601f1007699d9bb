/*
 * MIDlet entry point. The first startApp loads the font and UI data, shows the GameCanvas
 * singleton and sets a MenuScreen as its scene. pauseApp tells the current scene it is hidden and
 * flags the canvas as paused.
 */
package com.lanmera;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameData;
import unnamed.GameUtil;

public class MyMIDlet extends MIDlet
{
	private GameCanvas gameCanvas = null;

	private static Runtime runtime = null;

	private static boolean started = false;

	public static MyMIDlet instance = null;

	public static boolean testMode = false;

	public static byte spareByte = 0;

	// Device build variant; selects platform specific behaviour.
	public static byte mode = 3;

	public MyMIDlet()
	{
		GameUtil.display = Display.getDisplay(this);
	}

	/**
	 * Returns false without any request in mode 1 or when platformRequest throws; otherwise it
	 * returns true.
	 */
	public final boolean openUrl(String reqString)
	{
		boolean res = true;
		try
		{
			if (MyMIDlet.mode == 1)
				res = false;

			if (MyMIDlet.mode != 1)
				platformRequest(reqString);
		}
		catch (Exception e)
		{
			res = false;
		}
		return res;
	}

	static
	{
		runtime = Runtime.getRuntime();
		runtime.totalMemory();
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	protected void pauseApp()
	{
		if (gameCanvas != null)
		{
			gameCanvas.scene.onHide();
		}
		GameCanvas.paused = true;
	}

	protected void startApp()
	{
		// The started flag keeps a resume after pauseApp from rebuilding the canvas and the menu.
		if (!started)
		{
			started = true;

			MyMIDlet.instance = this;


			GameData.loadBitmapFont();
			GameData.loadUi();
			if (gameCanvas == null)
			{
				gameCanvas = GameCanvas.getInstance();
			}
			Display.getDisplay(this).setCurrent(gameCanvas);
			gameCanvas.repaint();
			System.gc();

			// On this variant, allocate until the heap has grown, then release it again.
			if (MyMIDlet.mode == 21)
			{
				// Adds one-element int arrays until total memory reaches 1,500,000 bytes, then
				// drops them and collects.
				int initTotalMem = 1500000;
				while (Runtime.getRuntime().totalMemory() < initTotalMem)
				{
					if (memoryBallast == null)
					{
						memoryBallast = new Vector();
					}
					memoryBallast.addElement(new int[] { 10000000 });
				}
				if (memoryBallast != null)
				{
					memoryBallast.removeAllElements();
					System.gc();
				}
			}

			gameCanvas.setScene(new MenuScreen((byte) 0));
		}
	}

	private static Vector memoryBallast;
}
