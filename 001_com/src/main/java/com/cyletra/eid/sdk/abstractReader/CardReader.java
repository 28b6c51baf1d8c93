package com.cyletra.eid.sdk.abstractReader;

import com.cyletra.eid.sdk.data.ByteResult;

/**
 * The old stack's name for a card reader. The upper-case calls of the old card layer go to the
 * lower-case ones of reader.CardReader, so one reader serves both stacks.
 */
public abstract class CardReader extends com.cyletra.eid.sdk.reader.CardReader {

    protected CardReader(Object deviceHandle) {
        super(deviceHandle);
    }

    /**
     * Sends one APDU; the reply's data goes to resp and its status word to sw.
     */
    public final long SendApdu(byte[] apdu, ByteResult resp, ByteResult sw) {
        com.cyletra.eid.sdk.defines.base.ByteResult reply = new com.cyletra.eid.sdk.defines.base.ByteResult();
        com.cyletra.eid.sdk.defines.base.ByteResult statusWord = new com.cyletra.eid.sdk.defines.base.ByteResult();
        long result = sendApdu(apdu, reply, statusWord);
        resp.arrData = reply.data;
        sw.arrData = statusWord.data;
        return result;
    }

    public final long GetDeviceState() {
        return getDeviceState();
    }

    public final long OpenDevice() {
        return openDevice();
    }

    public final long CloseDevice() {
        return closeDevice();
    }

    public final long Reset() {
        return reset();
    }

    public final long Lock() {
        return lock();
    }

    public final long Unlock() {
        return unlock();
    }
}
