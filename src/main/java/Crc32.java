/**
 * Computes a table-driven 32-bit checksum of len bytes from offset: crc32 runs updateCrc, which
 * builds the shared 256-entry table on first use and folds in each byte from an all-ones register,
 * then inverts the result.
 */
public final class Crc32 {

    private static volatile int[] table;

    private static void buildTable() {
        int[] t = new int[256];
        for (int i2 = 0; i2 < 256; i2++) {
            int i3 = i2;
            for (int i4 = 0; i4 < 8; i4++) {
                if ((i3 & 1) == 1) {
                    i3 = -306674912 ^ i3 >>> 1;
                } else {
                    i3 >>>= 1;
                }
            }
            t[i2] = i3;
        }
        // The table is stored in the volatile field only after all 256 entries are filled, so a
        // reader sees either null or a complete table.
        table = t;
    }

    private static int updateCrc(byte[] buf, int offset, int len) {
        int c = -1;
        if (table == null) {
            buildTable();
        }
        for (int n = offset; n < len + offset; n++) {
            c = table[(c ^ buf[n]) & 255] ^ c >>> 8;
        }
        return c;
    }

    public static int crc32(byte[] buf, int offset, int len) {
        return updateCrc(buf, offset, len) ^ -1;
    }

    private Crc32() {
    }
}
