/*
 * Pairs a font with a height that the caller supplies rather than one measured from the font.
 */
import javax.microedition.lcdui.Font;

public final class FontHolder {
    public Font font = null;
    public int height = 0;

    public FontHolder() {}

    public FontHolder(int face, int style, int size, int height) {
		font = Font.getFont(face, style, size);
		this.height = height;
    }
}
