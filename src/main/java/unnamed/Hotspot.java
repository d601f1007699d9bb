/*
 * Holds a rectangle (x, y, width, height) with an image id, a kind byte and a target sprite. The
 * array constructor fills imageId, x, y, width and height from five consecutive shorts starting at
 * index, and leaves kind and target at their defaults.
 */
package unnamed;

public final class Hotspot extends Placeholder {

	public Hotspot() {
		this.imageId = 0;
		this.x = 0;
		this.y = 0;
		this.width = 0;
		this.height = 0;
		this.kind = 0;
		this.target = null;
	}

	public Hotspot(short[] values, int index) {
		this.imageId = 0;
		this.x = 0;
		this.y = 0;
		this.width = 0;
		this.height = 0;
		this.kind = 0;
		this.target = null;
		this.imageId = values[index++];
		this.x = values[index++];
		this.y = values[index++];
		this.width = values[index++];
		this.height = values[index];
	}

	public short imageId = 0;
	public short x = 0;
	public short y = 0;
	public short width = 0;
	public short height = 0;
	public byte kind = 0;
	public Sprite target = null;
}
