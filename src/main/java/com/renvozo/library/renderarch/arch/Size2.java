/*
 * Holds a mutable width and height compared by value through equals and hashCode, so two instances
 * with the same numbers count as one key in a set or map.
 */
package com.renvozo.library.renderarch.arch;

/**
 * A mutable width and height; equal sizes hash alike, so it can key a set.
 */
public class Size2 {
    public int width;
    public int height;

    public Size2() {
    }

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void set(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void set(Size2 size) {
        this.width = size.width;
        this.height = size.height;
    }

    public boolean isEqual(int width, int height) {
        return this.width == width && this.height == height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Size2)) {
            return false;
        }
        Size2 size = (Size2) o;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        // For example 1280x720 hashes to 31 * 1280 + 720 = 40400; changing a size with set while
        // it is stored in a hash set leaves it under its old hash.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        // Prints as width x height, for example "1280x720".
        return width + "x" + height;
    }
}
