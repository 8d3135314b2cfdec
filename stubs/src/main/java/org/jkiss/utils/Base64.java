// Stand-in for the host application's API, which is not available here.
package org.jkiss.utils;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * Base64 encoding (standard alphabet, padded, no line breaks).
 */
public class Base64 {

    /**
     * Writes the Base64 text of {@code len} bytes of {@code data} from {@code offset}.
     */
    public static void encode(byte[] data, int offset, int len, Writer out) throws IOException {
        out.write(java.util.Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, offset, offset + len)));
    }
}
