/*
 * An immutable grid coordinate pair, stored as shorts and read back through gridX and gridY.
 */
package com;

public final class PathNode {
    private short x;
    private short y;

    public PathNode(short x, short y) {
        this.x = x;
        this.y = y;
    }

    public final short gridX() {
        return this.x;
    }

    public final short gridY() {
        return this.y;
    }
}
