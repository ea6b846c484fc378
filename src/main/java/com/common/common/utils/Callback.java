/*
 * Generic interface with no methods, parameterized by a type T.
 */
package com.common.common.utils;

public interface Callback<T> {
}
