/*
 * Mutable int counter starting at 0, exposed as a public field so callers can update it in place.
 */
package com.cyletra.eid.sdk.defines.filesystem;

/**
 * 计数器类
 */
public final class FileCounter {
  public int count;

  public FileCounter() {
    count = 0;
  }
}
