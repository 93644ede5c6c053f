/*
 * Fills the screen with one background color, draws a logo centered horizontally in the upper
 * part, then draws up to four horizontally centered text rows beneath it in a large bold font.
 * Callers fill rows through setLine and must assign logo before paint runs.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class TextCanvas extends GameCanvas {
    private String[] lines;
    private Font font;
    public Image logo;

    public TextCanvas() {
        super(true);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.lines = new String[4];
    }

    /**
     * n must be 0 to 3, or the array access throws.
     */
    public final void setLine(String l, int n) {
        this.lines[n] = l;
    }

    public final void paint(final Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(14138166);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        int logoX = (this.getWidth() - this.logo.getWidth()) / 2;
        // A quarter of the spare height sits above the logo; a 320-pixel screen with an 80-pixel
        // logo gives y 60.
        int logoY = (this.getHeight() - this.logo.getHeight()) / 4;
        graphics.drawImage(this.logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        logoY += this.logo.getHeight();
        int i = 0;

        while (i < this.lines.length) {
            if (this.lines[i] != null) {
                int x = (this.getWidth() - graphics.getFont().stringWidth(this.lines[i])) / 2;
                graphics.drawString(this.lines[i], x, logoY, Graphics.TOP | Graphics.LEFT);
            }

            // Advances for null rows too, so an unset row stays blank.
            logoY += this.font.getHeight();
            ++i;
        }
    }
}
