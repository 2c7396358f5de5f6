package com.minetra.core.util;

import com.minetra.core.StoredObject;
import com.minetra.kernel.Page;
import com.minetra.kernel.Session;

/**
 * Persistent blob object, created in the storage of an owner object or
 * looked up by its page/slot position.
 */

public
final class Blob
  extends PackedArrayBase
{
  Blob(Page p,int s) {
    super(p,s);
  }

  public static Blob create(StoredObject owner) {
	// Plain create always uses full logging.
	return createWithOptions(owner, Session.LoggingOptions.FULL_LOGGING);
}

public static Blob createWithOptions(StoredObject owner, Session.LoggingOptions options) {
	// The logging options and a capacity of at least 32 are set before the blob is returned.
	Blob blob = PackedArrayBase.create(owner);
	blob.setLoggingOptions(options);
	blob.ensureCapacity(32);
	return blob;
}

  public static Blob fromPageSlot(Session se,long ps) {
    // Both the page and the slot are unpacked from the single packed ps value.
    return ofSlot(getPageFromPS(se,ps),getSlotFromPS(ps));
  }
}
