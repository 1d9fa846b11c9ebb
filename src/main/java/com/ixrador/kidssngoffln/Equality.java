/*
 * Compares two references for equality, treating two nulls as equal.
 */
package com.ixrador.kidssngoffln;

/**
 * Null-safe equality.
 */
final class Equality {
    static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
