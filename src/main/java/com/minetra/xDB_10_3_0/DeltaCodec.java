package com.minetra.xDB_10_3_0;

import com.minetra.kernel.Page;

abstract class DeltaCodec extends PageLogRecord
{

    /**
     * The previous page LSN is an 8-byte long at offset 24.
     */
    static long getPrevPageLSN(byte[] record)
    {
        return Page.readLong(record, 24);                                                            //Returns the previous page lsn
    }


    static void setPrevPageLSN(byte[] record, long prevPageLSN)
    {
        Page.writeLong(record, 24, prevPageLSN);                                                   //Sets previous page lsn
    }


    static int encodeXorDelta(byte[] record, byte[] newdata, byte[] olddata)
    {
        // XOR new data over old data from offset 27 and store the result from offset 32.
        // A run of zero bytes is written as 0 followed by its count: one byte below 128,
        // two bytes (high byte | 0x80) up to 16383, otherwise 0xFF and two bytes.
        int zeroes = 0;
        // Example: 200 equal bytes before a change encode as 0, 0x80, 0xC8, and 20000 equal bytes
        // as 0, 0xFF, 0x4E, 0x20. A trailing run is never written.
        int k = 32;
        final int length = olddata.length;
        for (int i = 27; i < length; i++)
        {
            int xor = newdata[i] ^ olddata[i];
            // A written xor byte is never 0, so a 0 in the delta always starts a run count.
            if (xor == 0)
            {
                zeroes++;
            }
            else
            {
                // the delta contains zeroes
                if (zeroes != 0)
                {
                    record[k++] = 0;
                    if (zeroes > 0x007F)
                    {
                        if (zeroes > 0x3FFF)
                        {
                            record[k++] = (byte) 0xFF;
                            record[k++] = (byte) (zeroes >>> 8);
                        }
                        else
                        {
                            record[k++] = (byte) ((zeroes >>> 8) | 0x0080);
                        }
                    }
                    record[k++] = (byte) zeroes;
                    zeroes = 0;
                }
                record[k++] = (byte) xor;
            }
        }
        // returns the end of the encoded delta
        return k;
    }

    static void applyXorDelta(byte[] data, byte[] log, int logoffset)
    {
        int i = logoffset;
        // Decoding runs to the end of the log array, so the array must end where the encoded delta
        // ends.
        final int n = log.length;
        int k = 27;
        while (i < n)
        {
            int xor = log[i++];
            if (xor == 0)
            {
                int zeroes = log[i++];
                // A negative second byte means a long count: -1 (0xFF) introduces two more bytes,
                // any other value carries the high 7 bits.
                if (zeroes < 0)
                {
                    int b2 = Page.unpack1(log, i++);
                    if (zeroes == -1)
                    {
                        zeroes = (b2 << 8) | Page.unpack1(log, i++);
                    }
                    else
                    {
                        zeroes = ((zeroes & 0x007F) << 8) | b2;
                    }
                }
                k += zeroes;
            }
            else
            {
                data[k++] ^= xor;
            }
        }
    }

    static void applyXorUndo(byte[] data, byte[] log)
    {
        applyXorDelta(data, log, 32);
    }

    static void applyXorRedo(byte[] data, byte[] log)
    {
        applyXorDelta(data, log, 32);
    }
}
