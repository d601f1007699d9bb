/*
 * Runs the given GameScreen's enterNextMap on a separate thread.
 */
package com.lanmera;

final class TaskThread extends Thread
{
	private final GameScreen scene;

	TaskThread(GameScreen scene)
	{
		this.scene = scene;
	}

	public final void run()
	{
		this.scene.enterNextMap();
	}
}
