/*
 * Abstract base for a card reader backend. It holds an opaque device handle fixed at construction
 * and a public ATS array, and declares the device operations that subclasses implement.
 */
package com.cyletra.eid.sdk.reader;

import com.cyletra.eid.sdk.defines.base.ByteResult;

public abstract class CardReader {
    /**
     * The default 0 is an autoboxed Integer, and the constructor always overwrites it.
     */
    private Object deviceHandle = 0;
    public byte[] arrATS = null;
    
    public CardReader(Object deviceHandle){
          this.deviceHandle = deviceHandle;
    }

    public Object getDeviceHandle() {
        return this.deviceHandle;
    }
    
    /**
     * Returns the public field itself, not a copy, and returns null until something assigns it.
     */
    public byte[] getCardATS() {
        return this.arrATS;
    }

    public abstract long getDeviceState();
    
    public abstract long openDevice();
        
    public abstract long closeDevice();
        
    public abstract long sendApdu(byte[] inApdu, ByteResult outApdu, ByteResult isError);
        
    public abstract long reset();
        
    public abstract long lock();
        
    public abstract long unlock();
}
