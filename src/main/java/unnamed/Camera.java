/*
 * Loads a level's map table into layered MapData, keeps a camera centred on the player and clamped
 * to the map, answers tile and collision queries, and draws the map layers, placed images and
 * actors each frame. loadLevel must run first, because it fills map, which the other instance
 * methods read, and it limits viewWidth and viewHeight to the map size. The camera's top-left
 * lives in the static cameraX and cameraY, written by centerCamera while drawing; scrollBy adds a
 * clamped per-instance offset that the getters apply only while scrolled is true. render clears
 * the view with tint and calls drawLayerPass for each layer in order, which hands off to
 * drawSprites, where layer 3 also depth-sorts and paints the visible actors.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MyMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Camera {
	public MapData map = null;
	public Vector actors = new Vector();
	public Vector overlays = new Vector();
	/**
	 * Top-left of the visible area in map pixels. These are static, so every Camera instance and
	 * the static helpers share one position.
	 */
	public static int cameraX = 0;
	public static int cameraY = 0;
	/**
	 * Extra scroll added by scrollBy. It counts only while scrolled is true, and the getters reset
	 * it to 0 otherwise.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Each axis moves opposite to the scroll delta and is reset to 0 whenever scrollBy clamps that
	 * axis.
	 */
	private int dragX = 0;
	private int dragY = 0;
	public boolean scrolled = false;
	public int viewWidth = 0;
	private int viewHeight = 0;
	private ImageSlot mapImage = new ImageSlot();
	/**
	 * A value above zero selects drawing from the prebuilt mapImage. Zero redraws tile layers each
	 * frame and lets fog reveal tiles.
	 */
	private byte renderMode = 1;
	public int mapIndex = 0;
	public Vector extras = new Vector();
	public int tint = 0;
	/**
	 * Counts down once per render. While it is positive, centerCamera adds shakeOffsets[shakeTimer
	 * - 1] to cameraY, so a timer of 6 gives offsets 0, -5, 0, -10, 0, -15 on successive frames.
	 * The timer must not exceed 6, the array length.
	 */
	public static byte shakeTimer = 0;
	public static byte[] shakeOffsets = new byte[]{-15, 0, -10, 0, -5, 0};
	/**
	 * For level 3 this reads "/d/3.map" with fog off. Clamping the view to the map keeps the
	 * camera limits (map size minus view size) from going negative, and clearing mapImage makes
	 * buildMapImage start fresh.
	 */
	public final void loadLevel (int levelId, boolean cacheImage){
		this.mapIndex = levelId;
		this.map = loadMapData("/d/" + levelId + ".map" , false);
		this.viewWidth = GameCanvas.viewWidth > this.map.mapWidth?this.map.mapWidth:GameCanvas.viewWidth;
		this.viewHeight = GameCanvas.viewHeight > this.map.mapHeight?this.map.mapHeight:GameCanvas.viewHeight;
		this.mapImage.image = null;
	}
	/**
	 * When not scrolled, this also clears offsetX, so a later scrollBy starts from zero rather
	 * than from a stale offset.
	 */
	public final int getCameraX() {
		if (this.scrolled) {
			return cameraX + this.offsetX;
		} else {
			this.offsetX = 0;
			return cameraX;
		}
	}
	public final int getCameraY() {
		if (this.scrolled) {
			return cameraY + this.offsetY;
		} else {
			this.offsetY = 0;
			return cameraY;
		}
	}

	/**
	 * Only the player is moved, to spawn point 0, which the loader fills from a 5001 entry in
	 * table row 6. Other actors are left unchanged.
	 */
	public final void placeAtSpawn(Unit actor) {
		if (GameScreen.player == actor) {
			actor.setX(this.map.spawnPoints[0][0]);
			actor.setY(this.map.spawnPoints[0][1]);
		}

	}


	/**
	 * Table row 0 is skipped. In each later row, short 1 gives the layer kind. Kind 1 holds shorts
	 * 4 and 5 as columns and rows, then pairs from index 6. Kind 2 has the same layout in triples
	 * and also builds the collision grid and map size. Kind 3 holds 5-short records from index 2.
	 * Records in rows 4 and 6 are read as entity lists.
	 */
	private static MapData loadMapData(String path, boolean fog) {
		short[][] rows = EventDispatcher.loadShortTable(path , -1);

			MapData map;
			(map = new MapData()).fog = fog;
			int dataStart = 0;
			int stride = 0;
			// Only layers[0] to layers[rows.length - 3] are filled, because row r goes to slot r -
			// 1 and the last row is not stored.
			map.layers = new Cell[rows.length];

			for(int row = 1; row < rows.length; ++row) {
				Cell mapLayer;
				(mapLayer = new Cell()).kind = (byte)rows[row][1];
				switch(mapLayer.kind) {
				case 1:
					dataStart = 6;
					stride = 2;
					mapLayer.columns = rows[row][4];
					mapLayer.rows = rows[row][5];
					int count;
					// A row of 16 shorts gives (16 - 6) / 2 = 5 tile pairs. A row with no data
					// leaves tiles null, so the layer is skipped when drawing.
					if ((count = (rows[row].length - 6) / 2) > 0) {
						mapLayer.tiles = new ShortPair[count];
					}
					break;
				case 2:
					dataStart = 6;
					stride = 3;
					map.tiles = new byte[rows[row][5]][rows[row][4]];
					// The cell size is static, so loading a map changes it for every MapData and
					// every tile lookup.
					MapData.SUBTILE_W = (byte)rows[row][2];
					MapData.SUBTILE_H = (byte)rows[row][3];
					mapLayer.columns = rows[row][4];
					mapLayer.rows = rows[row][5];
					if (map.fog) {
						map.revealed = new boolean[mapLayer.rows][mapLayer.columns];
					}

					// For example, a cell width of 16 and 30 columns gives a map 480 pixels wide.
					map.mapWidth = (short)(MapData.SUBTILE_W * mapLayer.columns);
					map.mapHeight = (short)(MapData.SUBTILE_H * mapLayer.rows);
					if ((count = (rows[row].length - 6) / 3) > 0) {
						mapLayer.tiles = new ShortPair[count];
					}
					break;
				case 3:
					dataStart = 2;
					stride = 5;
					if ((count = (rows[row].length - 2) / 5) > 0) {
						mapLayer.tiles = new Hotspot[count];
					}
					break;
				default:
					break;
				}
				short id;
				short x;
				short y;
				if (mapLayer.tiles != null) {
					for(int idx = 0; idx < mapLayer.tiles.length; ++idx) {
						// Each pair starts at dataStart + idx * stride. For kind 2, the third
						// short of each triple becomes the collision byte at grid row idx /
						// columns and column idx % columns. With 30 columns, idx 65 lands at row
						// 2, column 5, and a value of -100 is stored as 0.
						if (mapLayer.kind < 3) {
							mapLayer.tiles[idx] = new ShortPair(rows[row], dataStart + idx * stride);
							if (mapLayer.kind % 2 == 0) {
								map.tiles[idx/mapLayer.columns][idx%mapLayer.columns] = (byte)rows[row][dataStart + stride - 1 + idx * stride];
								if (map.tiles[idx/mapLayer.columns][idx%mapLayer.columns] == (byte)-100) {
									map.tiles[idx/mapLayer.columns][idx%mapLayer.columns] = 0;
								}
							}
						} else if (row == 4 && (id = rows[row][dataStart + idx * stride]) >= 4000 && id < 5000) {
							short[] item = new short[4];
							item[0] = (short)(id - 4000 + 10);
							item[1] = rows[row][dataStart + idx * stride + 1];
							item[2] = rows[row][dataStart + idx * stride + 2];
							item[3] = id;
							if (rows[row][dataStart + idx * stride + 3] != 0) {
								map.items.addElement(item);
							}
						} else if (row == 6) {
							id = rows[row][dataStart + idx * stride];
							x = rows[row][dataStart + idx * stride + 1];
							y = rows[row][dataStart + idx * stride + 2];
							if (id == 5001) {
								map.spawnPoints[0][0] = x;
								map.spawnPoints[0][1] = y;
							} else if (id > 5001 && id < 5100) {
								short[] spawn = new short[4];
								spawn[0] = (short)(id - 5001);
								spawn[1] = x;
								spawn[2] = y;
								spawn[3] = id;
								map.events.addElement(spawn);
							} else if (id > 5100 && id < 6000) {
								short[] npc = new short[4];
								npc[0] = (short)(id - 5100 + 100);
								npc[1] = x;
								npc[2] = y;
								npc[3] = id;
								System.out.println("NPC=" + id + "   " + x + "   " + y + "    " + rows[row][dataStart + idx * stride + 3] + "   ");
								if (rows[row][dataStart + idx * stride + 3] != 0) {
									map.items.addElement(npc);
								}
							} else if (id >= 6000 && rows[row][dataStart + idx * stride + 3] != 0) {
								short[] monster = new short[4];
								monster[0] = (short)(id - 6000);
								monster[1] = x;
								monster[2] = y;
								monster[3] = id;
								map.monsters.addElement(monster);
							}
						} else {
							mapLayer.tiles[idx] = new Hotspot(rows[row], dataStart + idx * stride);
						}
					}
				}

				// The final table row is parsed but not placed in layers.
				if (row < rows.length - 1) {
					map.layers[row - 1] = mapLayer;
				}
			}

			return map;

	}
	/**
	 * This keeps cameraX + offsetX between 0 and mapWidth - viewWidth, and the same on the
	 * vertical axis. For example, with cameraX 100 and dx -150, the offset becomes -150 and the
	 * sum -50, so offsetX is clamped to -100. Setting scrolled makes the getters apply the offset.
	 */
	public final void scrollBy(int dx, int dy) {
		this.dragX -= dx;
		this.dragY -= dy;
		this.offsetX += dx;
		this.offsetY += dy;
		if (this.offsetX + cameraX < 0) {
			this.offsetX = -cameraX;
			this.dragX = 0;
		}

		if (this.offsetY + cameraY < 0) {
			this.offsetY = -cameraY;
			this.dragY = 0;
		}
		short w = this.map.mapWidth;
		short h = this.map.mapHeight;
		if (this.offsetX + cameraX > w - this.viewWidth) {
			this.offsetX = w - this.viewWidth - cameraX;
			this.dragX = 0;
		}

		if (this.offsetY + cameraY > h - this.viewHeight) {
			this.offsetY = h - this.viewHeight - cameraY;
			this.dragY = 0;
		}

		this.scrolled = true;
	}

	/**
	 * Takes y before x. The cell byte is read unsigned and split into type = value % 100 and flags
	 * = value / 100, so a byte of 101 gives type 1 and flags 1. A point past the bottom or right
	 * edge returns 1.
	 */
	public final int getTileType(int py, int px) {
		return py / MapData.SUBTILE_H >= map.tiles.length ? 1 :
			(px / MapData.SUBTILE_W >= map.tiles[0].length ? 1 :
				(this.map.tiles[py / MapData.SUBTILE_H][px / MapData.SUBTILE_W] & 255) % 100);
	}
	public final int getTileFlags(int py, int px) {
		return py / MapData.SUBTILE_H >= map.tiles.length ? 1 :
			(px / MapData.SUBTILE_W >= map.tiles[0].length ? 1 :
				(this.map.tiles[py / MapData.SUBTILE_H][px / MapData.SUBTILE_W] & 255) / 100);
	}
	/**
	 * The probe point is the bottom-centre of the sprite frame, moved by step in a direction code:
	 * 12 left, 13 up, 15 right, 17 down, 25 up-left, 28 up-right, 29 down-left, 32 down-right. Any
	 * other code tests the current point. Returns 1 for a blocking tile, 2 when the player touches
	 * a blocking actor, and 0 otherwise.
	 */
	public final int checkCollision(Unit actor, int step, int dir){
		int px = actor.getX() + actor.sprite.getFrameX() / 2;
		int py = actor.getY() + actor.sprite.getFrameY();
		int maxCol = map.tiles[0].length - 1;
		int maxRow = map.tiles.length - 1;

		switch(dir) {
		case 12:
			px -= step;
			break;
		case 13:
			py -= step;
			break;
		case 15:
			px += step;
			break;
		case 17:
			py += step;
			break;
		case 25:
			py -= step;
			px -= step;
			break;
		case 28:
			px += step;
			py -= step;
			break;
		case 29:
			px -= step;
			py += step;
			break;
		case 32:
			py += step;
			px += step;
			break;
		default:
			break;
		}

		int col = px / MapData.SUBTILE_W;
		int row = py / MapData.SUBTILE_H;
		// Clamping to the grid makes a probe that leaves the map test the nearest edge cell, so
		// the map border blocks only where that edge cell's flags are 1.
		col = col > maxCol?maxCol:(col < 0?0:col);
		row = row > maxRow?maxRow:(row < 0?0:row);
		if (row > -1 && row <= maxRow && col > -1 && col <= maxCol &&  (map.tiles[row][col] & 255) / 100 == 1) {
			return 1;
		}

		// Only the player is checked against actors. The 2x2 probe is tested against a 10-pixel
		// band that runs from 5 pixels above to 5 pixels below each actor's bottom edge, covering
		// only actors with dead == 0 and blocking == 1.
		if (actor == GameScreen.player) {
			for(int i = 0; i < this.actors.size(); ++i) {
				Unit other;
				if ((other = (Unit)this.actors.elementAt(i)).dead == 0 && other.blocking == 1) {
					int x = other.getX();
					int y = other.getY();
					int w = other.getWidth();
					int h = other.getHeight();
					if (GameUtil.rectsOverlap(px, py, 2, 2, x, y + h - 5, w, 10)) {
						return 2;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Casts each entry of the layer to Hotspot and draws its image relative to camX and camY.
	 * Entries are culled against the clip rectangle shifted by offsetY, and an entry whose image
	 * is not found has its imageId printed.
	 */
	private void drawObjects(Graphics out, int layer, int originX, int offsetY, int clipW, int clipH, int camX, int camY) {
		Cell mapLayer;
		if ((mapLayer = this.map.layers[layer]) != null && mapLayer.tiles != null) {

				out.setClip(0, 0, clipW, clipH);

				for(int idx = 0; idx < mapLayer.tiles.length; ++idx) {
					Hotspot hot;
					if ((hot = (Hotspot)mapLayer.tiles[idx]) != null) {
						int drawX = hot.x - camX;
						int drawY = hot.y - camY;
						if (GameUtil.rectsOverlap(drawX, drawY, hot.width, hot.height, 0, offsetY, clipW, clipH)) {
							ImageSlot image;
							if ((image = GameData.findFixedImage(hot.imageId)) != null && out != null) {
								GraphicsUtil.drawImageFull(out, image, drawX, drawY - offsetY, (byte)0);
							}else{
								System.out.println("\u6ca1\u6709\u56fe\u7247=" + hot.imageId);
							}
						}
					}
				}

		}
	}

	/**
	 * mapIndex is 1-based here, since it indexes hitTable[mapIndex - 1], so it must be at least 1.
	 * When renderMode ends up above zero, the base layer and object layers 1 to 3 are painted once
	 * into a map-sized image filled with tint.
	 */
	public final void buildMapImage(Graphics out) {
		mapImage.image = null;

		if (GameData.hitTable[mapIndex - 1][6] == 1) {
			this.renderMode = 2;
		} else {
			mapImage.image = null;
			this.renderMode = 0;
		}

		if (MyMIDlet.mode == 4) {
			this.renderMode = 0;
		}
		this.renderMode = 0;

		if (this.renderMode > 0) {
			this.mapImage.image = GraphicsUtil.createImage(this.map.mapWidth, this.map.mapHeight);
			Graphics g;
			GraphicsUtil.fillRect(g = this.mapImage.image.getGraphics(), 0, 0, this.map.mapWidth, this.map.mapHeight, this.tint);
			drawLayerToImage(g, this.map.layers[0], 0, 0, this.map.mapWidth, this.map.mapHeight, 0, 0);
			drawObjects(g, 1, 0, 0, this.map.mapWidth, this.map.mapHeight, 0, 0);
			drawObjects(g, 2, 0, 0, this.map.mapWidth, this.map.mapHeight, 0, 0);
			drawObjects(g, 3, 0, 0, this.map.mapWidth, this.map.mapHeight, 0, 0);
		}

	}

	/**
	 * pair.first is the image id, and pair.second picks a cell in a sheet ten cells wide. A second
	 * of 23 selects column 3 and row 2, so the region starts at 3 * SUBTILE_W, 2 * SUBTILE_H.
	 */
	private void drawLayerToImage(Graphics out, Cell mapLayer, int pad, int offsetY, int clipW, int clipH, int camX, int camY) {

			ShortPair pair;

				for(int row = 0; row < mapLayer.rows; ++row) {
					int drawY = row * MapData.SUBTILE_H - camY;

					for(int col = 0; col < mapLayer.columns; ++col) {
						int drawX = col * MapData.SUBTILE_W - camX;
						pair = (ShortPair)mapLayer.tiles[row * mapLayer.columns + col];
						int regionH = MapData.SUBTILE_H;
						int regionW = MapData.SUBTILE_W;
						GraphicsUtil.setClipIn(out, drawX, drawY - offsetY, regionW, regionH, 0, 0, clipW, clipH, false);
								ImageSlot image;
								if ((image = GameData.findFixedImage(pair.first)) != null) {
									int regionX = pair.second % 10 * regionW;
									int regionY = pair.second / 10 * regionH;
									GraphicsUtil.drawImageRegion(out, image, drawX, drawY - offsetY, regionX, regionY, regionW, regionH, (byte)0, 0);
								}

					}
				}

		}

	/**
	 * Clearing with tint first means any area no layer covers shows the tint colour.
	 */
	public final void render(Graphics out) {
		int drawX = 0;
		int drawY = 0;
		int drawW = GameCanvas.viewWidth;
		int drawH = GameCanvas.viewHeight;
		GraphicsUtil.fillRectClipped(out, drawX, drawY, drawW, drawH, this.tint);
		if (MyMIDlet.mode == 12) {
			this.renderMode = 0;
		}
		this.renderMode = 0;

		byte color;
		if (this.renderMode > 0) {
            centerCamera(GameScreen.player, 0, 0, this.viewWidth, this.viewHeight);
			if (GameScreen.screenEffect != null) {
				color = 0;
				drawX = 0;
				drawY = 0;
				drawW = GameCanvas.viewWidth;
				drawH = GameCanvas.viewHeight;
				GraphicsUtil.fillRectClipped(out, drawX, drawY, drawW, drawH, color);
			}

			if (GameScreen.screenEffect == null) {
				drawX = this.getCameraX();
				drawY = this.getCameraY();
				GraphicsUtil.clipRectBounded(out, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
				drawH = 0;
				GraphicsUtil.clipRectBounded(out, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
				GraphicsUtil.drawImageRegion(out, this.mapImage, 0, 0, drawX, drawY, this.viewWidth, this.viewHeight, (byte)0, drawH);
			}

			this.drawLayerPass(out, 3);
			if (GameScreen.screenEffect == null) {
				this.drawLayerPass(out, 4);
			}

			if (shakeTimer > 0) {
            	--shakeTimer;
			}
		} else {
			// While screenEffect is set, layers 0 to 2 are replaced by a black fill and layer 4 is
			// skipped. Layer 3 still runs, so actors are painted over the black, though its placed
			// images are not.
			if (GameScreen.screenEffect != null) {
				color = 0;
				drawX = 0;
				drawY = 0;
				drawW = GameCanvas.viewWidth;
				drawH = GameCanvas.viewHeight;
				GraphicsUtil.fillRectClipped(out, drawX, drawY, drawW, drawH, color);
			} else {
				this.drawLayerPass(out, 0);
				this.drawLayerPass(out, 1);
				this.drawLayerPass(out, 2);
			}

			this.drawLayerPass(out, 3);
			if (GameScreen.screenEffect == null) {
				this.drawLayerPass(out, 4);
			}

			// The countdown happens after all passes have drawn, so a timer set to n shakes the
			// camera for n frames.
			if (shakeTimer > 0) {
            --shakeTimer;
			}
		}


	}
	/**
	 * In renderMode 0, the camera is recentred on the player before each layer, so cameraX and
	 * cameraY are recomputed several times per frame. With a camera x of 300, layer 1 is drawn
	 * with x offset 30 and layer 2 with 150.
	 */
	private void drawLayerPass(Graphics out, int layer) {
		int width = this.viewWidth;
		int clipH = this.viewHeight;
		Unit actor = GameScreen.player;
		int originX = 0;
		int originY = 0;
		if (renderMode == 0) {
			centerCamera(actor, originX, originY, width, clipH);
		}
		// layers 1 and 2 scroll slower than the camera (parallax)
		if (layer == 1) {
			drawSprites(out, layer, 0, 0, width, clipH, getCameraX() / 10, getCameraY(), actor, this.map.fog, false);
		}else if (layer == 2) {
			drawSprites(out, layer, 0, 0, width, clipH, getCameraX() / 2, getCameraY(), actor, this.map.fog, false);
		} else {
			drawSprites(out, layer, 0, 0, width, clipH, getCameraX(), getCameraY(), actor, this.map.fog, false);
		}

	}

	/**
	 * Tile layers (kind below 3) draw the cells that touch an area of interest. Placed-image
	 * layers, other than layer 5, draw their images unless screenEffect is set. Layer 3 then
	 * paints the actors. With fog on layer 0 in renderMode 0, the area is a 72x72 box around focus
	 * rather than the whole view.
	 */
	private void drawSprites(Graphics out, int layer, int originX, int originY, int width, int height, int camX, int camY, Unit focus, boolean fog, boolean clipFlag) {
		int boundsX;
		int boundsY;
		int boundsW;
		int boundsH;
		int aoiX;
		int aoiY;
		if (fog && this.renderMode <= 0 && layer == 0) {
			// This centres the box on focus. For a focus 24 pixels wide, the box starts (72 - 24)
			// / 2 = 24 pixels left of its screen x.
			boundsX = toScreenX(focus, originX, camX) - (72 - focus.getWidth()) / 2;
			boundsY = toScreenY(focus, originY, camY) - (72 - focus.getHeight()) / 2;
			boundsW = 72;
			boundsH = 72;
			aoiX = boundsX;
			aoiY = boundsY;
		} else {
			boundsX = originX;
			boundsY = originY;
			boundsW = width;
			boundsH = height;
			aoiX = 0;
			aoiY = 0;
		}

		if (layer < this.map.layers.length && this.map.layers[layer] != null && this.map.layers[layer].tiles != null) {
			Cell mapLayer;
			if ((mapLayer = this.map.layers[layer]).kind < 3) {
				if (!GameCanvas.running) {
					return;
				}

				for(int row = 0; row < mapLayer.rows; ++row) {
					int tileY = row * MapData.SUBTILE_H - camY;

					for(int col = 0; col < mapLayer.columns; ++col) {
						int tileX = col * MapData.SUBTILE_W - camX;
						ShortPair pair;
						// A cell qualifies if it touches the area, or if fog is on and the cell
						// was revealed earlier and is inside the view. A pair with a negative part
						// marks an empty cell.
						if ((tileY + MapData.SUBTILE_H >= aoiY && tileY <= aoiY + boundsH && tileX + MapData.SUBTILE_W >= aoiX && tileX <= aoiX + boundsW
								|| fog && this.map.revealed[row][col] && tileY + MapData.SUBTILE_H >= 0 && tileY <= height + 0 && tileX + MapData.SUBTILE_W >= 0 && tileX <= width + 0)
								&& (pair = (ShortPair)mapLayer.tiles[row * mapLayer.columns + col]) != null && pair.first > -1 && pair.second > -1) {
							if (fog && this.map.revealed[row][col] && this.renderMode == 0) {
								if (GraphicsUtil.clipRectIn(out, tileX + originX, tileY + originY, MapData.SUBTILE_W, MapData.SUBTILE_H, 0, 0, this.viewWidth, this.viewHeight, clipFlag)) {
									GraphicsUtil.drawImageRegion(out, GameData.findFixedImage(pair.first), tileX + originX, tileY + originY, pair.second % 10 * MapData.SUBTILE_W, pair.second / 10 * MapData.SUBTILE_H, MapData.SUBTILE_W, MapData.SUBTILE_H, (byte)0, 0);
								}
							} else if (GraphicsUtil.clipRectIn(out, tileX + originX, tileY + originY, MapData.SUBTILE_W, MapData.SUBTILE_H, boundsX, boundsY, boundsW, boundsH, clipFlag)) {
								// Under fog, any cell drawn inside the box is marked revealed, so
								// later frames keep drawing it across the whole view and the map
								// uncovers as the focus moves.
								GraphicsUtil.drawImageRegion(out, GameData.findFixedImage(pair.first), tileX + originX, tileY + originY, pair.second % 10 * MapData.SUBTILE_W, pair.second / 10 * MapData.SUBTILE_H, MapData.SUBTILE_W, MapData.SUBTILE_H, (byte)0, 0);
								// remember tiles already revealed
								if (fog && this.renderMode == 0) {
									this.map.revealed[row][col] = true;
								}
							}
						}
					}
				}
			} else if (layer != 5) {
				if (GameScreen.screenEffect == null) {
					boolean drawFlag = true;
					// In renderMode above zero, layer 3 images are already in the prebuilt
					// mapImage, so they are not drawn again here.
					if (this.renderMode != 0 && layer == 3){
						drawFlag = false;
					}

					if (drawFlag) {
						for(int idx = 0; idx < mapLayer.tiles.length; ++idx) {
							Hotspot placed;
							if ((placed = (Hotspot)mapLayer.tiles[idx]) != null) {
								int drawX = placed.x - camX + originX;
								int drawY = placed.y - camY + originY;
								ImageSlot image;
								if ((image = GameData.getFixedImage(placed.imageId)) != null && GameUtil.rectsOverlap(drawX, drawY, image.image.getWidth(), image.image.getHeight(), originX, originY, width, height) && GameCanvas.running) {
									GraphicsUtil.clipRectBounded(out, drawX, drawY, image.image.getWidth(), image.image.getHeight());
									GraphicsUtil.drawImageFull(out, image, drawX, drawY, (byte)0);
								}
							}
						}
					}
				}
			}
		}

		if (layer == 3) {
			byte visible = 0;
			System.currentTimeMillis();
			// The first pass collects actors on screen whose dead is not 2, counting non-boss,
			// non-player actors with spriteId 1. Once that count passes 100, no more are
			// collected. The count is not reset, so the drawing pass continues from the first
			// pass's total.
			if (this.actors != null && this.actors.size() > 0) {
				Vector onScreen = new Vector();
				System.currentTimeMillis();
				for(int i = 0; i < this.actors.size(); ++i) {
					Unit actor;
					if ((actor = (Unit)this.actors.elementAt(i)).dead != 2) {
						int screenX = toScreenX(actor, originX, camX);
						int screenY = toScreenY(actor, originY, camY);
						if (screenX + actor.getWidth() >= originX && screenX < originX + width && screenY + actor.getHeight() >= originY && screenY < originY + height && visible <= 100) {
							onScreen.addElement(actor);
							if (actor.bossType == 0 && actor != GameScreen.player && actor.spriteId == 1) {
								++visible;
							}
						}
					}
				}

				System.currentTimeMillis();
				Vector sorted = sortByDepth(onScreen);
				System.currentTimeMillis();
				for(int i = 0; i < sorted.size(); ++i) {
					Object element;
					if ((element = sorted.elementAt(i)) instanceof Unit && element != null) {
						Unit actor;
						int screenX = toScreenX((actor = (Unit)element), originX, camX);
						int screenY = toScreenY(actor, originY, camY);
						if (screenX + actor.getWidth() >= originX && screenX < originX + width && screenY + actor.getHeight() >= originY && screenY < originY + height
								&& (actor == GameScreen.player || actor.bossType != 0 || actor.spriteId != 1 || visible <= 100)) {
							actor.paint(out, screenX, screenY, originX, originY, width, height);
							actor.leadFollower(null,104,30,20);
							actor.leadFollower(null,104,20,10);

							if (actor.kind == 0 && actor != GameScreen.player) {
								++visible;
							}
						}
					}
				}
				System.currentTimeMillis();
			}

			if (fog && layer == 2) {
				Cell base = this.map.layers[0];
				int firstRow = camY / MapData.SUBTILE_H;
				int lastRow = camY / MapData.SUBTILE_H + this.viewHeight / MapData.SUBTILE_H;
				if (firstRow > 0) {
					--firstRow;
				}
				if (lastRow < base.rows - 1) {
					++lastRow;
				}
				int firstCol = camX / MapData.SUBTILE_W;
				int lastCol = (camX + this.viewWidth) / MapData.SUBTILE_W;
				if (firstCol > 0) {
					--firstCol;
				}
				if (lastCol < base.columns - 1) {
					++lastCol;
				}
				for(int row = firstRow; row < lastRow; ++row) {
					int tileY = row * MapData.SUBTILE_H - camY;

					for(int col = firstCol; col < lastCol; ++col) {
						int tileX = col * MapData.SUBTILE_W - camX;
						if (fog && !this.map.revealed[row][col] && tileY + MapData.SUBTILE_H >= 0 && tileY <= height + 0 && tileX + MapData.SUBTILE_W >= 0 && tileX <= width + 0 && GraphicsUtil.clipRectInBounds(out, tileX + originX, tileY + originY, MapData.SUBTILE_W, MapData.SUBTILE_H, 0, 0, this.viewWidth, this.viewHeight)) {
							GraphicsUtil.fillRectClipped(out, tileX + originX, tileY + originY, MapData.SUBTILE_W, MapData.SUBTILE_H, 0);
						}
					}
				}
			}

		}
	}

	// insertion sort by bottom edge, so lower things are drawn later
	private static Vector sortByDepth(Vector list) {
		// Sorts the given Vector in place and returns that same object. The strict comparison
		// leaves equal depths in their original order. Depths of 50 then 30 become 30 then 50.
		// Elements must be Unit or Hotspot, or the cast fails.
		Vector sorted = list;

			for(int i = 1; i < sorted.size(); ++i) {
				int j = i - 1;
				Object current;
				int depth;
				int prevDepth;
				if ((current = sorted.elementAt(i)) instanceof Unit) {
					depth = ((Unit)current).getY() + ((Unit)current).getHeight();
				} else {
					depth = ((Hotspot)current).y + ((Hotspot)current).height;
				}

				if (sorted.elementAt(j) instanceof Unit) {
					prevDepth = ((Unit)sorted.elementAt(j)).getY() + ((Unit)sorted.elementAt(j)).getHeight();
				} else {
					prevDepth = ((Hotspot)sorted.elementAt(j)).y + ((Hotspot)sorted.elementAt(j)).height;
				}

				while(depth < prevDepth) {
					sorted.setElementAt(sorted.elementAt(j), j + 1);
					--j;
					if (j == -1) {
						break;
					}

					if (sorted.elementAt(j) instanceof Unit) {
						prevDepth = ((Unit)sorted.elementAt(j)).getY() + ((Unit)sorted.elementAt(j)).getHeight();
					} else {
						prevDepth = ((Hotspot)sorted.elementAt(j)).y + ((Hotspot)sorted.elementAt(j)).height;
					}
				}

				sorted.setElementAt(current, j + 1);
			}

		return sorted;
	}

	/**
	 * Only the four straight codes move the sprite, and diagonal or other codes do nothing. Left
	 * stops at x 0 and up stops once the sprite is fully above the map at y -height. Right and
	 * down clamp to one pixel inside mapWidth - frameX and mapHeight - frameY. The bounds come
	 * from GameScreen.world's map, not from this instance.
	 */
	public static void moveActor(Unit actor, int step, int dir) {
		switch(dir) {
		case 12:
			actor.sprite.x = (short)(actor.sprite.x - step);
			if (actor.sprite.x < 0) {
				actor.sprite.x = 0;
				return;
			}
			break;
		case 13:
			actor.sprite.y = (short)(actor.sprite.y - step);
			if (actor.getY() + actor.getHeight() < 0) {
				actor.sprite.y = (short)(-actor.getHeight());
				return;
			}
			break;
		case 15:
			actor.sprite.x = (short)(actor.sprite.x + step);
			if (actor.sprite.x > GameScreen.world.map.mapWidth - actor.sprite.getFrameX()) {
				actor.sprite.x = (short)(GameScreen.world.map.mapWidth - actor.sprite.getFrameX() - 1);
			}
			break;
		case 17:
			actor.sprite.y = (short)(actor.sprite.y + step);
			if (actor.sprite.y > GameScreen.world.map.mapHeight - actor.sprite.getFrameY()) {
				actor.sprite.y = (short)(GameScreen.world.map.mapHeight - actor.sprite.getFrameY() - 1);
				return;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * With a view 240 wide on a 480-wide map, a centre x of 100 (below 120) gives camera 0, 400
	 * (above 360) gives 240, and 200 gives 80. A null target puts the camera at -origin, and a
	 * target without a sprite leaves it unchanged. Shake is added after clamping, so cameraY can
	 * go briefly negative.
	 */
	private static void centerCamera(Unit target, int originX, int originY, int viewW, int viewH) {
		if (target == null) {
			cameraX = -originX;
			cameraY = -originY;
		} else if (target.sprite != null) {
			int centerX;
			int camX;
			int centerY;
			int camY;
			if ((centerX = target.getX() + target.getWidth() / 2) < viewW / 2) {
				camX = 0;
			} else if (centerX > GameScreen.world.map.mapWidth - viewW / 2) {
				camX = GameScreen.world.map.mapWidth - viewW;
			} else {
				camX = centerX - viewW / 2;
			}

			if ((centerY = target.getY() + target.getHeight() / 2) < viewH / 2) {
				camY = 0;
			} else if (centerY > GameScreen.world.map.mapHeight - viewH / 2) {
				camY = GameScreen.world.map.mapHeight - viewH;
			} else {
				camY = centerY - viewH / 2;
		}

			cameraX = camX;
			cameraY = camY;
			//抖动
			if (shakeTimer > 0) {

				cameraY += shakeOffsets[shakeTimer - 1];

			}
	}
	}

	/**
	 * Converts map coordinates to screen coordinates by subtracting the camera and adding the
	 * drawing origin.
	 */
	private static int toScreenX(Unit actor, int originX, int camX) {
		return originX + (actor.getX() - camX);
	}

	private static int toScreenY(Unit actor, int originY, int camY) {
		return originY + (actor.getY() - camY);
	}

}
