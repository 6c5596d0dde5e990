/*
 * Unit tests for the HttpUtil string helpers: splitting, fixed-point numbers, URL and HTML
 * escapes, XML elements, Basic authentication and reading lines. Each expected value shows one
 * rule of the helper, such as truncating instead of rounding, or the sign being kept when the
 * integer part is zero.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class HttpUtilTest {
    @Test
    void splitKeepsTheRestInTheLastPart() {
        // The limit caps the number of parts, so everything after the second comma stays in the
        // third part.
        assertArrayEquals(new String[] { "a", "b", "c,d" }, HttpUtil.split("a,b,c,d", ',', 3));
        // A trailing separator gives a trailing empty part.
        assertArrayEquals(new String[] { "a", "b", "" }, HttpUtil.split("a,b,", ','));
        // A limit of 5 with only four fields still gives four parts, so the limit is a maximum and
        // not a fixed count.
        assertArrayEquals(new String[] { "1.0.1", "2026", "12", "3" }, HttpUtil.split("1.0.1 2026 12 3", ' ', 5));
    }

    @Test
    void fixedPointNumbersAreParsedAndFormattedWithTheirSign() {
        assertEquals(12500000, HttpUtil.parseFixed("12.5", 6));
        assertEquals(500000, HttpUtil.parseFixed(".5", 6));
        assertEquals(-500000, HttpUtil.parseFixed("-0.5", 6));
        assertEquals(-12000001, HttpUtil.parseFixed("-12.000001", 6));
        assertEquals(7000000, HttpUtil.parseFixed("7", 6));
        // Extra digits are dropped, not rounded: the 8 in the seventh place is lost, giving
        // 1234567.
        assertEquals(1234567, HttpUtil.parseFixed("1.2345678", 6));
        assertThrows(NumberFormatException.class, new Executable() {
            public void execute() {
                HttpUtil.parseFixed("-", 6);
            }
        });
        // Fractions are padded to six digits, and the minus sign is written even when the integer
        // part is 0, as with -5.
        assertEquals("-1.234567", HttpUtil.formatFixed(-1234567, 6));
        assertEquals("-0.000005", HttpUtil.formatFixed(-5, 6));
        assertEquals("52.500000", HttpUtil.formatFixed(52500000, 6));
    }

    @Test
    void urlsAndEntitiesAreEncodedAndDecoded() {
        assertEquals("a+b%2Ec%3A%2F", HttpUtil.urlEncode("a b.c:/"));
        // é comes out as one byte, while each Cyrillic letter takes two UTF-8 bytes.
        assertEquals("%E9", HttpUtil.urlEncode("\u00e9"));
        assertEquals("%D0%9C%D0%B8%D1%80", HttpUtil.urlEncode("\u041c\u0438\u0440"));
        // &amp;quot; ends up as a quote, so a decoded ampersand can begin another entity, while
        // the unknown &xyz is kept as written.
        assertEquals("<b> \"x\" A&xyz", HttpUtil.unescapeHtml("&lt;b&gt; &amp;quot;x&amp;quot; &#65;&xyz"));
        // Percent escapes and + are decoded as well as HTML entities.
        assertEquals("A b", HttpUtil.unescapeHtml("%41+b"));
        // Outer spaces are trimmed, br becomes a newline and other tags are dropped.
        assertEquals("a\nb c", HttpUtil.htmlToText(" a<br/>b <i>c</i> "));
    }

    @Test
    void xmlElementsAndCdataAreRead() throws Exception {
        // Attributes on the opening tag are skipped, and entities in the content are decoded.
        assertEquals("A & B", HttpUtil.getXmlElement("<kml><name id='1'>A &amp; B</name></kml>", "name"));
        assertThrows(Exception.class, new Executable() {
            public void execute() throws Exception {
                HttpUtil.getXmlElement("<name>open", "name");
            }
        });
        assertEquals("x <b>y</b>", HttpUtil.stripCdata("<![CDATA[x <b>y</b>]]>"));
        assertEquals("plain", HttpUtil.stripCdata("plain"));
    }

    @Test
    void basicAuthAndLines() throws Exception {
        assertEquals("dXNlcjpwYXNz", HttpUtil.basicAuth("user", "pass"));
        assertEquals("YWI6Yw==", HttpUtil.basicAuth("ab", "c"));
        assertEquals("0JzQuNGAOnA=", HttpUtil.basicAuth("\u041c\u0438\u0440", "p"));
        // An empty user with an empty password gives null, meaning no header.
        assertNull(HttpUtil.basicAuth("", ""));
        final InputStream in = new ByteArrayInputStream("HTTP/1.0 200 OK\r\nab\n".getBytes("ISO-8859-1"));
        assertEquals("HTTP/1.0 200 OK", HttpUtil.readLine(in));
        assertEquals("ab", HttpUtil.readLine(in));
        // At the end of the stream, readLine returns an empty string, and both CRLF and bare LF
        // end a line.
        assertEquals("", HttpUtil.readLine(in));
    }
}
