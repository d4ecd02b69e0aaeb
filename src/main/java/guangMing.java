import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口与共用的绘制、文字工具
 */
public final class guangMing extends MIDlet {

    public static guangMing instance;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int lineHeight = font.getHeight() + 2;
    /** Start offsets of the wrapped lines of the text being shown. */
    public static Vector lineOffsets = new Vector();
    /** First line in view, and the pixel scroll that it comes from. */
    public static int scrollLine;
    public static int scrollOffset;
    public static int drawAnchor = Graphics.TOP | Graphics.LEFT;
    /** Filled from /0.map as [type][anim][frame][parts], parts being triples (rect, dx, dy). */
    public static short[][][][] animFrames;
    /** Rows of {sprite sheet, sx, sy, w, h[, transform]} used by animations and map tiles. */
    public static short[][] frameRects = {
            {0, 0, 0, 16, 16}, {0, 16, 0, 16, 16}, {0, 32, 0, 16, 16}, {0, 48, 0, 16, 16},
            {1, 0, 0, 24, 32}, {1, 0, 0, 24, 32, 1}, {3, 0, 0, 32, 32}, {3, 0, 0, 32, 32, 1}, {23, 0, 0, 32, 32}
    };
    private static final int[] panelFills = {0xffffff, 0xe8e0c8, 0xf0e0b0, 0xd0e0ff, 0xffffff, 0xf8f0d8, 0xd8f0d8};
    private static final int[] panelEdges = {0x000000, 0x604020, 0x805020, 0x203060, 0x000000, 0x604020, 0x206020};
    private GameCanvas canvas;

    public guangMing() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(panelFills[style]);
        g.fillRect(x, y, w, h);
        g.setColor(panelEdges[style]);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Fills a box with a colour whose top byte is its alpha. */
    public static void fillBox(Graphics g, int x, int y, int w, int h, int argb) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int i = 0; i < h; i++) {
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
    }

    public static void drawAnimParts(Graphics g, Image[] images, int x, int y, int type, int anim, int frame,
                                     short[][][][] anims) {
        GameCanvas.drawSprite(g, images, x, y, type, anim, frame, anims, frameRects);
    }

    /** Draws a map object tile, whose frameRects row is found through the map's tile lookup. */
    public static void drawEntityFrame(Graphics g, Image[] images, int x, int y, int tile, int transform,
                                       int anchor) {
        short[] rect = frameRects[TileMap.tileLookup[tile]];
        TileMap.drawImageTile(g, images[rect[0]], rect[1], rect[2], rect[3], rect[4], x, y, anchor,
                rect.length == 6 ? rect[5] : transform);
    }

    /**
     * Draws the lines of text that lineOffsets splits, from scrollLine on, moved up by scrollOffset
     * and clipped to the box. Mode 1 centres each line, mode 0 sets it left.
     */
    public static void drawTextLines(Graphics g, String text, int x, int y, int w, int h, int mode) {
        g.setClip(x, y, w, h);
        g.setFont(font);
        g.setColor(0xffffff);
        for (int i = scrollLine < 0 ? 0 : scrollLine; i < lineOffsets.size(); i++) {
            int lineY = y + i * lineHeight - scrollOffset;
            if (lineY > y + h) {
                break;
            }
            int start = ((Integer) lineOffsets.elementAt(i)).intValue();
            int end = i + 1 < lineOffsets.size() ? ((Integer) lineOffsets.elementAt(i + 1)).intValue() : text.length();
            String line = text.substring(start, end);
            if (line.endsWith("/r")) {
                line = line.substring(0, line.length() - 2);
            }
            if (mode == 1) {
                g.drawString(line, x + w / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(line, x, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
