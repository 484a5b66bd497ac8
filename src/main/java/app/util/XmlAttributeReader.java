/*
 * Wraps an XmlPullParser so callers read attributes with fallbacks instead of nulls or parse
 * errors, and step through events without handling checked exceptions. Checked exceptions from
 * next, getEventType and setInput(StringReader) are rethrown unchanged through sneakyThrow, while
 * setInput(InputStream) still declares XmlPullParserException.
 */
package app.util;

import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAttributeReader
{
    private final XmlPullParser xpp;

    public XmlAttributeReader(XmlPullParser xpp)
    {
        this.xpp = xpp;
    }

    public String getAttribute(String attribute)
    {
        String value = xpp.getAttributeValue(null, attribute);

        if (value != null)
        {
            return value;
        }

        // A missing attribute gives "", so the typed getters below never see null.
        return "";
    }

    public boolean getBooleanAttribute(String attribute)
    {
        String value = getAttribute(attribute);

        // Case-sensitive: only exactly "true" counts, so "TRUE", "1" or a missing attribute give
        // false.
        return value.equals("true");
    }

    public long getLongAttribute(String attribute, long defaultValue)
    {
        try {
            // A missing attribute parses "" and fails, so it gets defaultValue like any malformed
            // number.
            return Long.parseLong(getAttribute(attribute));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public int getEventType() {
        try {
            return xpp.getEventType();
        } catch (Throwable e) {
            // Written as a throw so the compiler sees this path end; sneakyThrow itself never
            // returns.
            throw sneakyThrow(e);
        }
    }

    public String getTagName() {
        return xpp.getName();
    }

    public int next() {
        try {
            return xpp.next();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void setInput(InputStream stream, String encoding) throws XmlPullParserException {

        xpp.setInput(stream, encoding);
    }

    public void setInput(StringReader stringReader) {
        try {
            xpp.setInput(stringReader);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the given exception unchanged without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
