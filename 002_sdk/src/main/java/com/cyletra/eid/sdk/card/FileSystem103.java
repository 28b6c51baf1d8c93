package com.cyletra.eid.sdk.card;

/**
 * Layout of file system 1.03: the same file ids as FileSystem101.
 */
final class FileSystem103 extends FileSystem101 {
}
