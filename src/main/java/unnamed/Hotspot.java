package unnamed;

public final class Hotspot extends Placeholder {

	public Hotspot() {
		this.left = 0;
		this.top = 0;
		this.right = 0;
		this.bottom = 0;
		this.value = 0;
		this.kind = 0;
		this.target = null;
	}

	public Hotspot(short[] values, int index) {
		this.left = 0;
		this.top = 0;
		this.right = 0;
		this.bottom = 0;
		this.value = 0;
		this.kind = 0;
		this.target = null;
		this.left = values[index++];
		this.top = values[index++];
		this.right = values[index++];
		this.bottom = values[index++];
		this.value = values[index];
	}

	public short left = 0;
	public short top = 0;
	public short right = 0;
	public short bottom = 0;
	public short value = 0;
	public byte kind = 0;
	public Sprite target = null;
}
