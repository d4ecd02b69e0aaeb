/*
 * Loads one map from a bundled resource into shared static layers, turns unit markers in the
 * object layer into spawned units or cleared tiles, and draws the view around a centred camera.
 * The constructor must run loadMap before render. render reads the dimensions, tile arrays and
 * lookup it fills. The ground layer is cached in two screen-sized buffers, which are redrawn fully
 * when dirty is set. Otherwise only the strip uncovered by GameCanvas.scrollDirection and
 * scrollDistance is redrawn, and the buffers are swapped. Objects, actors and roaming units are
 * drawn over it each frame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 地图渲染与战场单位初始化
 */
public final class TileMap {

    public static final int screenW = GameCanvas.screenWidth;
    public static final int screenH = GameCanvas.screenHeight;
    /**
     * The camera position is the screen centre, so render subtracts these halves to get the view's
     * top-left corner.
     */
    public static final int halfW = screenW >>> 1;
    public static final int halfH = screenH >>> 1;
    /**
     * When set, the next render clears both buffers and redraws the whole ground layer instead of
     * only a scrolled strip.
     */
    public boolean dirty;
    public static int mapPixelW;
    public static int mapPixelH;
    public static int mapCols;
    public static int mapRows;
    public static int drawRows;
    /**
     * One more than the visible count, because a view offset part-way into a tile spans one extra
     * column or row.
     */
    public static int drawCols;
    public static int visibleCols;
    public static int visibleRows;
    /**
     * Ground values index tileLookup, and -1 means nothing is drawn.
     */
    public static byte[][] groundTiles;
    /**
     * Object values: 0 and up are still frames, -1 and -128 draw nothing, -2 to -31 name
     * GameCanvas.actors slots 0 to 29, and -32 and below name roamingEnemies entries.
     */
    public static byte[][] objectTiles;
    /**
     * bufferA always holds the ground image for the last rendered camera, and bufferB is scratch
     * for building the next one before the two are swapped.
     */
    public static Image bufferA = Image.createImage(screenW, screenH);
    public static Graphics graphicsA = bufferA.getGraphics();
    public static Image bufferB = Image.createImage(screenW, screenH);
    public static Graphics graphicsB = bufferB.getGraphics();
    public static int tileW;
    public static int tileH;
    /**
     * One flag per map index. A nonzero value makes loadMap clear unit tiles instead of spawning
     * units.
     */
    public static byte[] enemiesCleared = new byte[12];
    /**
     * Maps a ground tile value to a row of guangMing.frameRects.
     */
    public static short[] tileLookup;

    /**
     * Loads map mapIndex and sizes the visible grid from the tile size. A 240-pixel screen with
     * 16-pixel tiles gives 15 columns, and any partial tile rounds up.
     */
    public TileMap(int mapIndex) {
        loadMap("/mapData.map", mapIndex);
        visibleCols = GameCanvas.screenWidth / tileW;
        visibleRows = GameCanvas.screenHeight / tileH;
        if (GameCanvas.screenWidth % tileW != 0) {
            visibleCols++;
        }
        if (GameCanvas.screenHeight % tileH != 0) {
            visibleRows++;
        }
        // For example, with 15 visible columns and the view 5 pixels into a tile, 16 columns are
        // partly on screen.
        drawCols = visibleCols + 1;
        drawRows = visibleRows + 1;
        dirty = true;
    }

    public static void setDrawBounds(int cols, int rows) {
        // render uses these counts every frame, both for ground tiles and for the wider object
        // pass.
        drawCols = cols;
        drawRows = rows;
    }

    // 读取大端序的两字节 short，出错时返回 0
    private static short readShort(InputStream input) {
        short value = 0;
        try {
            int high = input.read();
            int low = input.read();
            // For example, bytes 1 and 44 give 1*256+44 = 300.
            value = (short) (high << 8 | low);
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * Layout is a table of 2-byte offsets indexed by mapIndex, followed by the header at that
     * offset. The header holds cols, rows, tileW, tileH, a lookup count, the lookup shorts, then
     * the ground and object layers, each row-major with mapCols bytes per row.
     */
    private static boolean loadMap(String path, int mapIndex) {
        // path.getClass() is String.class, and the leading slash makes the name resolve from the
        // resource root.
        InputStream stream = path.getClass().getResourceAsStream(path);
        if (stream != null) {
            try {
                // For example, mapIndex 3 skips 6 bytes, so the next two bytes are that map's
                // offset entry.
                stream.skip(mapIndex * 2);
                int offset = readShort(stream);
                // The offset is absolute. mapIndex*2 bytes were already skipped and 2 more were
                // read, so only the remainder is skipped.
                stream.skip(offset - mapIndex * 2 - 2);
                // Each header byte is cast to byte, so it is read as signed and only values 0 to
                // 127 keep their size.
                mapCols = (byte) stream.read();
                mapRows = (byte) stream.read();
                tileW = (byte) stream.read();
                tileH = (byte) stream.read();
                mapPixelW = mapCols * tileW;
                mapPixelH = mapRows * tileH;
                int lookupLen = (byte) stream.read();
                tileLookup = new short[lookupLen];
                for (int i = 0; i < tileLookup.length; i++) {
                    tileLookup[i] = readShort(stream);
                }
            } catch (Exception ex) {
            }

            // The layers are allocated even if the header read threw, using whatever dimensions
            // were set by then.
            groundTiles = new byte[mapRows][mapCols];
            objectTiles = new byte[mapRows][mapCols];

            for (int i = 0; i < groundTiles.length; i++) {
                try {
                    stream.read(groundTiles[i], 0, mapCols);
                } catch (Exception ex) {
                }
            }

            for (int i = 0; i < objectTiles.length; i++) {
                try {
                    stream.read(objectTiles[i], 0, mapCols);
                } catch (Exception ex) {
                }
            }

            // 满足条件时修改固定位置的格子
            if (GameCanvas.flags[16] == 0 && GameCanvas.stageNumber == 7) {
                objectTiles[19][13] = -1;
                groundTiles[19][14] = 0;
            }

            // Every actor slot except 0 is emptied, so actor tiles from the previous map draw
            // nothing until refilled.
            for (int i = 1; i < GameCanvas.actors.length; i++) {
                GameCanvas.actors[i] = null;
            }
            // The list is emptied first so that the first spawned unit gets index 0 and mark -32.
            GameCanvas.roamingEnemies.removeAllElements();

            // 单位在格子中以 -32 起依次递减的标记记录，对应 roamingEnemies 中的下标
            int nextUnitMark = 32;
            for (int r = 0; r < objectTiles.length; r++) {
                for (int c = 0; c < objectTiles[0].length; c++) {
                    byte tile = objectTiles[r][c];
                    // Only actor and unit markers are handled; still frames, empty tiles and -128
                    // are left as read.
                    if (tile < -1 && tile != -128) {
                        if (enemiesCleared[mapIndex] == 0) {
                            // Tile -14 gives 12, the first value spawned as a roaming unit. Tiles
                            // -2 to -13 give 0 to 11 and stay as actor references.
                            int spriteIndex = -tile - 2;
                            if (spriteIndex >= 12) {
                                // The spawn position is the tile's pixel centre; for example,
                                // column 4 with 16-pixel tiles gives x = 64+8 = 72. Slots 4 to 6
                                // stay zero.
                                int[] spawnData = new int[7];
                                spawnData[0] = GameCanvas.roamingEnemyType;
                                spawnData[1] = 0;
                                spawnData[2] = c * tileW + tileW / 2;
                                spawnData[3] = r * tileH + tileH / 2;
                                // Rewrites the tile as nextUnitMark-64, which is -32 for the first
                                // unit, -33 for the second, and so on. render() maps a mark back
                                // to roamingEnemies index -mark-32, so marks must stay in step with the
                                // order of addElement.
                                objectTiles[r][c] = (byte) (nextUnitMark - 64);
                                nextUnitMark--;
                                Unit unit = new Unit();
                                unit.spawn(spawnData, 1);
                                GameCanvas.roamingEnemies.addElement(unit);
                            }
                        } else {
                            // When enemiesCleared[mapIndex] is set, every unit or actor tile is cleared.
                            objectTiles[r][c] = -1;
                        }
                    }
                }
            }
        }

        try {
            // The method returns true in every case. A missing resource makes close throw on null,
            // and that exception is caught here.
            stream.close();
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Ground tiles are cached in bufferA and only the newly exposed strip is redrawn when the
     * camera moves by scrollDistance. Objects and units are drawn directly onto graphics on every
     * call.
     */
    public final void render(Graphics graphics, int cameraX, int cameraY, Image[] stillImages) {
        // For example, cameraX 200 with halfW 120 gives viewLeft 80, and 16-pixel tiles give
        // startCol 5.
        int viewTop = cameraY - halfH;
        int viewLeft = cameraX - halfW;
        int startRow = viewTop / tileH;
        int startCol = viewLeft / tileW;
        int drawRightCol = startCol + drawCols;
        int drawBottomRow = startRow + drawRows;

        // Java division truncates toward zero, so viewLeft -10 gives startCol 0 and takes the
        // other branch. Both branches give a draw offset of 10, and col 0 starts 10 pixels in. For
        // viewLeft 85 the offset is -5.
        if (startCol < 0) {
            viewLeft = -viewLeft;
            startCol = 0;
        } else {
            viewLeft = -(viewLeft % tileW);
        }

        if (startRow < 0) {
            viewTop = -viewTop;
            startRow = 0;
        } else {
            viewTop = -(viewTop % tileH);
        }

        // The end column and row are clamped so the loops never read past the map.
        drawRightCol = drawRightCol > mapCols ? mapCols : drawRightCol;
        drawBottomRow = drawBottomRow > mapRows ? mapRows : drawBottomRow;

        if (dirty) {
            graphicsA.setColor(0);
            graphicsA.fillRect(0, 0, screenW, screenH);
            graphicsB.setColor(0);
            graphicsB.fillRect(0, 0, screenW, screenH);
            drawTileLayer(graphicsA, startCol, startRow, drawRightCol, drawBottomRow, viewLeft, viewTop);
            dirty = false;
            // After a full redraw the current camera is recorded and the scroll is cleared, so the
            // next frame does not shift the fresh buffer.
            GameCanvas.lastCameraX = GameCanvas.cameraX;
            GameCanvas.lastCameraY = GameCanvas.cameraY;
            GameCanvas.scrollDirection = 0;
        } else if (GameCanvas.scrollDirection != 0 && GameCanvas.stageNumber != 27) {
            graphicsB.setColor(0);
            graphicsB.fillRect(0, 0, screenW, screenH);

            if (GameCanvas.scrollDirection == 2) {
                graphicsB.drawImage(bufferA, -GameCanvas.scrollDistance, 0, 0);
                // Starts at the view's old right edge. With cameraX 200, halfW 120, distance 4 and
                // 16-pixel tiles, this is column 19, with an offset of 12, drawn at x 240-4-12 =
                // 224.
                int rightDrawCol = (cameraX + halfW - GameCanvas.scrollDistance) / tileW;
                int rightOffset = (cameraX + halfW - GameCanvas.scrollDistance) % tileW;
                int rightEndCol = rightDrawCol + 2 > mapCols ? mapCols : rightDrawCol + 2;
                drawTileLayer(graphicsB, rightDrawCol, startRow, rightEndCol, drawBottomRow,
                        screenW - GameCanvas.scrollDistance - rightOffset, viewTop);
            } else if (GameCanvas.scrollDirection == 4) {
                graphicsB.drawImage(bufferA, GameCanvas.scrollDistance, 0, 0);
                drawTileLayer(graphicsB, startCol, startRow, startCol + 2, drawBottomRow, viewLeft, viewTop);
            } else if (GameCanvas.scrollDirection == 1) {
                graphicsB.drawImage(bufferA, 0, GameCanvas.scrollDistance, 0);
                drawTileLayer(graphicsB, startCol, startRow, drawRightCol, startRow + 2, viewLeft, viewTop);
            } else if (GameCanvas.scrollDirection == 3) {
                graphicsB.drawImage(bufferA, 0, -GameCanvas.scrollDistance, 0);
                int bottomDrawRow = (cameraY + halfH - GameCanvas.scrollDistance) / tileH;
                int bottomOffset = (cameraY + halfH - GameCanvas.scrollDistance) % tileH;
                int bottomEndRow = bottomDrawRow + 2 > mapRows ? mapRows : bottomDrawRow + 2;
                drawTileLayer(graphicsB, startCol, bottomDrawRow, drawRightCol, bottomEndRow,
                        viewLeft, screenH - GameCanvas.scrollDistance - bottomOffset);
            }

            // The buffer just built becomes bufferA for this and later frames, and the old one
            // becomes scratch. Drawing into one buffer while reading from the other means an image
            // is never copied onto itself.
            Graphics tempGraphics = graphicsB;
            graphicsB = graphicsA;
            graphicsA = tempGraphics;
            Image tempImage = bufferB;
            bufferB = bufferA;
            bufferA = tempImage;
        }

        graphics.drawImage(bufferA, 0, 0, 0);

        // The object pass starts three tiles before the view so that objects whose tile is just
        // off screen are still drawn, and its origin is moved 8 pixels right and down.
        startCol -= 3;
        if (startCol < 0) {
            // Near the map edge fewer than three tiles exist before the view. For example,
            // startCol 1 becomes -2, so the origin moves back only 3-2 = 1 tile.
            int dx = viewLeft - (3 + startCol) * tileW;
            startCol = 0;
            viewLeft = dx + 8;
        } else {
            viewLeft -= 3 * tileW;
            viewLeft += 8;
        }

        startRow -= 3;
        if (startRow < 0) {
            int dy = viewTop - (3 + startRow) * tileH;
            startRow = 0;
            viewTop = dy + 8;
        } else {
            viewTop -= 3 * tileH;
            viewTop += 8;
        }

        // The end extends 8 tiles past the moved start, which is 5 beyond the ground range; for
        // example, start 2 with drawCols 16 ends at 26, clamped to the map.
        drawRightCol = startCol + drawCols + 8;
        drawBottomRow = startRow + drawRows + 8;
        drawRightCol = drawRightCol > mapCols ? mapCols : drawRightCol;
        drawBottomRow = drawBottomRow > mapRows ? mapRows : drawBottomRow;

        // Rows are painted top to bottom, so a tile in a lower row is drawn after, and over, one
        // above it.
        for (int row = startRow; row < drawBottomRow; row++) {
            int dx = viewLeft;
            for (int col = startCol; col < drawRightCol; col++) {
                // When GameCanvas.nextState is 8 every tile takes this branch, so units and actors
                // are skipped and only still frames are drawn.
                if ((objectTiles[row][col] >= -1 || objectTiles[row][col] == -128)
                        || GameCanvas.nextState == 8) {
                    if (objectTiles[row][col] > -1) {
                        guangMing.drawEntityFrame(graphics, stillImages, dx, viewTop, objectTiles[row][col], 0,
                                guangMing.drawAnchor);
                    }
                } else if (objectTiles[row][col] <= -32) {
                    // Mark -32 reads entry 0 and -33 reads entry 1, matching the order used in
                    // loadMap. Units position themselves from the camera, not from dx and viewTop.
                    Unit unit = (Unit) GameCanvas.roamingEnemies.elementAt(-objectTiles[row][col] - 30 - 2);
                    unit.draw(graphics, cameraX, cameraY);
                } else if (GameCanvas.actors[-objectTiles[row][col] - 2] != null
                        && GameCanvas.actors[-objectTiles[row][col] - 2].active) {
                    GameCanvas.actors[-objectTiles[row][col] - 2].draw(graphics, cameraX, cameraY);
                }
                dx += tileW;
            }
            viewTop += tileH;
        }
    }

    /**
     * Draws ground tiles in the given column and row range, starting at pixel (viewLeft, viewTop)
     * and stepping one tile size per column and per row.
     */
    private static void drawTileLayer(Graphics graphics, int startCol, int startRow,
                                      int endCol, int endRow, int viewLeft, int viewTop) {
        for (int row = startRow; row < endRow; row++) {
            int dx = viewLeft;
            for (int col = startCol; col < endCol; col++) {
                if (groundTiles[row][col] != -1) {
                    // A frameRects row holds the sprite sheet index, the source x and y, the width
                    // and height, and an optional sixth transform value that defaults to 0. Tiles
                    // with value -1 are skipped.
                    short rectIndex = tileLookup[groundTiles[row][col]];
                    drawImageTile(graphics,
                            GameCanvas.sprites[guangMing.frameRects[rectIndex][0]],
                            guangMing.frameRects[rectIndex][1],
                            guangMing.frameRects[rectIndex][2],
                            guangMing.frameRects[rectIndex][3],
                            guangMing.frameRects[rectIndex][4],
                            dx, viewTop, 0,
                            guangMing.frameRects[rectIndex].length == 6
                                    ? guangMing.frameRects[rectIndex][5] : 0);
                }
                dx += tileW;
            }
            viewTop += tileH;
        }
    }

    /**
     * Draws the w by h region at (sx, sy) of image at (x, y). It returns at once if the region
     * lies wholly outside the screen.
     */
    public static void drawImageTile(Graphics g, Image image, int sx, int sy, int w, int h,
                                     int x, int y, int anchor, int transform) {
        if (x + w < 0 || y + h < 0 || x > screenW - 1 || y > screenH - 1) {
            return;
        }

        if (transform == 0) {
            // Without a transform, the whole image is drawn shifted by the source offset and
            // clipped to the destination, so only the region appears. The clip is then reset to
            // the full screen, not to any earlier clip.
            g.setClip(x, y, w, h);
            g.drawImage(image, x - sx, y - sy, anchor);
            g.setClip(0, 0, screenW, screenH);
        } else if (transform == 1) {
            // Values 1 to 5 select a drawRegion rotation or mirror, and any other value draws
            // nothing.
            g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_ROT270, x, y, anchor);
        } else if (transform == 2) {
            g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_ROT180, x, y, anchor);
        } else if (transform == 3) {
            g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_ROT90, x, y, anchor);
        } else if (transform == 4) {
            g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_MIRROR, x, y, anchor);
        } else if (transform == 5) {
            g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
        }
    }
}
