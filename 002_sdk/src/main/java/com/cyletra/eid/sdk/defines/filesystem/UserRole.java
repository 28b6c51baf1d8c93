package com.cyletra.eid.sdk.defines.filesystem;

/**
 * Whose PIN is presented.
 */
public enum UserRole {
  TEID_ROLE_USER, TEID_ROLE_ADMIN
}
