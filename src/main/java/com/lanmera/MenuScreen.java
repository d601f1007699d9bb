/*
 * Runs the startup and title flow as a state machine kept in the byte state, which paint, the
 * input handlers and onUpdate all branch on. The byte constructor shows a frame-counted splash,
 * then a sound prompt, then an intro widget. Activating that widget starts DelayedStartThread,
 * which sets state 3, and onUpdate then launches InitThread once to build the menu. beginLoading
 * hands off to WaitThread, which calls startGame to build the GameScreen. These helper threads
 * write state and read loading alongside the input and paint handlers.
 */
package com.lanmera;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.EventDispatcher;
import unnamed.GameData;
import unnamed.GameUtil;
import unnamed.GraphicsUtil;
import unnamed.ImageSlot;
import unnamed.KeyMap;
import unnamed.LoadingScreen;
import unnamed.SaveManager;
import unnamed.SaveSlotScreen;
import unnamed.Sprite;
import unnamed.TextPanel;

public final class MenuScreen extends BaseScreen
{
	/**
	 * Built by showMainMenu; in state 4, keys are dropped while it is still null.
	 */
	private Sprite menuSprite = null;

	/**
	 * Full startup path: loads all five page images, enters the splash (state 99), then loads
	 * image info and game data.
	 */
	public MenuScreen(byte in)
	{
		this.state = 0;

		soundPromptWidth = (short) GameUtil.font.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50?");

		loading = new LoadingScreen();

		this.selection = 0;
		this.firstTime = true;
		this.nextScene = null;

		this.pageImages = new ImageSlot[5];

		this.delayCounter = 25;


		// Slot i holds /uc/(i+1).png. The splash uses slots 1 and 2, the state 2 prompt adds slot
		// 0 at the bottom, slot 3 is the exit page and slot 4 is the more-games page.
		for (int i = 0; i < pageImages.length; i++)
		{
			pageImages[i] = new ImageSlot();
			pageImages[i].image = GameUtil.loadCachedImage("/uc/" + (i + 1)
					+ ".png");
		}

		// A fixed width of 78 replaces the measured one when GameData.fontLoaded is set.
		if (GameData.fontLoaded)
			this.soundPromptWidth = 78;
		
		this.state = 99;
		GameData.loadImageInfo();
		GameData.loadAllData();
	}

	/**
	 * Path without the splash: it fills only slots 3 and 4 and starts in state 3, so the next
	 * onUpdate launches InitThread.
	 */
	public MenuScreen()
	{
		this.state = 0;

		soundPromptWidth = (short) GameUtil.font.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50?");

		loading = new LoadingScreen();

		this.selection = 0;
		this.firstTime = true;
		this.nextScene = null;

		this.pageImages = new ImageSlot[5];

		this.delayCounter = 25;


		if (pageImages[3] != null)
		{
			pageImages[3].image = GameUtil.loadCachedImage("/uc/4.png");
		}
		else
		{
			pageImages[3] = new ImageSlot();
			pageImages[3].image = GameUtil.loadCachedImage("/uc/4.png");
		}

		if (pageImages[4] != null)
		{
			pageImages[4].image = GameUtil.loadCachedImage("/uc/5.png");
		}
		else
		{
			pageImages[4] = new ImageSlot();
			pageImages[4].image = GameUtil.loadCachedImage("/uc/5.png");
		}

		this.state = 3;

		GameData.loadAllData();
	}

	/**
	 * Appends a new sprite made with type 1000 and this screen as owner, recreating the widgets
	 * vector first if it is null.
	 */
	private Sprite createWidget(int id)
	{
		if (this.widgets == null)
			this.widgets = new Vector();

		Sprite button = new Sprite(1000, this, -1);
		this.widgets.addElement(button);
		return button;
	}

	/**
	 * Acts only when MyMIDlet.mode is 12. The current label is checked first, so the soft keys are
	 * not reset on every painted frame. On the menu they are set only when no dialog is open or it
	 * is idle.
	 */
	private void updateSoftKeys()
	{
		if (MyMIDlet.mode != 12)
			return;
		if (this.state == 2
				|| this.state == 12)
		{
			if (!GameCanvas.getInstance().softKeyLeft.getLabel().equals("\u5f00"))
			{
				GameCanvas.getInstance().setSoftKeys("\u5f00", "\u4e0d\u5f00");
			}
		}
		else if (this.state == 4)
		{
			if (!GameCanvas.getInstance().softKeyRight.getLabel().equals("\u9000\u51fa"))
			{
				if (this.dialog == null)
				{
					GameCanvas.getInstance().setSoftKeys("\u786e\u5b9a", "\u9000\u51fa");
				}
				else if (this.dialog.isIdle())
				{
					GameCanvas.getInstance().setSoftKeys("\u786e\u5b9a", "\u9000\u51fa");
				}
			}
		}
	}

	/**
	 * States 2 and 12 go to the sound prompt. Every other state ends in the block below: state 4
	 * draws only a busy dialog and returns early, and any state gets the loading overlay while
	 * loading is active.
	 */
	public final void paint(Graphics g)
	{

		if (this.state == 99)
		{
			GraphicsUtil.fillRectClipped(g, 0, 0,
					GameCanvas.viewWidth, GameCanvas.viewHeight, 0);
			this.paintSplash(g);
		}

		if (this.state == 101)
		{
			this.paintExitPage(g);
		}

		if (this.state == 102 || this.state == 103)
		{
			this.paintMoreGamesPage(g);
		}

		if (this.state == 0)
		{
			GraphicsUtil.fillRectClipped(g, 0, 0,
					GameCanvas.viewWidth, GameCanvas.viewHeight, 0);

			if ((this.widgets != null) && (this.widgets.size() > 0))
			{
				this.paintWidgets(g);
			}
		}

		if (this.state != 2 && this.state != 12)
		{
			if (this.state == 4)
			{
				if (this.dialog != null && !this.dialog.isIdle())
				{
					this.dialog.paint(g, false);
					return;
				}
				this.paintMainMenu(g);
			}

			// advanceProgress runs once per painted frame while loading is active.
			if (this.loading != null && this.loading.isLoading())
			{
				this.loading.paint(g);
				LoadingScreen.advanceProgress();
			}
			return;
		}

		this.paintSoundPrompt(g);
	}

	private void paintWidgets(Graphics g)
	{
		if (this.widgets != null)
		{
			for (int i = 0; i < this.widgets.size(); i++)
			{
				Sprite widget = (Sprite) this.widgets.elementAt(i);
				if (widget != null && widget.visible)
				{
					// Recentred every frame from the canvas size; a 240-wide canvas and a
					// getFrameX of 200 give an x offset of 20.
					widget.setOffset((GameCanvas.canvasWidth - widget.getFrameX()) / 2,
							(GameCanvas.canvasHeight - widget.getFrameY()) / 2);
					widget.draw(g);
				}
			}
		}
	}

	private short soundPromptWidth;

	public LoadingScreen loading;

	/**
	 * Menu entry from 0 to 6, which handleMenuKey wraps.
	 */
	private byte selection;

	private boolean firstTime;

	/**
	 * Remaining splash frames, counted down from 25.
	 */
	private byte delayCounter;

	private ImageSlot[] pageImages;

	// Game screen to enter once loading has finished; null starts a new game.
	private GameScreen nextScene;

	/**
	 * Runs on InitThread. state becomes 4 only after the sprite is built and centred and loading
	 * is reset.
	 */
	public final void showMainMenu()
	{
		GameData.loadLogo();

		this.menuSprite = new Sprite(1001, this, -1, (byte) 0);

		int xPos = (GameCanvas.canvasWidth - this.menuSprite.getFrameX())
				/ 2;
		int yPos = (GameCanvas.canvasHeight - this.menuSprite.getFrameY())
				/ 2;
		this.menuSprite.setOffset(xPos, yPos);
		this.loading.reset();
		this.state = 4;
	}

	/**
	 * In the sound prompt, command 0 clears GameUtil.debugMode and command 1 stops all sounds and
	 * sets it, which mutes playSound. From state 2 both go to the intro with a new widget, and
	 * only command 0 plays sound 1. From state 12 both return to the menu and pop the dialog item.
	 */
	public final void onCommand(byte command)
	{
		if ((this.state == 2)
				|| (this.state == 12))
		{

			if (command == 0)
			{
				GameUtil.debugMode = false;
				if (this.state == 2)
				{
					this.state = 0;
					this.createWidget(1000);
					BaseScreen.playSound(1, false);
				}
				else
				{
					this.state = 4;
					this.dialog.popItem();
				}
			}
			else if (command == 1)
			{
				BaseScreen.stopSounds();
				GameUtil.debugMode = true;
				if (this.state == 2)
				{
					this.state = 0;
					this.createWidget(1000);
				}
				else
				{
					this.state = 4;
					this.dialog.popItem();
				}
			}

			return;
		}

		// Taken only when no dialog is open or it is idle: 0 acts as the fire key and 1 opens the
		// exit page.
		if (this.state == 4)
		{
			if ((this.dialog == null) || (this.dialog.isIdle()))
			{
				if (command == 0)
				{
					this.handleMenuKey(KeyMap.fireKeyCode);
					return;
				}
				if (command == 1)
				{
					this.state = 101;
					return;
				}
			}
		}
		else if (this.state == 101)
		{
			if (command == 0)
			{
				this.state = 102;
			}
			else
			{
				this.state = 4;
				return;
			}
		}
		else if (this.state == 102)
		{
			if (command == 0)
			{
				MyMIDlet.instance.openUrl("http://games.example/more");
				MyMIDlet.instance.notifyDestroyed();
			}
			else
			{
				MyMIDlet.instance.notifyDestroyed();
			}
		}
		else
		{
			if (this.state == 103)
			{
				if (command == 0)
				{
					System.out.println("!");
					MyMIDlet.instance.openUrl("http://games.example/more");
				}
				this.state = 4;
			}
		}

	}

	/**
	 * Counts paints, not time: the splash draws for 25 frames, with slot 1 at the top and slot 2
	 * 10 px below it, then switches to state 2 without drawing.
	 */
	private final void paintSplash(final Graphics g)
	{
		if (this.delayCounter > 0)
		{
			GraphicsUtil.drawImage(g, this.pageImages[1], (GameCanvas.viewWidth / 2) - (this.pageImages[1].image.getWidth() / 2), 0);

			GraphicsUtil.drawImage(g, this.pageImages[2], (GameCanvas.viewWidth / 2) - (this.pageImages[2].image.getWidth() / 2), this.pageImages[1].image.getHeight() + 10);

			this.delayCounter--;
		}
		else
		{
			this.state = 2;
		}
	}

	/**
	 * Centres slot 3 and anchors sprites 184 and 185 to the bottom-right and bottom-left corners
	 * by subtracting imageInfo entries 2 and 3 from the view size.
	 */
	private final void paintExitPage(final Graphics g)
	{
		GraphicsUtil.fillRectClipped(g, 0, 0,
				GameCanvas.viewWidth, GameCanvas.viewHeight, 0);

		GraphicsUtil.drawImage(g, this.pageImages[3],
				(GameCanvas.viewWidth / 2)
						- (this.pageImages[3].image.getWidth() / 2),
				(GameCanvas.viewHeight / 2)
						- (this.pageImages[3].image.getHeight() / 2));

		GraphicsUtil.drawSprite(
				g,
				184,
				(GameCanvas.viewWidth - GameData.imageInfo[184][2]),
				(GameCanvas.viewHeight - GameData.imageInfo[184][3]));
		GraphicsUtil.drawSprite(
				g,
				185,
				0,
				(GameCanvas.viewHeight - GameData.imageInfo[185][3]));
	}


	private final void paintMoreGamesPage(final Graphics g)
	{
		GraphicsUtil.fillRectClipped(g, 0, 0,
				GameCanvas.viewWidth, GameCanvas.viewHeight, 0);

		GraphicsUtil.drawImage(g, this.pageImages[4],
				(GameCanvas.viewWidth / 2)
						- (this.pageImages[4].image.getWidth() / 2),
				(GameCanvas.viewHeight / 2)
						- (this.pageImages[4].image.getHeight() / 2));

		GraphicsUtil.drawSprite(
				g,
				184,
				(GameCanvas.viewWidth - GameData.imageInfo[184][2]),
				(GameCanvas.viewHeight - GameData.imageInfo[184][3]));
		GraphicsUtil.drawSprite(
				g,
				185,
				0,
				(GameCanvas.viewHeight - GameData.imageInfo[185][3]));
	}


	/**
	 * State 2 draws the image prompt. State 12 centres the prompt text using soundPromptWidth and
	 * the font height, with the corner sprites.
	 */
	private final void paintSoundPrompt(final Graphics g)
	{

		GraphicsUtil.fillRectClipped(g, 0, 0,
				GameCanvas.viewWidth, GameCanvas.viewHeight, 0);
		if (this.state == 2)
		{
			GraphicsUtil.drawImage(g, this.pageImages[1],
					(GameCanvas.viewWidth / 2)
							- (this.pageImages[1].image.getWidth() / 2), 0);
			GraphicsUtil.drawImage(g, this.pageImages[0],
					(GameCanvas.viewWidth / 2)
							- (this.pageImages[0].image.getWidth() / 2),
					GameCanvas.viewHeight - this.pageImages[0].image.getHeight());

			GraphicsUtil.drawImage(g, this.pageImages[2],
					(GameCanvas.viewWidth / 2)
							- (this.pageImages[2].image.getWidth() / 2),
					this.pageImages[1].image.getHeight() + 10);
		}
		else
		{

			GraphicsUtil.drawText(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?",
					(GameCanvas.viewWidth - this.soundPromptWidth) / 2,
					(GameCanvas.viewHeight - GameUtil.fontHeight) / 2,
					15401470);

			GraphicsUtil.drawSprite(
					g,
					184,
					(GameCanvas.viewWidth - GameData.imageInfo[184][2]),
					(GameCanvas.viewHeight - GameData.imageInfo[184][3]));
			GraphicsUtil.drawSprite(
					g,
					185,
					0,
					(GameCanvas.viewHeight - GameData.imageInfo[185][3]));
		}
		this.updateSoftKeys();
	}

	private final void paintMainMenu(final Graphics g)
	{
		GraphicsUtil.fillRectClipped(g, 0, 0, GameCanvas.viewWidth,
				GameCanvas.viewHeight, 0);

		if (this.menuSprite != null)
		{
			int xPos = (GameCanvas.canvasWidth - this.menuSprite.getFrameX())
					/ 2;
			int yPos = (GameCanvas.canvasHeight - this.menuSprite.getFrameY())
					/ 2;
			this.menuSprite.setOffset(xPos, yPos);

			this.menuSprite.draw(g);
		}
		this.updateSoftKeys();

	}

	/**
	 * State 1 makes a fresh loading screen that shows a tip, then moves to state 2. In state 3,
	 * firstTime makes sure InitThread starts only once.
	 */
	public final void onUpdate()
	{

		if (this.state == 1)
		{
			this.loading = new LoadingScreen();
			this.loading.showTip();
			this.state = 2;
		}

		if (this.state == 3 && this.firstTime)
		{
			this.firstTime = false;
			new InitThread(this).start();
		}

	}

	/**
	 * Events 1001 and 1002 close the sound prompt. From state 2 they pop the dialog and start
	 * loading toward state 3; from state 12 they return to the menu.
	 */
	public final void onEvent(int id)
	{
		if (id == 1001 || id == 1002)
		{
			if (this.state == 2)
			{
				this.dialog.popItem();
				this.loading.start();
				this.state = 3;
			}
			else if (this.state == 12)
			{
				this.state = 4;
				this.dialog.popItem();

			}
		}
	}

	/**
	 * Actions 12 and 15 step selection down and up with wraparound, so 0 stepping down becomes 6.
	 * Action 18 opens the selected entry and always returns before the sprite update below.
	 */
	private final void handleMenuKey(int code)
	{
		final byte gameAction = KeyMap.keyToGameAction(code);
		if (gameAction == 12)
		{
			this.selection--;
			if (this.selection < 0)
			{
				this.selection = 6;
			}
		}
		else if (gameAction == 15)
		{
			this.selection++;
			if (this.selection > 6)
			{
				this.selection = 0;
			}
		}
		else if (gameAction == 18)
		{
			if (this.selection == 0)
			{

				if (this.dialog == null)
				{
					this.showDialog(true);
				}
				SaveSlotScreen newGame = new SaveSlotScreen(9007);
				newGame.init();
				return;
			}
			else if (this.selection == 1)
			{
				if (this.dialog == null)
				{
					this.showDialog(true);
				}
				SaveSlotScreen slotList = new SaveSlotScreen(9001);
				slotList.init();
				this.dialog.addItem(slotList);
				return;
			}
			else if (this.selection == 2)
			{
				if (this.dialog == null)
				{
					this.showDialog(true);
				}
				// Help text joins every line of /help.dat, each followed by a newline.
				String[] messages = EventDispatcher
						.loadStringTable("/help.dat");
				StringBuffer text = new StringBuffer();
				for (int k = 0; k < messages.length; k++)
				{
					text.append(messages[k]);
					text.append('\n');
				}


				this.dialog.pushMessage((short) 7012, text.toString());
				return;
			}
			else if (this.selection == 3)
			{
				if (this.dialog == null)
				{
					this.showDialog(true);
				}
				// Reopens the sound prompt as state 12 over the menu.
				this.dialog.pushEvent((short) 7101);
				this.state = 12;
				return;

			}
			else if (this.selection == 4)
			{
				if (this.dialog == null)
				{
					this.showDialog(true);
				}
				this.state = 103;
				return;

			}
			else if (this.selection == 5) {
				if (this.dialog == null) this.showDialog(true);
				// About text: TextPanel.colorMarker and a space, then fixed lines separated by
				// newlines.
				StringBuffer text = new StringBuffer();
		        text.append(TextPanel.colorMarker);
		        text.append(' ');
		        text.append("\u6e38\u620f\u540d\u79f0:\u54ea\u5412\u65e0\u53cc");
                text.append('\n');
                text.append("\u7248\u672c:1.00.0");
                text.append('\n');
                text.append("\u6e38\u620f\u53d1\u884c\u5546:\u793a\u4f8b\u53d1\u884c\u5de5\u4f5c\u5ba4");
                text.append('\n');
                text.append("\u6e38\u620f\u63d0\u4f9b\u5546:\u793a\u4f8b\u5f00\u53d1\u5de5\u4f5c\u5ba4");
                text.append('\n');
                text.append("\u5ba2\u670d\u7535\u8bdd:000-00000000");
                text.append('\n');
                text.append("\u90ae\u7bb1:support@mail.example");
                this.dialog.pushMessage((short) 7012, text.toString());
                return;
	        }else if(this.selection==6){
				this.state=101;
			}
			return;
		}

		System.out.println("cur=" + this.selection);

		// Reached only for non-fire actions: the sprite shows the selected entry with its
		// animation stopped.
		this.menuSprite.setState(this.selection);
		this.menuSprite.stopAnimation();
	}

	/**
	 * Order matters here. The prompt states take soft keys and fire as answers, then an open
	 * dialog may consume the key, then the page states take soft keys. Last, the menu treats soft
	 * keys as commands and other keys as navigation.
	 */
	protected final void onKeyPressed(int code)
	{
		System.out.println("initStep = " + this.state);
		if (this.state == 2
				|| this.state == 12)
		{
			byte key = KeyMap.softKeyIndex(code);
			if (key != -1)
			{
				this.onCommand(key);
				return;
			}
			byte gameAction = KeyMap.keyToGameAction(code);
			if (gameAction == 18)
			{
				this.onCommand((byte) 0);
				return;
			}
		}

		if ((this.dialog != null) && (this.dialog.handleKey(code)))
		{
			return;
		}
		if (this.state == 101)
		{
			byte key = KeyMap.softKeyIndex(code);
			if (key != -1)
			{
				this.onCommand(key);
				return;
			}
		}
		else if (this.state == 102)
		{
			byte key = KeyMap.softKeyIndex(code);
			if (key != -1)
			{
				this.onCommand(key);
				return;
			}
		}
		else if (this.state == 103)
		{
			byte key = KeyMap.softKeyIndex(code);
			if (key != -1)
			{
				this.onCommand(key);
				return;
			}
		}

		if (this.state == 4)
		{
			if (this.menuSprite == null)
			{
				System.out.println("null");
				return;
			}
			byte key = KeyMap.softKeyIndex(code);
			if (key != -1)
			{
				this.onCommand(key);
				return;
			}

			this.handleMenuKey(code);
		}

	}

	protected final void onKeyReleased(int code)
	{
	}

	/**
	 * Touch is ignored while loading and whenever the dialog's hit test claims it.
	 */
	protected final void onPointerPressed(int x, int y)
	{
		if (this.loading != null && this.loading.isLoading())
		{
			return;
		}

		if (dialog != null && this.dialog.hitTest(x, y))
		{
			return;
		}

		if (this.state == 2
				|| this.state == 12)
		{
			if (x > GameCanvas.viewWidth / 2)
			{
				this.onKeyPressed(KeyMap.rightSoftKeyAlt);
			}
			else
			{
				this.onKeyPressed(KeyMap.leftSoftKeyAlt);
			}
		}
		else if (this.state == 4)
		{
			// Three zones around the centre: on a 240-wide view, x above 160 sends the right key,
			// x below 80 the left key, and anything else sends fire.
			if (x > GameCanvas.viewWidth / 2 + 40)
			{
				this.onKeyPressed(KeyMap.rightKeyCode);
			}
			else if (x < GameCanvas.viewWidth / 2 - 40)
			{
				this.onKeyPressed(KeyMap.leftKeyCode);
			}
			else
			{
				this.onKeyPressed(KeyMap.fireKeyCode);
			}
		}
		else if (this.state == 101)
		{
			// The right half returns to the menu and the left half goes to the more-games page,
			// matching commands 1 and 0.
			if (x > GameCanvas.viewWidth / 2)
			{
				this.state = 4;
			}
			else
			{
				this.state = 102;
			}
		}
		else if (this.state == 102)
		{
			if (x > GameCanvas.viewWidth / 2)
			{
				MyMIDlet.instance.notifyDestroyed();
			}
			else
			{
				MyMIDlet.instance.openUrl("http://games.example/more");
				MyMIDlet.instance.notifyDestroyed();
			}
		}
		else if (this.state == 103)
		{
			// The left half requests the address and stays on the page; the right half returns to
			// the menu.
			if (x > GameCanvas.viewWidth / 2)
			{
				this.state = 4;
			}
			else
			{
				MyMIDlet.instance.openUrl("http://games.example/more");
			}
		}

	}

	protected final void onPointerReleased(int x, int y)
	{
		if (this.loading != null && this.loading.isLoading())
		{
			return;
		}

		if (this.dialog != null)
		{
			if (this.dialog.hitTestDrag(x, y))
			{
				return;
			}
		}
	}

	/**
	 * Type 1000 ends the intro. It unloads that scene, frees slots 0 to 2, which only the splash
	 * and prompt use, and starts DelayedStartThread. Slots 3 and 4 are kept for the exit and
	 * more-games pages.
	 */
	public final void onWidgetEvent(Sprite widget)
	{
		if (widget.typeId == 1000)
		{
			GameData.unloadScene(widget.typeId);
			for (int i = 0; i < pageImages.length; i++)
			{
				if (pageImages[i] != null && i < 3)
				{
					pageImages[i].image = null;
				}
			}

			new DelayedStartThread(this).start();
			return;

		}
		else if (widget.typeId == 1001)
		{
			widget.visible = true;
			widget.stopAnimation();
		}

	}

	/**
	 * Ignored while loading is active. It stores the target, where null means a new game, and pops
	 * the dialog item. Only from state 4 does it move to state 5 and start WaitThread.
	 */
	public final void beginLoading(GameScreen scene)
	{
		if (this.loading.isLoading())
		{
			return;
		}
		this.loading.start();
		this.nextScene = scene;
		this.dialog.popItem();
		if (this.state == 4)
		{
			this.state = 5;
			new WaitThread(this).start();
		}
	}

	/**
	 * Runs on WaitThread. A null nextScene builds a new game that enters map 63. Otherwise the
	 * game in GameScreen.saveSlot is loaded and replaces the stored scene. The dialog and HUD
	 * layout are prepared before GameCanvas receives the scene.
	 */
	public final void startGame()
	{
		GameData.unloadScene(this.menuSprite.typeId);
		this.pageImages[3].image = null;
		this.pageImages[4].image = null;
		GameData.loadResourceFile("j", false);
		if (this.nextScene == null)
		{
			this.nextScene = new GameScreen();
			GameScreen.resetLevel();

			this.nextScene.showDialog(false);
			this.nextScene.dialog.hud.initLayout();

			GameScreen.loadMapResources(63);

			this.nextScene.returnToTown(63);

		}
		else
		{
			GameScreen.resetLevel();
			this.nextScene = SaveManager.loadGame(null, GameScreen.saveSlot);

			this.nextScene.showDialog(false);
			this.nextScene.dialog.hud.initLayout();
		}
		GameCanvas.getInstance().setScene(this.nextScene);
	}

	// Screen state: 99 splash, 2 and 12 sound prompt, 0 intro, 3 menu setup,
	// 4 main menu, 5 loading a game, 101 to 103 exit and more-games pages.
	public byte state;

}
