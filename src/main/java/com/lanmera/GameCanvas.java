/*
 * Runs the game as a singleton MIDP canvas that forwards key, soft-key command and pointer input
 * to the current BaseScreen and drives it from its own game-loop thread. The loop throttles to
 * frameInterval milliseconds, re-fires a held direction key, calls scene.onUpdate while no dialog
 * is busy and requests a repaint. paint shows a pause screen, or a landscape prompt when the clip
 * is 360 wide, and otherwise paints the scene. The static canvas and view sizes it keeps are read
 * by widgets to centre themselves, and the paused flag set on hide is cleared by the next input
 * event.
 */
package com.lanmera;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtil;
import unnamed.GraphicsUtil;
import unnamed.KeyMap;

/**
 * Manages a drawing area for games
 */
public final class GameCanvas
		extends Canvas
		implements Runnable, CommandListener {
	private static GameCanvas instance = null;
	public BaseScreen scene = null;
	public static boolean usePointer = false;
	/**
	 * 为了实现长按功能的连发计数器
	 */
	private int pendingKey = -111;
	/**
	 * Frames counted since the held key was recorded; compared against a per-frame delay in run
	 * before repeats start.
	 */
	private byte keyRepeatCount = 0;
	public static int frameCount = 0;
	private short spare = 0;
	public static long lastFrameTime = 0;
	private boolean layoutValid = true;
	/**
	 * Set in the constructor and overwritten by paint whenever the clip size differs, which also
	 * marks the layout invalid.
	 */
	public static int canvasWidth, canvasHeight = 0;
	public static short viewWidth, viewHeight = 0;
	/**
	 * Target milliseconds per frame; at 90 the loop runs at most about 11 frames per second.
	 */
	public static short frameInterval = 90;
	public static short frameIntervalBase = 90;
	private static Image backImage = null;
	private static boolean flag = false;
	private boolean painting = false;
	public static boolean running = true;
	/**
	 * Volatile because UI callbacks write it while the loop thread reads it.
	 */
	public static volatile boolean paused = false;
	private boolean hidden = false;
	private static byte keyRepeatLimit = 2;
	private static byte[] initData = {
		-5, 0, 0
	};
	public static boolean debugFlag = false;
	/**
	 * Each row is {x, y, width, height, keyCode}; built once from the view height at first layout
	 * and not rebuilt when the size later changes.
	 */
	private static short[][] hotRects = null;
	public Command softKeyLeft;
	public Command softKeyRight = null;

	/**
	 * Routes the two soft-key commands through keyPressed with alternate key codes, so scenes see
	 * them like ordinary keys.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == softKeyLeft) {
			this.keyPressed(KeyMap.leftSoftKeyAlt);
		} else if (command == softKeyRight) {
			this.keyPressed(KeyMap.rightSoftKeyAlt);
		}
	}

	/**
	 * Replaces both soft-key commands with new labels, left as OK and right as EXIT, and
	 * re-registers this canvas as listener.
	 */
	public final void setSoftKeys(String leftLabel, String rightLabel) {
		removeCommand(this.softKeyLeft);
		removeCommand(this.softKeyRight);
		this.softKeyLeft = new Command(leftLabel, Command.OK, 1);
		this.softKeyRight = new Command(rightLabel, Command.EXIT, 1);
		addCommand(this.softKeyLeft);
		addCommand(this.softKeyRight);
		setCommandListener(this);
	}

	/**
	 * Creates a new instance of game canvas
	 */
	public GameCanvas() {
		usePointer = this.hasPointerEvents();
		usePointer = false;
		// Mode 12 keeps the normal screen with two blank-labelled commands instead of switching to
		// full-screen mode.
		if (MyMIDlet.mode != 12) {
			/*
			 * Setting FullScreen Mode
			 */
			setFullScreenMode(true);
		} else {
			this.softKeyLeft = new Command(" ", Command.OK, 1);
			this.softKeyRight = new Command(" ", Command.EXIT, 1);
			addCommand(this.softKeyLeft);
			addCommand(this.softKeyRight);
			setCommandListener(this);
		}
		/*
		 * Determine canvas dimensions
		 */
		canvasWidth = (short) this.getWidth();
		canvasHeight = (short) this.getHeight();
		initLayout();
		if (viewWidth < 180) {
			usePointer = false;
		}
		/*
		 * Create and start the game loop thread
		 */
		new Thread(this).start();
		this.repaint();
	}

	protected final void showNotify() {
	}

	/**
	 * Pausing here makes paint show the pause screen until the next key or pointer event.
	 */
	protected final void hideNotify() {
		this.scene.onHide();
		paused = true;
	}

	/**
	 * Called on every paint, so the view size always follows the latest canvas size.
	 */
	private void initLayout() {
		viewWidth = (short) canvasWidth;
		viewHeight = (short) canvasHeight;
		if (viewWidth < 180) {
			usePointer = false;
		}
		/*
		 * 初始化各按钮的位置
		 */
		if (hotRects == null) {
			hotRects = new short[][] {
					// 左方向键
					{10, (short) (viewHeight / 2 - 30), 60, 60,
					KeyMap.leftKeyCode},
					// 右方向键
					{123, (short) (viewHeight / 2 - 30), 65, 65,
					KeyMap.rightKeyCode},
					// 上方向键
					{70, (short) (viewHeight / 2 - 80), 60, 60,
					KeyMap.upKeyCode},
					// 下方向键
					{70, (short) (viewHeight / 2 + 20), 60, 60,
					KeyMap.downKeyCode},
					// 确定键
					{(short) (viewWidth - 66 - 20), (short) (viewHeight / 2 - 33),
					66, 66, KeyMap.fireKeyCode},
			};
		}
	}

	public static GameCanvas getInstance() {
		if (instance == null) {
			instance = new GameCanvas();
		}
		return instance;
	}

	/**
	 * Also called by the game loop with pendingKey to produce auto-repeat.
	 */
	public final void keyPressed(int keyCode) {
		/*
		 * 如果游戏暂停
		 */
		if (paused) {
			// The first key after a pause only resumes the game and is not passed to the scene.
			paused = false;
			return;
		}
		if (this.scene == null) {
			return;
		}
		byte gameKeyCode;
		// remember held direction keys so the game loop can repeat them
		if ((gameKeyCode = KeyMap.keyToGameAction(keyCode)) != -111) {
			// Only game actions 12 to 17 that are not soft keys are remembered for repeating.
			if (gameKeyCode > 11 && gameKeyCode < 18 && KeyMap.softKeyIndex(gameKeyCode) == -1) {
				this.pendingKey = keyCode;
			}
		}
		// Scene exceptions are printed rather than thrown, so one failing handler does not break
		// later input.
		try {
			this.scene.onKeyPressed(keyCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void keyRepeated(int keyCode) {
		if (this.scene == null) {
			return;
		}
	}

	protected final void keyReleased(int keyCode) {
		if (paused) {
			paused = false;
			return;
		}
		if (this.scene == null) {
			return;
		}
		if (this.pendingKey == keyCode) {
			this.pendingKey = -111;
			this.keyRepeatCount = 0;
		}
		try {
			this.scene.onKeyReleased(keyCode);
		} catch (Exception e) {
		}
		
	}

	protected final void pointerPressed(int x, int y) {
		if (paused) {
			paused = false;
			return;
		}
		if (this.scene == null) {
			return;
		}
		this.scene.onPointerPressed(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		if (paused) {
			paused = false;
		}
		if (this.scene == null) {
			return;
		}
		this.scene.onPointerReleased(x, y);
	}

	protected final void pointerDragged(int x, int y) {
		if (paused) {
			paused = false;
		}
		if (this.scene == null) {
			return;
		}
	}

	public final void setScene(final BaseScreen scene) {
		this.scene = scene;
	}

	public final void paint(Graphics g) {
		if (paused) {
			GraphicsUtil.fillRectClipped(g, 0, 0, canvasWidth, canvasHeight, 0x000000);
			GraphicsUtil.drawText(g, "任意键继续", viewWidth / 2 - GameUtil.stringWidth("任意键继续") / 2, 10, 0xffffff);
			return;
		}
		// Guards against re-entering paint while a previous paint is still running.
		if (this.painting) {
			return;
		}
		this.painting = true;
		long start = System.currentTimeMillis();
		// A changed clip size makes this paint call scene.updateDialog once before drawing.
		if (canvasWidth != (short) g.getClipWidth()) {
			canvasWidth = (short) g.getClipWidth();
			layoutValid = false;
		}
		if (canvasHeight != (short) g.getClipHeight()) {
			canvasHeight = (short) g.getClipHeight();
			layoutValid = false;
		}
		// A 360-wide clip is treated as portrait: the scene is skipped and a centred prompt is
		// drawn, e.g. text 120 wide sits at x = (360 - 120) / 2 = 120.
		if (g.getClipWidth() == 360) {
			g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
			g.setColor(0);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			
			
			g.setColor(0xffffff);
			String str = "请将屏幕横放";
			int w = GameUtil.font.stringWidth(str);
			g.drawString(str, (g.getClipWidth() - w) / 2, (g.getClipHeight() - GameUtil.fontHeight) / 2, 20);
			this.painting = false;
			return;
		}
		g.setFont(GameUtil.font);
		this.initLayout();
		if (layoutValid == false) {
			if (this.scene != null) {
				this.scene.updateDialog();
			}
			layoutValid = true;
		}
		long afterLayout = System.currentTimeMillis();
		g.setFont(GameUtil.font);
		if (this.scene != null) {
			try {
				this.scene.paint(g);
				this.scene.paintOverlay(g);
				// 要把clip设置回来,否则后面可能画不出来
				g.setClip(0, 0, viewWidth, viewHeight);
			} catch (Exception e) {
				e.printStackTrace();
				String exMsg = "画图出错=" + e.getMessage();
			}
		}
		this.painting = false;
	}

	public final void run() {
		int repeatDelay;
		while (true) {
			try {
				long elapsed;
				// Sleeps the rest of the frame, e.g. with frameInterval 90 and 30 ms elapsed it
				// sleeps 60 ms.
				if ((elapsed = System.currentTimeMillis() - lastFrameTime) < this.frameInterval) {
					if (this.frameInterval - elapsed < 0L) {
						Thread.sleep(20L);
					} else {
						Thread.sleep(this.frameInterval - elapsed);
					}
				}
				if (paused) {
				} else {
					lastFrameTime = System.currentTimeMillis();
					if (this.pendingKey != -111) {
						// Inside an idle GameScreen a held key repeats from the second frame
						// (count 0 becomes 1, then 1 > 0); otherwise count runs to 4 and repeats
						// on the fifth. The count is not reset after that, so the key repeats
						// every frame until released.
						repeatDelay = 0;
						if (scene != null && (!(scene instanceof GameScreen)
								|| (scene.dialog != null && !scene.dialog.isIdle()))) {
							repeatDelay = 3;
						}
						if (this.keyRepeatCount > repeatDelay) {
							this.keyPressed(this.pendingKey);
						} else {
							keyRepeatCount++;
						}
					}
					frameCount++;
					// Scene updates are skipped while its dialog is busy, freezing game logic
					// behind it.
					if (scene != null && (this.scene.dialog == null || this.scene.dialog.isIdle())) {
						this.scene.onUpdate();
					}
					this.repaint();
				}
			} catch (Exception e) {
				String message = e.getMessage();
				e.printStackTrace();
			}
		}
	}
}
