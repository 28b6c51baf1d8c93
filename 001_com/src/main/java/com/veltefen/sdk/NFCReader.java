package com.veltefen.sdk;

import android.nfc.tech.IsoDep;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.defines.base.ByteResult;

import java.io.IOException;
import java.util.Arrays;

/**
 * Card reader over an NFC IsoDep tag. It serves both the old and the new card layer.
 */
public class NFCReader extends CardReader {
	private static final long ERR_TRANSPORT = 0xE0130001L;
	private static final long ERR_NO_READER = 0xE0130019L;
	private static final long ERR_BUSY = 0xE0130022L;

	private final IsoDep isoDep;

	/**
	 * Reads the ATS now, since the protocol selectors look at it before anything opens the
	 * device, and connects, since the new stack opens only a device that is already usable.
	 */
	public NFCReader(IsoDep isoDep) {
		super(isoDep);
		this.isoDep = isoDep;
		if (isoDep == null) {
			return;
		}
		this.arrATS = isoDep.getHistoricalBytes();
		if (this.arrATS == null) {
			this.arrATS = isoDep.getHiLayerResponse();
		}
		if (!isoDep.isConnected()) {
			try {
				isoDep.connect();
			} catch (IOException e) {
				// openDevice tries again
			}
		}
	}

	@Override
	public long getDeviceState() {
		return isoDep != null && isoDep.isConnected() ? 0 : ERR_TRANSPORT;
	}

	@Override
	public long openDevice() {
		if (isoDep == null) {
			return ERR_NO_READER;
		}
		try {
			if (!isoDep.isConnected()) {
				isoDep.connect();
			}
			return 0;
		} catch (IOException e) {
			return ERR_TRANSPORT;
		}
	}

	@Override
	public long closeDevice() {
		if (isoDep == null) {
			return ERR_NO_READER;
		}
		try {
			isoDep.close();
			return 0;
		} catch (IOException e) {
			return ERR_TRANSPORT;
		}
	}

	/**
	 * outApdu gets the reply without its status word (an empty array when there is no data) and
	 * isError the two status bytes, SW1 first.
	 */
	@Override
	public long sendApdu(byte[] inApdu, ByteResult outApdu, ByteResult isError) {
		if (isoDep == null) {
			return ERR_NO_READER;
		}
		byte[] reply;
		try {
			reply = isoDep.transceive(inApdu);
		} catch (IOException e) {
			// a lost tag too
			return ERR_TRANSPORT;
		} catch (Exception e) {
			return ERR_BUSY;
		}
		if (reply == null || reply.length < 2) {
			return ERR_TRANSPORT;
		}
		outApdu.data = Arrays.copyOf(reply, reply.length - 2);
		isError.data = Arrays.copyOfRange(reply, reply.length - 2, reply.length);
		return 0;
	}

	@Override
	public long reset() {
		return 0;
	}

	@Override
	public long lock() {
		return 0;
	}

	@Override
	public long unlock() {
		return 0;
	}
}
