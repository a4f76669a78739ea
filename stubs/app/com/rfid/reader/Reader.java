// Stands in for the serial card reader's driver: a reader with a card on it that keeps what is written.
package com.rfid.reader;

import java.util.HashMap;
import java.util.Map;

public class Reader {
    private static final Map<String, Reader> sReaders = new HashMap<String, Reader>();
    private final Map<Integer, byte[]> mBlocks = new HashMap<Integer, byte[]>();
    private boolean mCardPresent = true;

    /**
     * One reader per device, so a run reaches the one the app wrote to.
     */
    public static synchronized Reader getInstance(String device, int baudrate) {
        Reader reader = sReaders.get(device);
        if (reader == null) {
            reader = new Reader();
            sReaders.put(device, reader);
        }
        return reader;
    }

    /**
     * Writes one 16-byte block with a 6-byte key. Answers 0 when written; otherwise 1, with
     * errCode[0] set to 1 when no card is present and to 2 for a wrong key or data length.
     */
    public synchronized int Iso14443a_Write(byte mode, byte block, byte[] key, byte[] data, byte[] errCode) {
        if (!mCardPresent || key.length != 6 || data.length != 16) {
            errCode[0] = (byte) (mCardPresent ? 2 : 1);
            return 1;
        }
        mBlocks.put(block & 0xff, data.clone());
        return 0;
    }

    /**
     * The last data written to the block, or null.
     */
    public synchronized byte[] getBlock(int block) {
        return mBlocks.get(block);
    }

    public synchronized void setCardPresent(boolean present) {
        mCardPresent = present;
    }
}
