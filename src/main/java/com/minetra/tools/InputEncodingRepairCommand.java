/*
 * Walks the libraries and documents of the session's database recursively from the root and checks
 * how each document record stores its input encoding; with the repair flag set, it rewrites
 * old-format records in place. checkDocument wraps each document's page and slot in an
 * EncodingChecker, whose true or false result updates the two counters logged at the end. Every
 * encoding found is validated against the platform charsets, and valid names are cached in a
 * static set shared by all checkers.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.DomDocument;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Page;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;

public final class InputEncodingRepairCommand extends SessionTool {

  private boolean repairEnabled;
  private int correctDocuments;
  private int oldFormatDocuments;

  public InputEncodingRepairCommand() {
    super("repair or check input encoding after upgrade to xDB 7.1", true, "Administrator");
  }

  @Override
  protected void addCommonOptions() {
    super.addCommonOptions();

    addFlagOption(OptionDeclaration.REPAIR_OPTION, "actually repair documents (only checks otherwise)");
  }

  @Override
  protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
    repairEnabled = context.getBooleanOption(OptionDeclaration.REPAIR_OPTION);
    
    MinetraDatabaseIf database = session.getDatabase();
    if (repairEnabled) {
      context.log("Repairing database " + database.getName());
    } else {
      context.log("Checking database " + database.getName());
    }
    MinetraLibraryIf root = database.getRoot();
    checkLibrary(context, root);

    context.log("Correct documents found: " + correctDocuments);
    context.log("Documents in old format: " + oldFormatDocuments);
  }

  private void checkLibrary(CommandContext context, MinetraLibraryIf library) {
    // Only document and library children are handled, and libraries recurse depth first. Any other
    // node type is skipped.
    for (Node child = library.getFirstChild(); child != null; child = child.getNextSibling()) {
      switch (child.getNodeType()) {
      case Node.DOCUMENT_NODE:
        checkDocument(context, (DomDocument) child);
        break;

      // library node
      case MinetraNodeIf.LIBRARY_NODE:
        checkLibrary(context, (MinetraLibraryIf) child);
        break;

      default:
        break;
      }
    }
  }

  private void checkDocument(final CommandContext context, DomDocument document) {
    context.log("Checking document " + document.getFullPath());

    // The checker is built over the same page and slot as the document, so it reads the document's
    // raw record bytes rather than its DOM content.
    EncodingChecker repairer = new EncodingChecker(context, document.getSession().getPage(document.getPageid()), document.getSlot());

    // True means no encoding or an encoding already in the new form. False means old format,
    // whether or not it was just repaired.
    boolean ok = repairer.checkEncoding(repairEnabled);

    if (ok) {
      ++correctDocuments;
    } else {
      context.log("Document in old format: " + (repairEnabled ? "repaired" : "needs repair"));
      ++oldFormatDocuments;
    }
  }

  /**
   * Repairing DomDocument that has input encoding.
   */
  private static final class EncodingChecker extends DomDocument {

    private static final Set<String> knownEncodings = new HashSet<String>();

    private final CommandContext logContext;

    private EncodingChecker(CommandContext context, Page page, int slot) {
      super(page, slot);
      logContext = context;
    }

    /**
     * Locates the slot's start and end offsets and follows a forwarding reference if present. It
     * then skips the fields stored before the encoding and decides the format from the byte found
     * there. If repair is set, it also inserts a packed length in front of an old-format string.
     */
    private boolean checkEncoding(boolean repair) {
      int stringlength;
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();

      int slot = getSlot();
      int offset = getOffset(data, slot);
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);

      if (end <= start) {
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
      }

      // the record may have been moved; follow the reference to its actual location
      if (data[start] <= -127) {
        // A first byte of -128 holds a packed relative difference that is added to this record's
        // page-and-slot. A first byte of -127 uses the stored forwarded id instead.
        long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }

      if ((data[start + 2] & 0x80) != 0) {
        // no encoding
        logContext.log("Input encoding is null");
        return true;
      }

      // skip the node fields stored before the input encoding
      int fs = start;
      // Each conditional skip below is taken only when the named flag bit of the record's second
      // or third byte is clear. The length-prefixed skips advance past a packed int plus that many
      // bytes.
      fs += 3;
      fs += packedLongLen(data, fs);
      fs += packedIntLen(data, fs);

      if ((data[start + 1] & 0x40) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      if ((data[start + 1] & 0x20) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);

      if ((data[start + 2] & 0x40) == 0) {
        fs += packedLongLen(data, fs);
      }
      if ((data[start + 2] & 0x20) == 0) {
        fs += packedLongLen(data, fs);
      }

      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);
      fs += packedLongLen(data, fs);

      if ((data[start + 1] & 0x80) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      fs += packedIntLen(data, fs);

      if ((data[start + 1] & 0x10) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }
      if ((data[start + 1] & 8) == 0) {
        fs += packedIntLen(data, fs) + unpackInt(data, fs);
      }

      fs += packedLongLen(data, fs);

      // Reaching the record end means the encoding field holds no bytes. This still counts as old
      // format and falls through to the repair step with a length of zero.
      if (fs == end) {
        logContext.log("Old format: encoding is empty");
      } else {
        // string property is here
        final byte initial = data[fs];
        // A first byte of 32 or less is read as a packed length, which marks the new format. A
        // printable character such as 'U' (85) means a raw old string without a length starts
        // here.
        if (initial <= 32) {
          stringlength = unpackInt(data, fs);
          fs += packedIntLen(stringlength);

          int stringend = fs + stringlength;

          final String encoding;
          // A zero first byte with a non-empty body means the 8 bytes hold an id of a string
          // stored outside the record, which is then loaded through the session.
          if (data[fs] == 0 && stringend > fs) {
            assert stringend - fs == 8;
            long stringId = getBigStringId(data, fs);
            encoding = unpackBigString(getSession(), stringId);
          } else {
            encoding = Page.decodeString(data, fs, stringend);
          }
          logContext.log("New format: encoding = " + encoding);
          registerEncoding(encoding);
          return true;
        }

        // old string
        int stringend = end;
        if (data[fs] == 0 && stringend > fs) {
          assert stringend - fs == 8;
          throw new RuntimeException("Input encoding is unexpected \"big string\"");
        }

        final String encoding = Page.decodeString(data, fs, stringend);
        logContext.log("Old format: encoding = " + encoding);

        registerEncoding(encoding);
      }
      if (repair) {
        // The length to insert covers the whole old string; for example, end 120 and fs 115 give
        // 5. enlarge must open room for the packed size of that length at fs.
        stringlength = end - fs;
        int stringlengthlength = packedIntLen(stringlength);

        // When enlarge reports true the record may have been relocated. Its location is therefore
        // resolved again as above, and fs is re-based on its distance from the old start.
        if (enlarge(data, slot, fs, stringlengthlength)) {
          int relative = fs - start;

          slotpage = getPage();
          data = slotpage.getDataReadWrite();
          slot = getSlot();
          offset = getOffset(data, slot);
          start = Page.readUnsignedShort(data, offset);
          end = Page.readUnsignedShort(data, offset - 2);
          if (end <= start) {
            throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
          }
          if (data[start] <= -127) {
            long refps = data[start] == -128 ? (getPageAndSlot() + getRelDiff(unpackLong(data, start + 1))) : getForwardedOid();
            slotpage = getPageFromPS(refps);
            data = slotpage.getDataReadWrite();
            slot = getSlotFromPS(refps);
            assert slot < Page.readUnsignedShort(data, 27) : slot;
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            assert end > start;
          }
          fs = start + relative;
        } else {
          data = slotpage.getDataReadWrite();
        }

        // The packed length is written into the gap in front of the string, then the session is
        // checkpointed after each repaired document.
        packInt(data, fs, stringlength);
        getSession().checkpoint(true);
      }
      return false;
    }

    /**
     * Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
     * subclasses of IllegalArgumentException, so an encoding the platform cannot load stops the
     * run. Only names that load are added to the cache.
     */
    private static void registerEncoding(String encoding) {
      if (!knownEncodings.contains(encoding)) {
        try {
          Charset.forName(encoding);
        } catch (IllegalArgumentException iae) {
          throw new RuntimeException("Unknown encoding " + encoding, iae);
        }
        knownEncodings.add(encoding);
      }
    }
  }

  @Override
  String getCommandName() {
    return "repair-input-encoding";
  }
}
