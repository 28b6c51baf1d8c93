/*
 * Pairs a length with its FileMeta; a new header has length 0 and no meta until one is set.
 */
package com.cyletra.eid.sdk.defines.filesystem;

import com.cyletra.eid.sdk.defines.filesystem.alg.FileMeta;

/**
 * 文件头信息
 */
public final class FileHeader {
  public long length;

  public FileMeta meta;

  public FileHeader() {
    length = 0;
    meta = null;
  }
}
