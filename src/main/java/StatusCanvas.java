/*
 * Full-screen status page that wraps its text to the screen width less 8 pixels and shows it as a
 * title row followed by left/right pairs, first covered by a pause overlay. The static resumed
 * flag controls the overlay: hideNotify clears it, so each return to this screen shows the overlay
 * again, and the first key press only removes it. After that the left soft key opens the item
 * menu, the right one goes back to the screen passed in, and up/down move topLine by a page.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Status screen; shows a pause overlay until the first key press.
public final class StatusCanvas extends FullCanvas
{
    private int width;
    private int height;
    /**
     * lines[0] sits beside the title; the rest are drawn two per row, left- and right-aligned.
     */
    public String[] lines;
    public Font font;
    public int wrapWidth;
    public int columnX;
    public int linesPerPage;
    public int topLine;
    public int lineHeight;
    public Displayable returnScreen;
    public static boolean resumed = false;
    
    public StatusCanvas(String text, Displayable returnScreen)
    {
        width = getWidth();
        height = getHeight();
        
        columnX = 4;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        wrapWidth = width - 8;
        lines = Tie.wrapText(text, font, wrapWidth);
        
        this.returnScreen = returnScreen;
    }

    public final void showNotify()
    {
    }
    
    public final void hideNotify()
    {
        resumed = false;
    }
    
    public final void paint(Graphics graphics)
    {
        // The overlay paints over the previous frame without clearing it: one black band across
        // the middle third and a strip at the bottom that holds the label.
        if(!resumed)
        {
            int previousColor = graphics.getColor();
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.fillRect(0, getHeight() / 3, getWidth(), getHeight() / 3);
            graphics.fillRect(0, getHeight() - font.getHeight() - 3, getWidth(), font.getHeight() + 3);
            graphics.setColor(255, 255, 255);
            graphics.drawString("暂停", getWidth() / 2, (getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("继续", 1, getHeight() - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(previousColor);
            return;
        }
        graphics.setColor(113, 26, 24);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(255, 195, 163);
        graphics.fillRect(11, 4, 108, 108);
        graphics.setColor(0xffffff);
        graphics.drawRect(10, 4, 108, 108);
        graphics.drawLine(10, 20, 118, 20);
        graphics.drawRect(10, 4, 8, 4);
        graphics.drawRect(10, 4, 4, 8);
        graphics.drawRect(110, 4, 8, 4);
        graphics.drawRect(114, 4, 4, 8);
        graphics.setColor(0);
        graphics.setClip(0, 0, width, height);
        graphics.setFont(font);
        graphics.drawString(GameCanvas.title, 21, 7, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(lines[0], 72, 7, Graphics.TOP | Graphics.LEFT);
        int y = 21;
        columnX = 12;
        // Each pair takes one row, lineHeight + 1 pixels below the last, starting under the
        // divider at y 20.
        for(int i = 1; i < lines.length; i += 2)
        {
            graphics.drawString(lines[i], columnX, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(lines[i + 1], width - columnX, y, Graphics.TOP | Graphics.RIGHT);
            y += lineHeight + 1;
        }

        graphics.setColor(0xfffc00);
        graphics.drawString("道具", 0, height, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("返回", width, height, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    public final void keyPressed(int keyCode)
    {
        handleKey(keyCode);
    }

    public final void keyRepeated(int keyCode)
    {
        handleKey(keyCode);
    }
    
    private final void handleKey(int keyCode)
    {
        if(!resumed)
        {
            // The key that lifts the overlay does nothing else.
            resumed = true;
            repaint();
            serviceRepaints();
            return;
        }
        if(keyCode == KEY_SOFTKEY1)
        {
            Tie.loader.resetImages();
            Tie.itemMenu = new ItemMenu(Tie.loader, 3);
            Tie.itemMenu.showingShop = false;
            ItemMenu.started = true;
            Tie.display.setCurrent(Tie.itemMenu);
            return;
        }
        if(keyCode == KEY_SOFTKEY2)
        {
            GameCanvas.resumed = true;
            Tie.display.setCurrent(returnScreen);
            return;
        }
        switch(getGameAction(keyCode))
        {
            default:
                break;

            case UP:
                // Clamped at 0, so UP on the first page does nothing.
                topLine -= linesPerPage;
                if(topLine < 0)
                    topLine = 0;
                break;

            case DOWN:
                int previousTop = topLine;
                topLine += linesPerPage;
                // A page that would start past the last line is refused: with 7 lines and 5 per
                // page, DOWN goes from 0 to 5 and then stays at 5.
                if(topLine >= lines.length)
                    topLine = previousTop;
                break;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Sets lineHeight and linesPerPage, which painting and scrolling read and which stay 0 until
     * this runs, and rewinds to the first line.
     */
    public final void computeLayout()
    {
        lineHeight = font.getHeight();
        // Rows of lineHeight + 1 that fit in height - 1, less two: height 208 and lineHeight 15
        // give 207 / 16 = 12, then 10.
        linesPerPage = (height - 1) / (lineHeight + 1);
        linesPerPage -= 2;
        topLine = 0;
    }
    
}
