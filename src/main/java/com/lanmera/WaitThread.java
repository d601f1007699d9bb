package com.lanmera;

final class WaitThread extends Thread
{
	private final MenuScreen screen;

	WaitThread(MenuScreen scene)
	{
		this.screen = scene;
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
