package com.cyletra.eid.sdk.defines.filesystem;

/**
 * Extra buffer argument of readPublicKey; no caller passes one.
 */
public final class SignBuffer {
}
