package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.data.eiduai.Constants;

/**
 * The card's key table as a session reads it: the info block, the presence mask and the eight
 * container records.
 */
final class KeyTable
{
    final KeyInfo info = new KeyInfo();
    final Mask mask = new Mask();
    final ContainerRecord[] containers = new ContainerRecord[Constants.TEID_MAX_CONTAINER_COUNT];
    int usedCount;
    
    KeyTable() {
        for (int i = 0; i < this.containers.length; ++i) {
            this.containers[i] = new ContainerRecord();
        }
    }
    
    /**
     * Presence flags: bit i set means container slot i holds a record.
     */
    static final class Mask
    {
        int value;
    }
}
