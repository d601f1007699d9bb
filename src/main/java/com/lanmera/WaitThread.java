/*
 * Polls every 50 ms until the menu's loading screen has painted, then runs startGame on this
 * thread.
 */
package com.lanmera;

final class WaitThread extends Thread
{
	private final MenuScreen screen;

	WaitThread(MenuScreen screen)
	{
		this.screen = screen;
	}

	public final void run()
	{
		while (!screen.loading.painted)
		{
			try
			{
				Thread.sleep(50);
			} catch (Exception ex)
			{
			}
		}
		screen.startGame();
	}
}
