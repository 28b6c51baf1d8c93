package com.cyletra.eid.sdk.card;

/**
 * Layout of file system 1.03: the same file ids as ExtendedTagConfig (1.01).
 */
final class FileSystem103 extends ExtendedTagConfig {
}
