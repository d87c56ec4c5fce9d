package com.zalrebex.zangj.screens.stikers;

/**
 * One sticker of a row: its file and its place on the row's grid, in cells.
 */
public class StickerItem {
    private final String path;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public StickerItem(String path, int x, int y, int width, int height) {
        this.path = path;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
