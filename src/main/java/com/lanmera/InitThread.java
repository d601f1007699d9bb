/*
 * Builds the main menu on a separate thread, but only while the menu is still in state 3.
 */
package com.lanmera;

final class InitThread extends Thread
{
	private final MenuScreen screen;

	InitThread(MenuScreen screen)
	{
		this.screen = screen;
	}

	public final void run()
	{
		if (screen.state == 3)
		{
			try
			{
				screen.showMainMenu();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
