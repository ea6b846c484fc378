/*
 * Listener invoked on completion with an integer result code.
 */
package com.common.common.utils;

public interface CompletionListener {
  void onComplete(int code);
}
