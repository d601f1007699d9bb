/*
 * Saves the current GameScreen to GameScreen.saveSlot, pops its dialog item, then clears
 * GameScreen.busy.
 */
package com.lanmera;

import unnamed.SaveManager;

final class SaveThread extends Thread
{
	public final void run()
	{
		SaveManager.saveGame((GameScreen)GameCanvas.getInstance().scene,GameScreen.saveSlot);
		GameCanvas.getInstance().scene.dialog.popItem();
		GameScreen.busy=false;
	}
}
