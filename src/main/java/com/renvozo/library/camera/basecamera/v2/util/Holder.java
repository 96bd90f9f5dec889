/*
 * Mutable cell, readable as a ValueSource and writable as a Consumer; accept replaces the value
 * that getValue returns.
 */
package com.renvozo.library.camera.basecamera.v2.util;

public class Holder<T> implements ValueSource<T>, Consumer<T> {
    private T value;

    public Holder(T value) {
        this.value = value;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void accept(T data) {
        this.value = data;
    }
}
