package com.cyletra.eid.sdk.defines.filesystem;

/**
 * Extra buffer argument of signHashed; no caller passes one.
 */
public final class SignBuffer {
}
