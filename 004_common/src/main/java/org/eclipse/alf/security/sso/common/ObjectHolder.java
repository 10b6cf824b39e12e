package org.eclipse.alf.security.sso.common;

/**
 * Mutable holder, used to hand a value in and out of a method.
 */
public class ObjectHolder<T> {
    private T value;

    public ObjectHolder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
