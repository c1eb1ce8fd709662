/*
 * Stand-in for the accsoft commons library's FileCopyUtils (outside library, not served by any
 * registry): reads a whole stream into memory and closes it.
 */
package cern.accsoft.commons.util;

import java.io.IOException;
import java.io.InputStream;

public final class FileCopyUtils {

    private FileCopyUtils() {
    }

    public static byte[] copyToByteArray(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
