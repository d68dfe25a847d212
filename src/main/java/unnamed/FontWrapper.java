/*
 * Wraps an lcdui Font and exposes its height and its character and string widths; create looks the
 * font up by passing the face, style and size values to Font.getFont.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontWrapper {
    private Font font;

    public FontWrapper(Font systemFont) {
        this.font = systemFont;
    }

    public static FontWrapper create(int family, int style, int pixelSize) {
        return new FontWrapper(Font.getFont(family, style, pixelSize));
    }

    public final int getHeight() {
        return this.font.getHeight();
    }

    public final int getCharWidth(char chr) {
        return this.font.charWidth(chr);
    }

    public final int getStringWidth(String str) {
        return this.font.stringWidth(str);
    }

    public final Font getFont() {
        return this.font;
    }
}
