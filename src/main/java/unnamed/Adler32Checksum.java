/*
 * Keeps a running Adler-32 checksum that starts at 1, so successive update calls continue one
 * checksum; reset starts it over.
 */
package unnamed;

public final class Adler32Checksum {
    private int value = 1;

    public final void reset() {
        this.value = 1;
    }

    // Adler-32: sums are reduced modulo 65521 after each block of at most 3800 bytes.
    public final int update(byte[] buf, int offset, int length) {
        // The low 16 bits hold sum A and the high 16 bits sum B; a length of zero or less leaves
        // the value unchanged.
        int sumA = this.value & 0xFFFF;
        int sumB = this.value >>> 16;

        while(length > 0) {
            int chunk = 3800;
            if(3800 > length) {
                chunk = length;
            }

            length -= chunk;

            while(true) {
                --chunk;
                if(chunk < 0) {
                    sumA %= 65521;
                    sumB %= 65521;
                    break;
                }

                sumA += buf[offset++] & 255;
                sumB += sumA;
            }
        }

        this.value = sumB << 16 | sumA;
        return this.value;
    }

    public final int getValue() {
        return this.value;
    }
}
