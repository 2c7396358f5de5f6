package com.minetra.core.j2ee;

import com.minetra.error.MinetraException;

import java.util.Arrays;
import java.util.zip.Adler32;

import javax.transaction.xa.Xid;

/**
 * Instances of this class identify the XA branch of a particular XA
 * transaction. See {@link Xid} for details.
 * 
 * @see Xid
 */
public final class XidImpl implements Xid {
   private byte[] gtrid;
   private byte[] bqual;
   private int formatId;
   /**
    * Computed once in the constructor. The arrays are private clones that are never modified, so
    * the value stays valid while the instance is a map key.
    */
   private final int hashCode;

   /**
    * Copies the given <code>Xid</code> instance to create a new XidImpl
    * instance.
    * 
    * @param xid
    *           the identifier of the XA transaction branch.
    */
   public XidImpl(Xid xid) {
      this(xid.getGlobalTransactionId(), xid.getBranchQualifier(), xid.getFormatId());
   }

   /**
    * Creates a new Xid
    * 
    * @param gtridIn
    *           a byte[] representing the global transaction id.
    * @param bqualIn
    *           a byte[] representing the branch qualifier.
    * @param formatIdIn
    *           the formatId as defined in the X/Open CAE Distributed
    *           Transaction Processing Specification.
    */
   public XidImpl(byte[] gtridIn, byte[] bqualIn, int formatIdIn) {
      // Null arrays are rejected. Empty arrays are accepted.
      if (gtridIn == null || bqualIn == null) {
         throw new MinetraException(MinetraException.INVALID_PARAMETER,
               "global transaction identifier or branch qualifier cannot be null");
      }
      // Clones keep later changes to the caller's arrays from altering this identifier.
      gtrid = gtridIn.clone();
      bqual = bqualIn.clone();
      formatId = formatIdIn;
      Adler32 hash = new Adler32();
      hash.update(gtrid);
      hash.update(bqual);
      // Adler32 yields an unsigned 32-bit value in a long, and the cast keeps its low 32 bits.
      // formatId is left out of the hash but still checked in equals.
      hashCode = (int) hash.getValue();
   }

   /**
    * This method returns the formatId field of the XA transaction branch.
    */
   @Override
   public int getFormatId() {
      return formatId;
   }

   /**
    * This method returns the global transactionid field of the XA transaction.
    */
   @Override
   public byte[] getGlobalTransactionId() {
      // A copy is returned so callers cannot change the stored identifier.
      return gtrid.clone();
   }

   /**
    * This method returns the branch qualifier field of the XA transaction
    * branch.
    */
   @Override
   public byte[] getBranchQualifier() {
      return bqual.clone();
   }

   @Override
   public int hashCode() {
      return hashCode;
   }

   /**
    * Xid instances are equal if the underlying gtrid, bqual and formatId are
    * equal.
    */
   @Override
   public boolean equals(Object o) {
      if (o instanceof XidImpl) {
         XidImpl xid = (XidImpl) o;
         // Differing hashes reject cheaply before the arrays are compared.
         return hashCode == xid.hashCode && Arrays.equals(gtrid, xid.gtrid)
               && Arrays.equals(bqual, xid.bqual) && formatId == xid.formatId;
      }
      return false;
   }
}
// end XidImpl
