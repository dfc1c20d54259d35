/*
 * A small replacement for ZBar's Image, written for this project from its callers: a frame of the
 * given size in the format the app gives, "Y800" (8-bit greyscale, one byte per pixel, row by row;
 * a camera's NV21 preview starts with such a plane).
 */
package net.sourceforge.zbar;

public class Image {
    private final int width;
    private final int height;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    byte[] getData() {
        return data;
    }
}
