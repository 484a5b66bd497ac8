/*
 * Form-URL-encodes a string with java.net.URLEncoder, using ISO-8859-1 when no charset is given.
 */
package app.multipart;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

abstract public class UrlEncoder
{
    static public String urlEncode(String str, String targetEncoding) {
        try {
            return URLEncoder.encode(str, targetEncoding == null ? "ISO-8859-1" : targetEncoding);
        }
        catch (UnsupportedEncodingException ex) {
            // An unknown charset name surfaces as an unchecked IllegalArgumentException that wraps
            // the original exception.
            throw new IllegalArgumentException(ex);
        }
    }
}
