package com.minetra.xDB_10_3_0;

import com.minetra.kernel.CachedPage;
import com.minetra.kernel.FederationServer;
import com.minetra.kernel.TransactionSession;
import com.minetra.kernel.LatchTable;

/**
 * Redo log record that stores only non-zero bytes in a page.
 */
public final class ZeroRunLogRecord extends DeltaCodec
{
	/**
	 * Boilerplate implementation.
	 * @see DeltaCodec#getType
	 */
	@Override
    int getType()
	{
		return 4;
	}

	/**
	 * Boilerplate implementation.
	 * @see DeltaCodec#getRelatedLsn
	 */
	@Override
    long getRelatedLsn(byte[] buffer, byte[] oldRecord)
	{
		return 0;
	}

	/**
	 * Boilerplate implementation.
	 * @see DeltaCodec#applyRedo
	 */
	@Override
    void applyRedo(TransactionSession session, byte[] buffer, long lsn, long prevLSN, boolean forceRecovery)
	{
	}

	/**
	 * Apply redo for this type of redo log record.
	 */
	@Override
    void redoPage(TransactionSession session, byte[] buffer, long lsn, long pageid)
	{
		FederationServer server = session.getServer();
		// The write latch is held from here until the release at the end, so the page is never
		// seen half-updated during redo.
		LatchTable.Latch latch = server.getLatchTable().acquireWrite(pageid);
		try {
			CachedPage pageImpl = session.getBufferPool().getPageForRedo(server, pageid, lsn);
			long ownerid = com.minetra.kernel.Page.readLong(buffer, 24);
			int pagetype = com.minetra.kernel.Page.unpack1(buffer, 31);
			byte[] dest = pageImpl.getData();
			// lock the owner of the page before changing it
			session.lock(ownerid, 1);
			com.minetra.kernel.Page.setOwnerId(dest, ownerid);
			com.minetra.kernel.Page.setPageType(dest, pagetype);
			// The encoded body starts right after the 32-byte record header, which holds the owner at
			// offset 24 and the page type at offset 31.
			applyXorDelta(dest, buffer, 32);
			pageImpl.restoreLsn(lsn);
		} finally {
			latch.release();
		}
	}

	/**
	 * Writes the owner, page type and the bytes of newdata into buffer, with runs of zero bytes
	 * replaced by length codes.
	 * @return the length of the record in buffer.
	 */
	public static int encodeZeroRuns(byte[] buffer, byte[] newdata)
	{
		// Output starts at 32, after the header that the two put calls below fill in.
		int result = 32;
		int zeroRunLength = 0;
		setRecordType(buffer, 4);
		com.minetra.kernel.Page.writeLong(buffer, 24, com.minetra.kernel.Page.getOwnerId(newdata));
		com.minetra.kernel.Page.writeByte(buffer, 31, com.minetra.kernel.Page.readPageType(newdata));
		for (int i = 27; i < newdata.length; ++i)
		{
			int xor = newdata[i];
			// Only a zero byte starts a run marker, so any non-zero byte can be copied as is and
			// the decoder can tell the two apart.
			if (xor == 0)
			{
				++zeroRunLength;
			}
			else
			{
				if (zeroRunLength != 0)
				{
					buffer[result++] = 0;
					// Examples: a run of 5 is written as 00 05, a run of 200 as 00 80 C8, and a
					// run of 20000 as 00 FF 4E 20.
					if (zeroRunLength > 127)
					{
						if (zeroRunLength > 16383)
						{
							// 1111 1111 followed by two bytes of length information
							buffer[result++] = (byte)0xFF;
							buffer[result++] = (byte)(zeroRunLength >>> 8);
						}
						else
						{
							//            1 followed by 14 bits of length information in big endian order
							buffer[result++] = (byte)(0x80 | (zeroRunLength >>> 8));
						}
					}
					// either             0xxxxxxx to indicate a 7-bit length
					// or                 1xxxxxxx to add bits 8..14 to the run before this run
					// followed by        xxxxxxxx to add bits 0..7 to the run before this run
					buffer[result++] = (byte)zeroRunLength;
					zeroRunLength = 0;
				}
				buffer[result++] = (byte)xor;
			}
		}
		// A zero run that reaches the end of newdata is never written, so trailing zeros cost no
		// bytes.
		return result;
	}
}
