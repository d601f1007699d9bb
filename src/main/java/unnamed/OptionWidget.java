/*
 * Builds and runs a modal box showing a text panel and, in list form, a grid of selectable labels
 * below it. The constructors size and place the box from the laid-out text, the label widths and
 * the screen size, cutting the visible rows and adding a Slider when items don't fit. paint draws
 * frame, text and items each frame, and for types 7025/7028 first plays an open animation driven
 * by animStep. Key and pointer handlers move selectedIndex within the visible slots and
 * scrollOffset across the whole list, and confirming sends values[selectedIndex + scrollOffset] to
 * the handler's input.
 */
package unnamed;

import com.lanmera.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionWidget extends Widget {
	 public TextPanel content = null;
	 private short buffer[] = null;
	 /**
	  * Slot among the visible items, 0 to visibleCount - 1; the chosen item is selectedIndex +
	  * scrollOffset, where scrollOffset counts items scrolled past the top.
	  */
	 private byte selectedIndex = 0;
	 /**
	  * Horizontal offset of the item grid from left, set so the grid is centred.
	  */
	 private short offsetX = 0;
	 private short itemWidth = 25;
	 private short itemHeight = (short)(GameUtil.fontHeight + 2);
	 private byte itemCount = 0;
	 private String labels[] = null;
	 private byte columns = 0;
	 private byte rows = 0;
	 public short values[] = null;
	 private long deadline = 0L;
	 private byte scrollOffset;
	 /**
	  * Item slots actually drawn; below itemCount when the list scrolls.
	  */
	 private byte visibleCount = 0;
	 private Slider scrollBar = null;
	 /**
	  * Image shown above the frame for types 7025/7028; null when none was loaded.
	  */
	 private ImageSlot decoration = null;
	 private byte itemSpacing = 4;
	 /**
	  * Open-animation counter for 7025/7028, advanced once per paint up to 6.
	  */
	 private byte animStep = 0;
	 private byte framePadding = 4;
	
	
	  // text - 文本内容
	  // type - 类型
	  // style - 内容样式(见TextPanel类)
	  // deco - 装饰编号
	public OptionWidget(String text, short type, byte style, byte deco) {
		// Text-only box: lays out the text, then derives height and top from its bounds and sets
		// soft keys, actions and position per type.
		this.type = type;
	    loadDecoration(deco);
		// Types 7025/7028 use a PageView limited to two text lines plus 12 pixels, anchored to the
		// screen bottom below.
		if (type == 7025 || type == 7028) {
	      this.content = new PageView();
	      this.content.enableScrollBar();
	      this.content.color = 16777215;
	      this.content.state = 7001;
	      if (this.decoration != null) {
	        this.content.layout(text, style, 8, 10, GameCanvas.viewWidth - 24, GameUtil.fontHeight * 2 + 12);
	      } else {
	    	  this.content.layout(text, style, 8, 10, GameCanvas.viewWidth - 24, GameUtil.fontHeight * 2 + 12);
	      } 
	    } else {
	    	this.content = new TextPanel();
	    	this.content.enableScrollBar();
	      if (type == 7012) {
	    	  this.content.layout(text, style, 8, 34, GameCanvas.viewWidth - 16, GameCanvas.viewHeight - 20);
	      } else {
	    	  this.content.layout(text, style, 8, 24, GameCanvas.viewWidth - 16, GameCanvas.viewHeight);
	      } 
	    }  

	    this.left = 0;
	    this.width = GameCanvas.viewWidth;
	    // Height follows the text: 7020 uses it as is, 7025/7028 add 24, others add framePadding +
	    // 4.
	    if (type == 7020) {
	      this.height = this.content.bounds[3];
	    } else if (type == 7025 || type == 7028) {
	      this.height = (short)(this.content.bounds[3] + 24);
	    } else {
	      this.top = (short)(this.content.bounds[1] + this.framePadding);
	      this.height = (short)(this.content.bounds[3] + this.framePadding + 4);
	    } 
	    this.content.frameType = 4;
	    if (type == 7020) {
	      // 7020 gets a deadline 4000 ms ahead and no actions.
	      this.deadline = GameCanvas.lastFrameTime + 4000L;
	      this.leftAction = 0;
	      this.rightAction = 0;
	    } else if (type == 7011) {
	      // The 16 extra pixels hold the bar paint fills 20 pixels above the bottom edge.
	      this.height = (short)(this.height + 16);
	      this.leftAction = -1;
	      this.rightAction = -1;
	      try {
	        Image.createImage("/s/ry.png");
	      } catch (Exception exception) {}
	    } else if (type == 7012 || type == 7022 || type == 7023) {
	      this.leftSoftKey = -1;
	      this.rightSoftKey = 2;
	      this.leftAction = 0;
	      this.rightAction = -1;
	    } 
	    // Centres the box in the height above the HUD row, e.g. (320 - 20 - 100) / 2 = 100; the
	    // lines below override it for 7020, 7025/7028 and 7012.
	    this.top = (short)((GameCanvas.viewHeight - GameHud.rowHeight - this.height) / 2);
	    if (type == 7020) {
	      this.left = 0;
	      this.top = (short)(this.framePadding + 1);
	    } 
	    if (type == 7025 || type == 7028) {
	      this.top = (short)(GameCanvas.viewHeight - this.height);
	      if (this.top < 0) this.top = 0;
	    
	    } 
	    if (type == 7012) {
	      this.top = 0;
	      this.height = GameCanvas.viewHeight;
	    } 
	  } 
	
	 // deco - 装饰编号，98 表示没有装饰
	private void loadDecoration(byte deco) {
	    // Only 7025/7028 load a decoration, and only once; deco 98 leaves it null, otherwise image
	    // deco + 600 is used.
	    if ((this.type == 7025 || this.type == 7028) && this.decoration == null) {
	      if (deco == 98) return;
	    
	      this.decoration = GameData.imageById[deco + 600];
	    } 
	  }
	
	 // text - 框内容，labels - 选项标题，values - 选项值，可为null，layout - 非null时加宽选项
	private OptionWidget(String text, String labels[], short values[], byte layout[], boolean flag, short type) {
		// List box: sizes the grid from label widths, lays out the text above it, cuts visible
		// rows when the box is taller than the space above the HUD, and adds a Slider when items
		// are hidden.
		this.labels = labels;
		int maxItemWidth = 0;
		this.type = 7099;
		this.values = values;
	    int extraWidth = 0;

	    // A non-null layout widens every item by 8 pixels.
	    if (layout != null) extraWidth = 8; 
	    for (int idx = 0; idx < labels.length; idx++) {
	      if (maxItemWidth < GameUtil.font.stringWidth(labels[idx]) + extraWidth)
	        maxItemWidth = GameUtil.font.stringWidth(labels[idx]) + extraWidth; 
	    } 

	    maxItemWidth += 8;
	    this.offsetX = 10;
	    this.itemCount = (byte)labels.length;
	    if (this.content == null) this.content = new TextPanel(); 

	    int itemsHeight = 0;
	    // Pointer input stacks items in one column 34 pixels narrower than the screen.
	    if (GameCanvas.usePointer) {
	      itemsHeight = (this.itemHeight + this.itemSpacing) * this.itemCount;
	      this.itemWidth = (short)(GameCanvas.viewWidth - 30 - 4);
	      this.columns = 1;
	      this.rows = this.itemCount;
	    } else {
	      // Keys: if every label fits side by side in the width less 30, use one row; otherwise
	      // fit as many columns of the widest label as possible, at least 1.
	      if ((GameCanvas.viewWidth - 30) / this.itemCount > maxItemWidth) {
	    	  this.itemWidth = (short)((GameCanvas.viewWidth - 30) / this.itemCount - 4);
	    	  itemsHeight = this.itemHeight + 2;
	    	  this.columns = this.itemCount;
	    	  this.rows = 1;
	      } else {
	    	  this.itemWidth = (short)maxItemWidth;
	    	  this.columns = (byte)((GameCanvas.viewWidth - 30) / maxItemWidth);
	    	  if (this.columns <= 0) this.columns = 1; 
	    	  this.itemWidth = (short)((GameCanvas.viewWidth - 30) / this.columns - 4);
	    	  // Rows round up: width 240, widest 60 and 5 labels give 210 / 60 = 3 columns 66 wide
	    	  // and 2 rows.
	    	  this.rows = (byte)(this.itemCount / this.columns + ((this.itemCount % this.columns == 0) ? 0 : 1));
	    	  itemsHeight = (this.itemHeight + this.itemSpacing) * this.rows;
	      } 
	    } 

	    // For that example the grid starts (240 - 198) / 2 = 21 pixels in.
	    this.offsetX = (short)((GameCanvas.viewWidth - this.itemWidth * this.columns) / 2);
	    loadDecoration((byte)0);
	    this.content.enableScrollBar();
	    int totalHeight;
	    int maxHeight;
	    // Total is text plus items plus 33 fixed pixels; the 7025/7028 branches read
	    // decoration.image, so they need a loaded decoration.
	    if (this.type != 7025 && this.type != 7028) {
	      this.content.layout(text, (byte)5, 10, 24, GameCanvas.viewWidth - 20, -1);
	      totalHeight = this.content.bounds[3] + itemsHeight + 10 + 23;
	      maxHeight = GameCanvas.viewHeight - GameHud.rowHeight - 23;
	    } else {
	      this.content.layout(text, (byte)5, 10, 24, GameCanvas.viewWidth - 20, -1);
	      totalHeight = this.content.bounds[3] + itemsHeight + 10 + 23 + 19;
	      maxHeight = GameCanvas.viewHeight - GameHud.rowHeight - (this.decoration.image.getHeight() - 23);
	    } 
	    this.content.frameType = 4;
	    this.visibleCount = this.itemCount;
	    // 内容过高时减少可见行数并重新排版
	    if (totalHeight > maxHeight) {
	      int availHeight = GameCanvas.viewHeight - GameHud.rowHeight - 23;
	      if (this.type == 7025 || this.type == 7028) {
	        availHeight = GameCanvas.viewHeight - GameHud.rowHeight - (this.decoration.image.getHeight() - 23) - 29;
	      } 
	      // At least one row stays visible, or two when the grid had more than one.
	      int minRows = 1;
	      if (this.rows > 1) minRows = 2; 
	      // When the items leave less than two text lines of room, rows are cut so two lines fit,
	      // and visibleCount becomes rows * columns.
	      if (maxHeight - itemsHeight < (GameUtil.fontHeight + 2) * 2) {
	        int textHeight = totalHeight - itemsHeight;
	        this.rows = (byte)((maxHeight - (GameUtil.fontHeight + 2) * 2) / (this.itemHeight + this.itemSpacing));
	        itemsHeight = (this.itemHeight + this.itemSpacing) * this.rows;
	        this.visibleCount = (byte)(this.rows * this.columns);
	        totalHeight = textHeight + itemsHeight;
	      } 
	      // If the text still leaves no room for minRows items, force minRows rows; the text
	      // panel's scroll flag is cleared when that drops rows.
	      if (availHeight - (totalHeight - itemsHeight) < this.itemHeight * minRows) {
	        itemsHeight = (this.itemHeight + this.itemSpacing) * minRows;
	        this.visibleCount = (byte)(minRows * this.columns);
	        if (minRows < this.rows) this.content.useScrollBar = 0; 
	        this.rows = (byte)minRows;
	      } 
	      if (this.rows > 1 && this.rows * this.columns >= this.itemCount) this.content.useScrollBar = 0; 
	      if (this.type != 7025 && this.type != 7028) {
	        // Re-lays the text at top 0 with its height capped to the space left after the items.
	        this.content.layout(text, (byte)5, 10, 0, GameCanvas.viewWidth - 20, 
	            GameCanvas.viewHeight - GameHud.rowHeight - 23 - itemsHeight);
	      } else {
	        this.content.layout(text, (byte)5, 10, 0, GameCanvas.viewWidth - 20, 
	            GameCanvas.viewHeight - GameHud.rowHeight - (this.decoration.image.getHeight() + 29) - itemsHeight);
	      } 
	    } 
	    // Hidden items get a Slider right of the grid; its width (20 with pointer, 12 with keys)
	    // comes out of itemWidth.
	    if (this.visibleCount < this.itemCount) {
	      this.scrollBar = new Slider();
	      int barWidth;
	      if (GameCanvas.usePointer) {
	        barWidth = 20;
	      } else {
	        barWidth = 12;
	      } 
	      this.itemWidth = (short)(this.itemWidth - barWidth);
	      this.scrollBar.setBounds((short)(this.left + this.offsetX + 14 + this.itemWidth), 
	          (short)(this.top + this.content.bounds[3] + 39), (short)barWidth, (short)itemsHeight, this.visibleCount, 
	          this.itemCount, false);
	    } 
	    // Final bounds wrap the text with 10 pixels each side; height is text plus items plus 33,
	    // with 19 more for 7025/7028.
	    this.left = (short)(this.content.bounds[0] - 10);
	    this.width = (short)(this.content.bounds[2] + 20);
	    this.height = (short)(this.content.bounds[3] + itemsHeight + 23 + 10);
	    if (this.type == 7025 || this.type == 7028) {
	      this.height = (short)(this.content.bounds[3] + itemsHeight + 23 + 10 + 19);
	    }

	    this.top = (short)((GameCanvas.viewHeight - GameHud.rowHeight - this.height) / 2);
	    if (this.type == 7025 || this.type == 7028) {
	      // Centring leaves room above for the decoration's height before clamping at 0.
	      this.top = (short)((GameCanvas.viewHeight - GameHud.rowHeight - this.height - this.decoration.image.getHeight()) / 2 + 
	          this.decoration.image.getHeight());
	      if (this.top < 0) this.top = 0;
	    
	    } 
	  } 
	
	 // text - 框内容，labels - 选项标题，values - 选项值，可为null
	private OptionWidget(String text, String labels[], short values[], byte layout[], boolean flag) {
		// Always passes no layout and type 7099.
		this(text, labels, values, null, false, (short)7099);
	}

	 // type - 类型
	public OptionWidget(String text, short type, byte style) {
		this(text, type, style, (byte)98);
	}

	 // type - 类型
	public OptionWidget(short type) {
		// 7101 only sets soft keys and actions; paint draws nothing for types above 7100.
		this.type = type;
		if (this.type == 7101) {
			this.leftSoftKey = 3;
			this.rightSoftKey = 2;
			this.leftAction = 1001;
			this.rightAction = 1002;
	    } 
	}
	
	 // text - 文本内容, labels - 选项标题，values - 选项值，可为null
	public OptionWidget(String text, String labels[], short values[]) {
		this(text, labels, values, null, false);
	    this.leftSoftKey = 3;
	    this.rightSoftKey = 2;
	}

	
	public final int getIndex() {
		return this.selectedIndex + this.scrollOffset;
	}

	
	/**
	 * Needs labels, so only list boxes can answer.
	 */
	public final Object getSelection() {
		return this.labels[this.selectedIndex + this.scrollOffset];
	}

	
	/**
	 * Draws the frame and text for the type, then the visible items from the box bottom upward,
	 * then the slider.
	 */
	public final void paint(Graphics graphics) {
	    if (this.type > 7100) return;
	    
	    if (this.type == 7020) {
	      // 7020 draws sprite frame 18 clipped to the screen and white text, returning before the
	      // item and expiry steps when text exists.
	      GraphicsUtil.drawSpriteFrameSimple(graphics, (short)18, this.left, this.top, this.width, this.height, 0, 0, 
	          GameCanvas.viewWidth, GameCanvas.viewHeight);
	      if (this.content != null) {
	        this.content.color = 16777215;
	        this.content.paintAt(graphics, (short)(this.left + 15), this.top); 
	        return;
	      } 
	    } else if (this.type == 7026) {
	      Sprite.drawScript(graphics, GameData.loadBackground(711), this.left, (short)(this.top + 20), this.width, 
	          (short)(this.height - 20), 0, null, true);
	      if (this.content != null) {
	        this.content.paintAt(graphics, (short)(this.left + 10), (short)(this.top + 25));
	      } 
	    } else {
	      int textX = 0;
	      int textY = 0;
	      int frameId = 702;
	      // 7025/7028 use frame 705 with text inset 4 and 8 pixels, and play the open animation
	      // first.
	      if (this.type == 7025 || this.type == 7028) {
	        frameId = 705;
	        textX = 4;
	        textY = 8;
	        short[][] image = GameData.loadBackground(frameId);
	        if (this.animStep < 6) {
	          this.animStep = (byte)(this.animStep + 1);
	          // Steps 1-3 grow the frame from its vertical centre to 1/4, 2/4 and 3/4 of its
	          // height.
	          if (this.animStep < 4) {
	        	  Sprite.drawScript(graphics, image, this.left, 
		                (short)(this.top + this.height / 2 - (this.animStep * this.height / 4) / 2), this.width, 
		                (short)(this.animStep * this.height / 4), 0, null, true);
	          } else if (this.decoration != null) {
	        	  // Steps 4-6 slide the decoration in by thirds of its width, from the left for
	        	  // 7025 and mirrored from the right for 7028; at step 4 the 7025 image sits two
	        	  // thirds of its width left of its final x.
	        	  GraphicsUtil.clipRectBounded(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
	            if (this.type == 7025) {
	              GraphicsUtil.drawImage(graphics, this.decoration, this.left - this.decoration.image.getWidth() + 
	                  this.decoration.image.getWidth() * (this.animStep - 3) / 3, 
	                  this.top - this.decoration.image.getHeight());
	            } else {
	            	GraphicsUtil.drawImageRegion(graphics, this.decoration, this.left + this.width - this.decoration.image.getWidth() * (this.animStep - 3) / 3, 
	                  this.top - this.decoration.image.getHeight(), 0, 0, 
	                  this.decoration.image.getWidth(), this.decoration.image.getHeight(), (byte)2, 0);
	            } 
	            Sprite.drawScript(graphics, image, this.left, this.top, this.width, this.height, 
	                0, null, true);
	          } else {
	            this.animStep = 6;
	          } 
	          // Only the paint on which animStep reaches 6 falls through; earlier steps return.
	          if (this.animStep != 6) return; 
	        } 
	        Sprite.drawScript(graphics, image, this.left, this.top, this.width, this.height, 0, null, true);
	        GraphicsUtil.clipRectBounded(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
	        if (this.decoration != null)
	          if (this.type == 7025) {
	        	  GraphicsUtil.drawImage(graphics, this.decoration, this.left, this.top - this.decoration.image.getHeight());
	          } else {
	        	GraphicsUtil.drawImageRegion(graphics, this.decoration, this.left + this.width - this.decoration.image.getWidth(), 
	                this.top - this.decoration.image.getHeight(), 0, 0, 
	                this.decoration.image.getWidth(), this.decoration.image.getHeight(), (byte)2, 0);
	          }  
	      } 
	      if (this.content != null) {
	        Sprite.drawScript(graphics, GameData.loadBackground(frameId), this.left, this.top, this.width, this.height, 
	            0, null, true);
	        // Text sits 8 pixels in and 4 down from the frame corner, plus the type's inset.
	        this.content.paintAt(graphics, (short)(this.left + 8 + textX), 
	            (short)(this.top + 4 + textY));
	      } 
	    } 
	    if (this.type == 7020) {
	      // Expires once less than 1000 ms of the deadline remain, 3000 ms after construction.
	      if ((int)(this.deadline - GameCanvas.lastFrameTime) < 1000) this.expired = true; 
	    } else if (this.type == 7011) {
	      GraphicsUtil.fillRect(graphics, this.left + 6, this.top + this.height - 20, this.width - 12, 15, 15120485);
	    } 
	    // Slot idx sits in column idx % columns and row idx / columns, row r at top + height - 4 -
	    // (itemHeight + itemSpacing) * (rows - r); rows 2, itemHeight 14, top 50, height 100 put
	    // row 0 at y 110 and row 1 at 128. 7025/7028 leave 22 pixels below instead of 4.
	    for (int idx = 0; idx < this.visibleCount; idx++) {
	      if (this.type == 7025 || this.type == 7028) {
	        drawItem(graphics, this.left + this.offsetX + (this.itemWidth + 4) * (idx % this.columns), 
	            this.top + this.height - 19 - 3 - (this.itemHeight + this.itemSpacing) * (this.rows - idx / this.columns), 
	            idx, (idx == this.selectedIndex));
	        continue;
	      } 
	      drawItem(graphics, this.left + this.offsetX + (this.itemWidth + 4) * (idx % this.columns), 
	          this.top + this.height - 4 - (this.itemHeight + this.itemSpacing) * (this.rows - idx / this.columns), idx, 
	          (idx == this.selectedIndex));
	    } 
	    if (this.scrollBar != null) {
	      this.scrollBar.paintAt(graphics, (short)(this.left + this.offsetX + 10 + this.itemWidth), 
	          (short)(this.top + this.content.bounds[3] + 29));
	    } 
	  } 
	
	
	/**
	 * Draws one item with the label of item idx + scrollOffset centred across itemWidth.
	 */
	private void drawItem(Graphics graphics, int itemX, int itemY, int idx, boolean selected) {
		if (selected) {
			// The selected highlight grows 1 pixel when frameCount % 10 is 0 and 2 when it is 1, a
			// pulse every ten frames.
			int blinkFrame = 0;
			if (GameCanvas.frameCount % 10 == 0) {
				blinkFrame = 1;
			} else if (GameCanvas.frameCount % 10 == 1) {
			    blinkFrame = 2;
			} 
			// Four stacked rectangles, each grown by blinkFrame on every side.
			itemY--;
			GraphicsUtil.fillRect(graphics, itemX + 2 - blinkFrame, itemY + 2 - blinkFrame, 
			        this.itemWidth - 2 + blinkFrame * 2, this.itemHeight + blinkFrame * 2, 0);
		    GraphicsUtil.fillRect(graphics, itemX - 1 - blinkFrame, itemY - 1 - blinkFrame, 
			        this.itemWidth + blinkFrame * 2, this.itemHeight + 2 + blinkFrame * 2, 4106008);
		    GraphicsUtil.fillRect(graphics, itemX - blinkFrame, itemY - blinkFrame, 
			        this.itemWidth - 2 + blinkFrame * 2, this.itemHeight + blinkFrame * 2, 14942170);
		    GraphicsUtil.fillRect(graphics, itemX + 1 - blinkFrame, itemY + 1 - blinkFrame, 
			        this.itemWidth - 4 + blinkFrame * 2, this.itemHeight - 2 + blinkFrame * 2, 2545408);
		} else {
			// Unselected items draw a shadow and a face shifted 1 pixel up and left.
			GraphicsUtil.fillRect(graphics, itemX, itemY, this.itemWidth - 1, this.itemHeight, 0);
		    GraphicsUtil.fillRect(graphics, itemX - 1, itemY - 1, this.itemWidth - 1, this.itemHeight, 
		        15120485);
		} 
	    GraphicsUtil.drawText(graphics, this.labels[idx + this.scrollOffset], 
		        itemX + (this.itemWidth - GameUtil.font.stringWidth(this.labels[idx + this.scrollOffset])) / 2, itemY + 1, 0);
	}

	
	/**
	 * Some types pass keys to the text panel or ignore them; the rest drive list navigation and
	 * return true.
	 */
	public final boolean onKey(int gameAction, int keyCode) {
		if (this.type == 7021) return false; 
	    if (this.type == 7022 || this.type == 7023) {
	      this.content.handleKey(gameAction);
	      return true;
	    } 
	    if ((this.type == 7025 || this.type == 7028) && this.visibleCount == 0) {
	      this.content.handleKey(gameAction);
	      return true;
	    } 
	    if (this.type == 7020) return false; 
	    // Type 7011 closes on any key through the handler.
	    if (this.type == 7011) {
	      this.handler.popItem();
	      return true;
	    } 
	    if (this.type == 7001) {
	      if (gameAction == 13) {
	        this.content.handleKey(gameAction);
	        return true;
	      } 
	      if (gameAction == 17) {
	    	  this.content.handleKey(gameAction);
	        return true;
	      } 
	    } 
	    // 12 and 15 step one slot back or forward among visible slots, wrapping at either end
	    // without scrolling.
	    if (gameAction == 12) {
	      this.selectedIndex = (byte)(this.selectedIndex - 1);
	      if (this.selectedIndex < 0) this.selectedIndex = (byte)(this.visibleCount - 1); 
	    } else if (gameAction == 15) {
	      this.selectedIndex = (byte)(this.selectedIndex + 1);
	      if (this.selectedIndex > this.visibleCount - 1) this.selectedIndex = 0;
	    
	    } else if (gameAction == 13) {
	      // 13 and 17 scroll the text panel when it has its own scroll bar; otherwise they move a
	      // whole grid row.
	      if (this.content != null && this.content.scrollBar != null) {
	    	  this.content.handleKey(gameAction);
	        return true;
	      } 
	      this.selectedIndex = (byte)(this.selectedIndex - this.columns);
	      // Above the first row: at offset 0 wrap to the last item, else scroll back one item and
	      // select slot 0.
	      if (this.selectedIndex < 0)
	        if (this.scrollOffset <= 0) {
	          this.selectedIndex = (byte)(this.visibleCount - 1);
	          this.scrollOffset = (byte)(this.itemCount - this.visibleCount);
	        } else {
	          this.scrollOffset = (byte)(this.scrollOffset - 1);
	          this.selectedIndex = 0;
	        }  
	    } else if (gameAction == 17) {
	      if (this.content != null && this.content.scrollBar != null) {
	    	  this.content.handleKey(gameAction);
	        return true;
	      } 
	      this.selectedIndex = (byte)(this.selectedIndex + this.columns);
	      // Past the last slot: scroll forward one item until offset reaches itemCount -
	      // visibleCount, then wrap to the start. With 6 items, 4 visible, one column, slot 3 at
	      // offset 0 becomes offset 1, item 4; at offset 2 it wraps to 0.
	      if (this.selectedIndex > this.visibleCount - 1)
	        if (this.scrollOffset > this.itemCount - this.visibleCount - 1) {
	          this.selectedIndex = 0;
	          this.scrollOffset = 0;
	        } else {
	          this.scrollOffset = (byte)(this.scrollOffset + 1);
	          this.selectedIndex = (byte)(this.visibleCount - 1);
	        }  
	    } else if (gameAction == 18) {
	      // 18 confirms, sending the chosen item's value to the handler's input; without values
	      // nothing is sent.
	      if (this.values != null) this.handler.input.handleAction(this.values[this.selectedIndex + this.scrollOffset], this); 
	      return true;
	    } 
	    if (this.scrollBar != null) this.scrollBar.setProgress(this.scrollOffset); 
	    return true;
	}

	
	/**
	 * Routes text boxes like onKey, then tests the slider, the item grid, and finally starts a box
	 * drag.
	 */
	public final boolean onPointerPressed(int mx, int my) {
		if (this.type == 7021) return false; 
	    if (this.type == 7022 || this.type == 7023) {
	      this.content.onPointerPressed(mx, my);
	      return true;
	    } 
	    if ((this.type == 7025 || this.type == 7028) && this.visibleCount == 0) {
	      this.content.onPointerPressed(mx, my);
	      return true;
	    } 
	    // Taps are tested as a 2x2 rectangle; outside the box they are not consumed.
	    if (!GameUtil.rectsOverlap(mx, my, 2, 2, this.left, this.top, this.width, this.height)) return false; 
	    if (this.type == 7020) return true; 
	    if (this.type == 7011) {
	      this.handler.popItem();
	      return true;
	    } 
	    if (this.itemCount > 0) {
	      if (this.scrollBar != null && GameUtil.rectsOverlap(mx, my, 2, 2, this.scrollBar.left, this.scrollBar.top, 
	          this.scrollBar.barWidth, this.scrollBar.barHeight)) {
	    	  // The slider's press result divided by 100 becomes the new scrollOffset.
	    	  this.scrollOffset = (byte)(this.scrollBar.handlePress(mx, my) / 100);
	        return true;
	      } 
	      int bottomMargin = 10;
	      if (this.type == 7025 || this.type == 7028) bottomMargin = 29; 
	      // The grid is located up from the bottom edge less bottomMargin (10, or 29 for
	      // 7025/7028).
	      if (GameUtil.rectsOverlap(mx, my, 2, 2, this.left + this.offsetX, this.top + this.height - bottomMargin - (this.itemHeight + this.itemSpacing) * this.rows, this.itemWidth * this.columns, (this.itemHeight + 4) * this.rows)) {
	        byte oldSel = this.selectedIndex;
	        // slot = (mx - left - offsetX) / itemWidth + row * columns; with columns 3 and
	        // itemWidth 66, 79 pixels across on the second row gives 1 + 3 = 4.
	        this.selectedIndex = (byte)((mx - this.left - this.offsetX) / this.itemWidth + (my - (this.top + this.height - bottomMargin - (this.itemHeight + this.itemSpacing) * this.rows)) / (this.itemHeight + 4) * this.columns);
	        if (this.selectedIndex > this.itemCount - 1) this.selectedIndex = (byte)(this.itemCount - 1); 
	        // Tapping the already-selected slot confirms it like action 18.
	        if (oldSel == this.selectedIndex) onKey(18, -1); 
	        return true;
	      } 
	    } 
	    // A tap elsewhere on the box records the grab offset for dragging.
	    this.dragOffsetX = (short)(mx - this.left);
	    this.dragOffsetY = (short)(my - this.top);
	    return true;
	}

	
	/**
	 * Text boxes get the release; other boxes end any drag and consume releases inside the box.
	 */
	public final boolean onPointerReleased(int mx, int my) {
		if (this.scrollBar != null) {
			this.scrollBar.hovered = false; 
		} 
		if (this.type == 7022 || this.type == 7023) {
			this.content.onPointerReleased(mx, my);
		 	return true;
		}

		if ((this.type == 7025 || this.type == 7028) && this.visibleCount == 0) {
		  	this.content.onPointerReleased(mx, my);
		  	return true;
		}

		this.dragOffsetY = 0;
		this.dragOffsetX = 0;
		if (GameUtil.rectsOverlap(mx, my, 2, 2, this.left, this.top, this.width, this.height)) return true; 
		return false;
	}

	
	public final boolean onPointerDragged(int mx, int my) {
		// Slider drags are checked first, for every type.
		if (this.scrollBar != null && GameUtil.rectsOverlap(mx, my, 2, 2, this.scrollBar.left, this.scrollBar.top, 
		  this.scrollBar.barWidth, this.scrollBar.barHeight)) {
		  this.scrollOffset = (byte)(this.scrollBar.handlePress(mx, my) / 100);
		  return true;
		} 

		if (this.type == 7022 || this.type == 7023) {
	      	this.content.onPointerDragged(mx, my);
	      	return true;
	    }

	   	if ((this.type == 7025 || this.type == 7028) && this.visibleCount == 0) {
		  	this.content.onPointerDragged(mx, my);
		  	return true;
		}

		if (GameUtil.rectsOverlap(mx, my, 2, 2, this.left, this.top, this.width, this.height)) {
		     // A zero dragOffsetX means no grab was recorded, so the box moves only after a press
		     // inside it, keeping the grab offset.
		     if (this.dragOffsetX != 0) {
		     	this.left = (short)(mx - this.dragOffsetX);
		     	this.top = (short)(my - this.dragOffsetY);
		     } 
		     return true;
		} 
		return false;
	}

}
