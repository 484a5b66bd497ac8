/*
 * Holds one multipart boundary string and its ASCII-encoded delimiter lines, using the supplied
 * value or, when that is null or empty, a random one.
 */
package app.multipart;

import android.text.TextUtils;

import java.util.Random;

import org.apache.http.util.EncodingUtils;

class MultipartBoundary {

    /**
     * Each character is drawn independently from ALPHABET, using a new Random instance on each
     * call.
     */
    private static String generateBoundary() {
        final Random rand = new Random();
        final int count = rand.nextInt(11) + 30; // a random size from 30 to 40
        final StringBuilder buffer = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            buffer.append(ALPHABET[rand.nextInt(ALPHABET.length)]);
        }
        return buffer.toString();
    }

    private final String boundary;
    private final byte[] boundaryBytes;
    private final byte[] closingBytes;

    MultipartBoundary(String boundarySave) {
        // Use a random boundary or give preference to the specified one
        final String boundary = TextUtils.isEmpty(boundarySave)
                ? generateBoundary()
                : boundarySave;
        this.boundary = boundary;
        // For boundary "abc" the part delimiter is "--abc\r\n" and the closing delimiter
        // "--abc--\r\n"; both are encoded once here and the same arrays are returned by the
        // getters.
        final String boundaryPart = "--" + boundary + "\r\n";
        final String closingPart = "--" + boundary + "--\r\n";
        this.boundaryBytes = EncodingUtils.getAsciiBytes(boundaryPart);
        this.closingBytes = EncodingUtils.getAsciiBytes(closingPart);
    }

    String getBoundary() {
        return boundary;
    }

    byte[] getClosingBytes() {
        return closingBytes;
    }

    byte[] getBoundaryBytes() {
        return boundaryBytes;
    }

    // Alphanumeric characters plus "-" and "_"
    private static final char[] ALPHABET =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
}
