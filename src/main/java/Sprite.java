public final class Sprite {

    public int startX;
    public int startY;
    public int tileX;
    public int tileY;
    public int typeId;

    /**
     * Plain holder. Note the constructor takes the tile position before the start position.
     */
    public Sprite(int tileX, int tileY, int startX, int startY, int typeId) {
        this.startX = startX;
        this.startY = startY;
        this.tileX = tileX;
        this.tileY = tileY;
        this.typeId = typeId;
    }
}
