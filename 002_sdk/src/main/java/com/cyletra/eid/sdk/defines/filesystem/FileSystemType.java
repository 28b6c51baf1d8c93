package com.cyletra.eid.sdk.defines.filesystem;

/**
 * 文件系统版本类型
 *
 * TEID_FS_101: 文件系统 1.01 版本
 * TEID_FS_103: 文件系统 1.03 版本
 */
public enum FileSystemType {
  /**
   * 文件系统 1.01 版本
   */
  TEID_FS_101(0x0101),

  /**
   * 文件系统 1.03 版本
   */
  TEID_FS_103(0x0103);

  /**
   * 版本代号
   */
  private int code;

  /**
   * 构造函数
   *
   * @param code 版本代号
   */
  private FileSystemType(final int code) {
    // The code is the version written in hex digits: 0x0103 (259 decimal) means 1.03.
    this.code = code;
  }

  /**
   * 获取版本代号
   *
   * @return 版本代号
   */
  public final int getCode() {
    return code;
  }
}
