/*
 * Parses a whole XML text held in memory by a forward scan over one position, pos, and reports to
 * an XmlHandler as it goes. parse buffers the stream, decodes it with the given charset and hands
 * the string to run, which alternates between gathering character data and dispatching on what
 * follows each '<'. Text is buffered and flushed only before a start tag, an end tag, a CDATA
 * section or the end of input. Any missing delimiter is reported by find as an IOException naming
 * the offset searched from.
 */
package com.qualatec.j2me.mbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import unnamed.XmlHandler;

/**
 * A small XML parser. It reads the whole stream in the given encoding and reports to the
 * listener: startElement(tag, attributes) for a start tag, endElement(tag) for an end tag (an
 * empty element gives both), characters(text, cdata) for each non-blank text run (trimmed; cdata
 * true for a CDATA section) and endDocument() at the end. The XML declaration, processing
 * instructions, comments and DOCTYPE are skipped. Entities: &lt; &gt; &amp; &quot; &apos; and
 * &#n; / &#xh;.
 */
public final class XmlParser {
    private final String text;
    private final XmlHandler listener;
    private int pos;

    private XmlParser(String text, XmlHandler listener) {
        this.text = text;
        this.listener = listener;
    }

    /**
     * Parses the stream; a malformed document raises an IOException naming the offset.
     */
    public static void parse(InputStream in, String enc, XmlHandler l) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Reads until read returns -1; an unsupported charset name makes the String constructor
        // throw UnsupportedEncodingException, which is an IOException.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        new XmlParser(new String(out.toByteArray(), enc), l).run();
    }

    private void run() throws IOException {
        int length = this.text.length();
        StringBuffer chars = new StringBuffer();
        while (this.pos < length) {
            char c = this.text.charAt(this.pos);
            if (c != '<') {
                // Text runs up to the next '<', or to the end when there is none, and is only
                // buffered here.
                int end = this.text.indexOf('<', this.pos);
                if (end < 0) {
                    end = length;
                }
                chars.append(this.text.substring(this.pos, end));
                this.pos = end;
                continue;
            }
            if (this.text.startsWith("<![CDATA[", this.pos)) {
                this.flushText(chars);
                // The offset 9 is the length of "<![CDATA["; the section's data is passed on
                // untrimmed and undecoded, and skipped when blank.
                int end = this.find("]]>", this.pos + 9);
                String data = this.text.substring(this.pos + 9, end);
                if (data.trim().length() > 0) {
                    this.listener.characters(data, true);
                }
                this.pos = end + 3;
            } else if (this.text.startsWith("<!--", this.pos)) {
                // Comments, processing instructions and declarations are skipped without flushing,
                // so "a<!--x-->b" gives a single characters call with "ab".
                this.pos = this.find("-->", this.pos + 4) + 3;
            } else if (this.text.startsWith("<?", this.pos)) {
                this.pos = this.find("?>", this.pos + 2) + 2;
            } else if (this.text.startsWith("<!", this.pos)) {
                // A declaration ends at its first '>', including any '>' inside a DOCTYPE internal
                // subset.
                this.pos = this.find(">", this.pos + 2) + 1;
            } else if (this.text.startsWith("</", this.pos)) {
                this.flushText(chars);
                int end = this.find(">", this.pos + 2);
                // The end tag's name is trimmed and is not checked against any open start tag.
                this.listener.endElement(this.text.substring(this.pos + 2, end).trim());
                this.pos = end + 1;
            } else {
                this.flushText(chars);
                this.readStartTag();
            }
        }
        this.flushText(chars);
        this.listener.endDocument();
    }

    private void flushText(StringBuffer chars) throws IOException {
        // The text is trimmed before entities are decoded, and the buffer is emptied even when
        // nothing is reported.
        String data = chars.toString().trim();
        chars.setLength(0);
        if (data.length() > 0) {
            this.listener.characters(decode(data), false);
        }
    }

    private void readStartTag() throws IOException {
        // Steps past '<'; the name then runs until a space, '>' or '/'.
        this.pos++;
        int start = this.pos;
        while (this.pos < this.text.length() && !isSpace(this.text.charAt(this.pos))
                && this.text.charAt(this.pos) != '>' && this.text.charAt(this.pos) != '/') {
            this.pos++;
        }
        String name = this.text.substring(start, this.pos);
        // For example, "<>" or "< a>" gives an empty name and throws.
        if (name.length() == 0) {
            throw new IOException("XML: tag name expected at " + start);
        }
        Hashtable attributes = new Hashtable();
        while (true) {
            this.skipSpace();
            if (this.pos >= this.text.length()) {
                throw new IOException("XML: unclosed tag " + name);
            }
            char c = this.text.charAt(this.pos);
            if (c == '>') {
                this.pos++;
                this.listener.startElement(name, attributes);
                return;
            }
            if (c == '/') {
                // Anything between '/' and the next '>' is ignored, and the empty element reports
                // a start and an end.
                this.pos = this.find(">", this.pos) + 1;
                this.listener.startElement(name, attributes);
                this.listener.endElement(name);
                return;
            }
            int keyStart = this.pos;
            // A key stops at '=', a space or '>'; "<a b>" therefore fails with '=' expected.
            while (this.pos < this.text.length() && this.text.charAt(this.pos) != '='
                    && !isSpace(this.text.charAt(this.pos)) && this.text.charAt(this.pos) != '>') {
                this.pos++;
            }
            String key = this.text.substring(keyStart, this.pos);
            this.skipSpace();
            if (this.pos >= this.text.length() || this.text.charAt(this.pos) != '=') {
                throw new IOException("XML: '=' expected after " + key + " at " + this.pos);
            }
            this.pos++;
            this.skipSpace();
            // At the end of input the quote is 0, which falls through to the error below.
            char quote = this.pos < this.text.length() ? this.text.charAt(this.pos) : 0;
            if (quote != '"' && quote != '\'') {
                throw new IOException("XML: quoted value expected for " + key + " at " + this.pos);
            }
            // The value runs to the next matching quote, so it may contain the other quote
            // character or '>'; a repeated key overwrites the earlier value in the table.
            int end = this.find(String.valueOf(quote), this.pos + 1);
            attributes.put(key, decode(this.text.substring(this.pos + 1, end)));
            this.pos = end + 1;
        }
    }

    private int find(String what, int from) throws IOException {
        int at = this.text.indexOf(what, from);
        if (at < 0) {
            throw new IOException("XML: '" + what + "' expected after " + from);
        }
        return at;
    }

    private void skipSpace() {
        while (this.pos < this.text.length() && isSpace(this.text.charAt(this.pos))) {
            this.pos++;
        }
    }

    private static boolean isSpace(char c) {
        // Only space, tab, newline and carriage return count as white space.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /**
     * Replaces the entities; an unknown one is kept as written.
     */
    static String decode(String s) {
        int amp = s.indexOf('&');
        // Strings without '&' are returned as the same object.
        if (amp < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        int i = 0;
        while (amp >= 0) {
            out.append(s.substring(i, amp));
            // A missing ';' gives an empty entity name, which is treated as unknown.
            int semi = s.indexOf(';', amp);
            String entity = semi > amp ? s.substring(amp + 1, semi) : "";
            String value = null;
            if ("lt".equals(entity)) {
                value = "<";
            } else if ("gt".equals(entity)) {
                value = ">";
            } else if ("amp".equals(entity)) {
                value = "&";
            } else if ("quot".equals(entity)) {
                value = "\"";
            } else if ("apos".equals(entity)) {
                value = "'";
            } else if (entity.length() > 1 && entity.charAt(0) == '#') {
                try {
                    int code = (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')
                            ? Integer.parseInt(entity.substring(2), 16)
                            : Integer.parseInt(entity.substring(1));
                    value = String.valueOf((char) code);
                } catch (NumberFormatException e) {
                    value = null;
                }
            }
            if (value != null) {
                out.append(value);
                i = semi + 1;
            } else {
                // An unknown entity keeps its '&' and scanning resumes just after it, so "a&b;c"
                // comes out unchanged.
                out.append('&');
                i = amp + 1;
            }
            amp = s.indexOf('&', i);
        }
        out.append(s.substring(i));
        return out.toString();
    }
}
