package com.minetra.xDB_10_5_11;

import com.minetra.error.MinetraException;

import java.util.Arrays;
import java.util.zip.Adler32;

import javax.transaction.xa.Xid;

/**
 * Implementation of the {@link Xid} interface.
 */
public final class GlobalXid implements Xid {

	private int formatId;
	private byte[] globalTransactionId;
	private byte[] branchQualifier;
	/**
	 * Adler32 over both id arrays, computed once. formatId is not included, so Xids that differ
	 * only in format share a hash code.
	 */
	private final int checksum;

	public GlobalXid(Xid xid) {
		this(xid.getGlobalTransactionId(), xid.getBranchQualifier(), xid.getFormatId());
	}

	/**
	 * Create a new Xid. The global transaction identifier
	 * ({@link #getGlobalTransactionId()}) and the branch qualifier 
	 * ({@link #getBranchQualifier()}) will be copied from the specified arrays.
	 * 
	 * @param globalTransactionId
	 *            the global transaction identifier
	 * @param branchQualifier
	 *            the branch qualifier
	 * @param formatId
	 *            the format identifier
	 */
	public GlobalXid(byte[] globalTransactionId, byte[] branchQualifier, int formatId) {
		if (globalTransactionId == null || branchQualifier == null) {
			throw new MinetraException(MinetraException.INVALID_PARAMETER, "global transaction identifier or branch qualifier cannot be null");
		}
		// The arrays are copied in here and copied out by the getters, so no caller can change
		// them and break the stored checksum or equals.
		this.globalTransactionId = globalTransactionId.clone();
		this.branchQualifier = branchQualifier.clone();
		this.formatId = formatId;
		Adler32 hash = new Adler32();
		hash.update(this.globalTransactionId);
		hash.update(this.branchQualifier);
		checksum = (int) hash.getValue();
	}

	@Override
	public int getFormatId() {
		return formatId;
	}

	@Override
	public byte[] getGlobalTransactionId() {
		return globalTransactionId.clone();
	}

	@Override
	public byte[] getBranchQualifier() {
		return branchQualifier.clone();
	}

	@Override
	public int hashCode() {
		return checksum;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof GlobalXid) {
			GlobalXid xid = (GlobalXid) o;
			// The checksum is compared first as a cheap rejection before the full array
			// comparisons.
			return (checksum == xid.checksum && Arrays.equals(globalTransactionId, xid.globalTransactionId) && Arrays
					.equals(branchQualifier, xid.branchQualifier) && formatId == xid.formatId);
		} else {
			return false;
		}
	}
}
