/*
 * Runs GameScreen.loadSavedGame on a separate thread.
 */
package com.lanmera;

final class ReleaseThread extends Thread
{
	private final GameScreen scene;

	ReleaseThread(GameScreen scene)
	{
		this.scene = scene;
	}

	public final void run()
	{
		GameScreen.loadSavedGame();
	}
}
