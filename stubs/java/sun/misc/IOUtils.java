/*
 * Stand-in for JDK 8's sun.misc.IOUtils, which the author's check program TestMest5 calls and
 * later JDKs no longer have.
 */
package sun.misc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    /**
     * Reads length bytes, or with length -1 the whole stream. With readAll, a stream that ends
     * early is an EOFException; without it, what was read is returned.
     */
    public static byte[] readFully(InputStream is, int length, boolean readAll) throws IOException {
        byte[] all = length == -1 ? is.readAllBytes() : is.readNBytes(length);
        if (readAll && length != -1 && all.length < length) {
            throw new EOFException("Read " + all.length + " of " + length + " bytes");
        }
        return all;
    }
}
