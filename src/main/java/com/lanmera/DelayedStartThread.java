/*
 * Sleeps two seconds, then starts the menu's loading screen and sets its state to 3; an interrupt
 * skips both.
 */
package com.lanmera;

final class DelayedStartThread extends Thread
{
	private final MenuScreen screen;

	DelayedStartThread(MenuScreen screen)
	{
		this.screen = screen;
	}

	public final void run()
	{
		try
		{
			Thread.sleep(2000L);
			screen.loading.start();
			screen.state = 3;
		} catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
	}
}
