/**
 * A node of Unit's path search: its tile, the tile it was reached from and the steps so far.
 */
public final class Sprite {

    public int parentRow;
    public int parentCol;
    public int row;
    public int col;
    public int cost;

    public Sprite(int row, int col, int parentRow, int parentCol, int cost) {
        this.parentRow = parentRow;
        this.parentCol = parentCol;
        this.row = row;
        this.col = col;
        this.cost = cost;
    }
}
