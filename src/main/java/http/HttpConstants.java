/*
 * Holds the CR LF byte pair that ends lines in HTTP messages.
 */
package http;

public class HttpConstants
{
    public static final byte[] CRLF = {'\r', '\n'};
}
