import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The palette patch in GameCanvas.loadEncodedImage is only accepted if its chunk CRC is right. */
public class Crc32Test {

    @Test
    public void chunkCrcMatchesPng() {
        byte[] chunk = {'x', 'I', 'E', 'N', 'D', 'x'};
        assertEquals(0xAE426082, Crc32.crc32(chunk, 1, 4));
    }
}
