/*
 * Walks every library and document in the database, starting at the root. For each document it
 * reads the stored node record straight from its slotted page to reach the input encoding field at
 * the record's end. An encoding with a leading packed length counts as the new format. One without
 * a prefix, or an empty one, counts as the old format, and in repair mode the length prefix is
 * inserted in place. repairDocument builds one Repairer per document and adds to one of two
 * counters, which performAction logs at the end.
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

/**
 * Checks or repairs the stored input encoding of documents in the database.
 * 
 */
public final class MinetraRepairInputEncoding extends MinetraDBTool {

  /**
   * Set from the repair option at the start of performAction and read by repairDocument for every
   * document.
   */
  private boolean repair;
  /**
   * Each checked document adds to exactly one of these counters. Null-encoding and new-format
   * records count as ok; old-format records count as faulty, whether or not they were repaired.
   */
  private int docsOk;
  private int docsFaulty;

  public MinetraRepairInputEncoding() {
    super("repair or check input encoding after upgrade to xDB 7.1", true,
        "Administrator");
  }

  @Override
  protected void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    addBooleanOption(OptionDeclaration.REPAIR_OPTION,
        "actually repair documents (only checks otherwise)");
  }

  @Override
  protected void performAction(CommandContext context, MinetraSessionIf session) throws Exception {
    repair = context.isEnabled(OptionDeclaration.REPAIR_OPTION);
    MinetraDatabaseIf database = session.getDatabase();
    if(repair) {
      context.log("Repairing database " + database.getName());
    } else {
      context.log("Checking database " + database.getName());
    }
    MinetraLibraryIf root = database.getRoot();
    // Recursion starts at the root library and descends into every nested library.
    walkLibraryTree(context, root);
    context.log("Correct documents found: " + docsOk);
    context.log("Documents in old format: " + docsFaulty);
  }

  private void walkLibraryTree(CommandContext context, MinetraLibraryIf library) {
    // Children are read through the DOM sibling links. Node types other than library and document
    // fall through the switch and are ignored.
    for(Node child = library.getFirstChild(); child != null; child = child.getNextSibling()) {
      switch(child.getNodeType()) {
      // library node
      case MinetraNodeIf.LIBRARY_NODE:
        walkLibraryTree(context, (MinetraLibraryIf)child);
        break;
      case Node.DOCUMENT_NODE:
        repairDocument(context, (DomDocument)child);
        break;
      }
    }
  }

  private void repairDocument(CommandContext context, DomDocument document) {
    context.log("Checking document " + document.getFullPath());
    // Repairer is bound to the same page and slot as the document, so it reads the document's raw
    // stored record rather than its DOM view.
    MinetraRepairInputEncoding.Repairer repairer =
        new MinetraRepairInputEncoding.Repairer(context, document.getSession().getPage(document.getPageid()), document.getSlot());
    // true means nothing had to change. false means old format, which is rewritten only when
    // repair is set.
    boolean ok = repairer.repair(repair);
    if(ok) {
      docsOk++;
    } else {
      context.log("Document in old format: " + (repair ? "repaired" : "needs repair"));
      docsFaulty++;
    }
  }

  private static final class Repairer extends DomDocument {
    /**
     * A cache shared by all Repairer instances. It holds encoding names that Charset.forName has
     * already accepted, so each name is validated only once.
     */
    private static final Set<String> KNOWN_CHARSETS = new HashSet<String>();
    private final CommandContext context;

    private Repairer(CommandContext context, Page page, int slot) {
      super(page, slot);
      this.context = context;
    }

    /**
     * Returns true when the encoding is null or already length-prefixed, and false for the old
     * format. The argument only controls whether an old-format record gets rewritten. It throws
     * when the slot is dead, when the encoding is an unexpected big string, or when the charset is
     * unknown.
     */
    private boolean repair(boolean repair) {
      Page slotpage = getPage();
      byte[] data = slotpage.getDataReadOnly();
      int slot = getSlot();

      // Get slot location on slotted page.
      int offset = getOffset(data, slot);
      // The slot directory entry at offset holds the record start, and the two bytes before it
      // hold the end. end <= start marks a dead record.
      int start = Page.readUnsignedShort(data, offset);
      int end = Page.readUnsignedShort(data, offset - 2);
      if(end <= start)
        throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");

      // If slot is forwarded follow the forward.
      if(data[start] <= -127) {
        long refps;
        if(data[start] == -128)
          refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
        else
          refps = getForwardedOid();
        slotpage = getPageFromPS(refps);
        data = slotpage.getDataReadOnly();
        slot = getSlotFromPS(refps);
        assert slot < Page.readUnsignedShort(data, 27) : slot;
        offset = getOffset(data, slot);
        start = Page.readUnsignedShort(data, offset);
        end = Page.readUnsignedShort(data, offset - 2);
        assert end > start;
      }

      // Bit 0x80 of the third header byte marks a null encoding. Such a record has no field to fix
      // and counts as correct.
      if((data[start + 2] & 0x80) != 0) {
        // Encoding is null, no need to fix.
        context.log("Input encoding is null");
        return true;
      } else {
        int pos = start;

        // Node type, basepage and flags are each one byte.
        pos += 3;

        // Skip reference counter.
        pos += packedLongLen(data, pos);

        // Skip prefix id.
        pos += packedIntLen(data, pos);

        // Flag bits in the second and third header bytes say whether optional fields are present.
        // A clear bit means the field is stored and must be skipped in write order, either as a
        // packed length plus that many bytes or as one packed long. For example, if bit 0x40 is
        // clear and the length reads 5, pos moves past the length bytes and then 5 more.
        if((data[start + 1] & 0x40) == 0)
          pos += packedIntLen(data, pos) + unpackInt(data, pos);

        if((data[start + 1] & 0x20) == 0)
          pos += packedIntLen(data, pos) + unpackInt(data, pos);

        // Skip first lsn, parent id, line number and column number.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if((data[start + 2] & 0x40) == 0)
          pos += packedLongLen(data, pos);

        if((data[start + 2] & 0x20) == 0)
          pos += packedLongLen(data, pos);

        // Skip physical id, logical id, physical creation lsn and logical
        // creation lsn.
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);
        pos += packedLongLen(data, pos);

        if((data[start + 1] & 0x80) == 0)
          pos += packedIntLen(data, pos) + unpackInt(data, pos);

        // Skip string index.
        pos += packedIntLen(data, pos);

        if((data[start + 1] & 0x10) == 0)
          pos += packedIntLen(data, pos) + unpackInt(data, pos);

        if((data[start + 1] & 8) == 0)
          pos += packedIntLen(data, pos) + unpackInt(data, pos);

        // Skip ordered children member number.
        pos += packedLongLen(data, pos);

        // Finally we should be at input encoding.
        if(pos == end) {
          context.log("Old format: encoding is empty");
        } else {
          final byte initial = data[pos];
          // A first byte of 32 or below is read as a packed length prefix, which is the new
          // format. A larger byte is taken as the first character of an unprefixed old-format
          // string running to end.
          if(initial <= 32) {
            int stringlength = unpackInt(data, pos);
            pos += packedIntLen(stringlength);
            int stringend = pos + stringlength;
            final String encoding;
            // A leading zero byte with data after it means the text lives elsewhere as a big
            // string whose 8-byte id is stored here.
            if(data[pos] == 0 && stringend > pos) {
              assert stringend - pos == 8;
              long stringId = getBigStringId(data, pos);
              encoding = unpackBigString(getSession(), stringId);
            } else {
              encoding = Page.decodeString(data, pos, stringend);
            }
            context.log("New format: encoding = " + encoding);
            checkEncoding(encoding);
            // New-format records return here without touching the page.
            return true;
          } else {
            // The old format stores no length, so the string spans from pos to the record end.
            int stringend = end;
            if(data[pos] == 0 && stringend > pos) {
              assert stringend - pos == 8;
              throw new RuntimeException("Input encoding is unexpected \"big string\"");
            } else {
              final String encoding = Page.decodeString(data, pos, stringend);
              context.log("Old format: encoding = " + encoding);
              checkEncoding(encoding);
            }
          }
        }

        // Repair stored encoding.
        if(repair) {
          // The repair inserts the old string's length in front of it. enlarge opens
          // stringlengthlength bytes at pos, and packInt then writes the length there. For a
          // 5-byte old string, stringlength is 5 and the prefix takes packedIntLen(5) bytes.
          int stringlength = end - pos;
          int stringlengthlength = packedIntLen(stringlength);
          // When enlarge returns true, the code treats the record as possibly relocated or
          // forwarded. It rereads page, slot and bounds in writable form and restores pos from its
          // distance to the record start. Otherwise the current page is simply fetched for
          // writing.
          if(enlarge(data, slot, pos, stringlengthlength)) {
            // The distance must be taken before the reread, because start can change.
            int relative = pos - start;
            slotpage = getPage();
            data = slotpage.getDataReadWrite();
            slot = getSlot();
            offset = getOffset(data, slot);
            start = Page.readUnsignedShort(data, offset);
            end = Page.readUnsignedShort(data, offset - 2);
            if(end <= start)
              throw new MinetraException(MinetraException.OBJECT_DEAD, getClass().getName() + "(" + getPageid() + ", " + getSlot() + ")");
            if(data[start] <= -127) {
              long refps;
              if(data[start] == -128)
                refps = getPageAndSlot() + getRelDiff(unpackLong(data, start + 1));
              else
                refps = getForwardedOid();
              slotpage = getPageFromPS(refps);
              data = slotpage.getDataReadWrite();
              slot = getSlotFromPS(refps);
              assert slot < Page.readUnsignedShort(data, 27) : slot;
              offset = getOffset(data, slot);
              start = Page.readUnsignedShort(data, offset);
              end = Page.readUnsignedShort(data, offset - 2);
              assert end > start;
            }
            pos = start + relative;
          } else
            data = slotpage.getDataReadWrite();
          packInt(data, pos, stringlength);
          // The session is checkpointed after each rewritten document, not once at the end of the
          // walk.
          getSession().checkpoint(true);
        }
      }
      // Reached only for the old format, rewritten or not, so repaired documents still count as
      // faulty in the tally.
      return false;
    }

    /**
     * Charset.forName throws IllegalArgumentException, or its subclass
     * UnsupportedCharsetException, for an illegal or unsupported name. Both are caught and
     * rethrown as RuntimeException, which stops the whole walk.
     */
    private static void checkEncoding(String encoding) {
      if(!KNOWN_CHARSETS.contains(encoding)) {
        try {
          Charset.forName(encoding);
        } catch(IllegalArgumentException iae) {
          throw new RuntimeException("Unknown encoding " + encoding, iae);
        }
        // Only names that passed validation are cached.
        KNOWN_CHARSETS.add(encoding);
      }
    }
  }

  @Override
  String getCommandName() {
    return "repair-input-encoding";
  }
}
