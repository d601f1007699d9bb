/*
 * Holds two shorts; the array constructor copies values[index] and values[index + 1].
 */
package unnamed;

public final class ShortPair extends Placeholder {
	public short first = 0;
	public short second = 0;

	public ShortPair() {
	}

	public ShortPair(short[] values, int index) {
		this.first = values[index++];
		this.second = values[index];
	}
}
