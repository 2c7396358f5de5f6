package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.core.PageSlots;
import com.minetra.core.index.MinetraIndexInConstruction;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.BaseIterator;
import com.minetra.util.Pair;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements com.minetra.kernel.LineProtocol {

  /**
   * Iterates the first num entries of names and wraps each in a NamedBinding bound to this
   * session; entries at or past num are never read.
   */
  private class NameIterator extends BaseIterator {

    private final Database2 database;
    private final int num;
    private final String[] names;
    private int index;

    public NameIterator(final Database2 database, final int num,
        final String[] names) {
      this.database = database;
      this.num = num;
      this.names = names;
    }

    @Override
    public boolean hasNext() {
      // Bounded by num rather than names.length, so num must not exceed the array length.
      if (this.index < this.num) {
        return true;
      }
      return false;
    }

    public Binding nextSession() {
      // index only grows by one per call, so reaching num means the names are used up.
      if (this.index == this.num) {
        throw new NoSuchElementException();
      }
      final String name = this.names[this.index++];
      // Each call builds a new binding, so two passes over the same names give distinct objects.
      return new NamedBinding(RemoteSession.this, this.database, name, false);
    }

    @Override
    public Object next() {
      return nextSession();
    }
  }

  private abstract static class SubSessionAction {

    /** Returns the nodes that are neither skipped nor the primary node. */
    Collection<String> selectNodes(final Set<String> allNodes,
        final String... skippedNode) {
      // An empty skippedNode list still leaves "primary" excluded.
      final Set<String> skipped = Sets.newHashSet(skippedNode);
      skipped.add("primary");

      // Guava's Sets.difference returns an unmodifiable view, not a copy; later changes to
      // allNodes show through in the returned collection.
      final Collection<String> nodes = Sets.difference(allNodes, skipped);
      return nodes;
    }

    abstract void apply(SubSession subsession);

    void onFailure(final Exception e, final String node) {
    }

  }

  /**
   * Requests marked as not read-only; subclasses supply writeRequest with the arguments.
   */
  abstract static class CodedProtocol<T> extends Protocol<T> {

    protected CodedProtocol(final int request) {
      super(request);
    }

    @Override
    final boolean isReadOnly2() {
      return false;
    }

  }

  /**
   * Read-only requests that carry no arguments, so writeRequest sends nothing beyond the request
   * code.
   */
  private static class ReadProtocol<T> extends Protocol<T> {

    ReadProtocol(final int request) {
      super(request);
    }

    @Override
    final boolean isReadOnly2() {
      return true;
    }

    @Override
    final void writeRequest(final ConnectionStream io) throws IOException {
    }

  }

  /**
   * Wraps a remote step so callers see MinetraException 2006 instead of a checked IOException.
   */
  abstract class CheckedCall<T> {

    T call() {
      try {
        return execute();
      } catch (final IOException ex) {
        throw new MinetraException(2006, ex);
      }
    }

    abstract T execute() throws IOException;

  }

  @Override
  public IndexInConstruction getIndexInConstruction(
      final long iicPageSlot) {
      return new RemoteIndexInConstruction(this, iicPageSlot);
  }

  @Override
  public void indexInConstructionUpdateToBackLog(final long iicPageSlot,
          final long lcPageSlot,
          final MinetraIndexInConstruction.InConstructionChange change,
          final byte nodeType) {
      // The request is routed by the page id taken from the slot, not by the slot itself.
      final long iicPageid = PageSlots.getPageidFromPS(iicPageSlot);
      doRequest(iicPageid, new CheckedCall<Object>() {

          @Override
          Object execute() throws IOException {
              requestIndexInConstructionUpdateToBackLog(iicPageSlot,
                      lcPageSlot, change, nodeType);
              return null;
          }
      }, false);
  }

  @RPCMethod("REQUEST_INDEX_IN_CONSTRUCTION_UPDATE_TO_BACKLOG")
  void requestIndexInConstructionUpdateToBackLog(final long iicPageSlot,
          final long lcPageSlot,
          final MinetraIndexInConstruction.InConstructionChange change,
          final byte nodeType) throws IOException {
      perform(new CodedProtocol<Void>(224) {

          @Override
          void writeRequest(final ConnectionStream io) throws IOException {
              // The write order defines the message layout: two longs, then the change as a byte,
              // then nodeType; reordering changes what the receiving side decodes.
              io.writeLong(iicPageSlot);
              io.writeLong(lcPageSlot);
              io.writeByte(change.byteValue());
              io.writeByte(nodeType);
          }
      });
  }

  @Override
  public long indexInConstructionGetBackLogCount(final long iicPageSlot,
          final boolean oldestOnly) {
      final long iicPageid = PageSlots.getPageidFromPS(iicPageSlot);
      return doRequest(iicPageid, new CheckedCall<Long>() {
        @Override
        Long execute() throws IOException {
            return requestIndexInConstructionGetBackLogCount(iicPageSlot,
                    oldestOnly);
        }
      }, false).longValue();
  }

  @RPCMethod("REQUEST_INDEX_IN_CONSTRUCTION_GET_BACKLOG_COUNT")
  final long requestIndexInConstructionGetBackLogCount(final long iicPageSlot,
          final boolean oldestOnly) throws IOException {
      return perform(new CodedProtocol<Long>(225) {

          @Override
          void writeRequest(final ConnectionStream io) throws IOException {
                io.writeLong(iicPageSlot);
                io.writeBoolean(oldestOnly);
            }

          Long readCount(final ConnectionStream io) throws IOException {
              // The reply is exactly one long; readResponse consumes nothing else from the stream.
              final long count = io.readLong();
              return count;
          }

          @Override
          Object readResponse(final ConnectionStream stream) throws IOException {
              return readCount(stream);
          }

      });
  }

  @Override
  public long indexInConstructionGetNodesToIndexCount(final long iicPageSlot) {
      final long iicPageid = PageSlots.getPageidFromPS(iicPageSlot);
      return doRequest(iicPageid, new CheckedCall<Long>() {
        @Override
        Long execute() throws IOException {
            return requestIndexInConstructionGetNodesToIndexCount(iicPageSlot);
        }
      }, false).longValue();
  }

  @RPCMethod("REQUEST_INDEX_IN_CONSTRUCTION_GET_NODES_TO_INDEX_COUNT")
  final long requestIndexInConstructionGetNodesToIndexCount(final long iicPageSlot) throws IOException {
      return perform(new CodedProtocol<Long>(229) {

          @Override
          void writeRequest(final ConnectionStream io) throws IOException {
                // Only the slot is sent; the reply carries one long count.
                io.writeLong(iicPageSlot);
        }

        Long readCount(final ConnectionStream io) throws IOException {
            final long count = io.readLong();
            return count;
        }

        @Override
        Object readResponse(final ConnectionStream stream) throws IOException {
            return readCount(stream);
        }

      });
  }

  @Override
  public List<Pair<Long, Byte>> indexInConstructionGetNextBatch(final long iicPageSlot, final int batchSize) {
      final long iicPageid = PageSlots.getPageidFromPS(iicPageSlot);
      return doRequest(iicPageid, new CheckedCall<List<Pair<Long, Byte>>>() {
        @Override
        List<Pair<Long, Byte>> execute() throws IOException {
            return requestIndexInConstructionGetNextBatch(iicPageSlot, batchSize);
        }
      }, false);
  }

  /**
   * Subclasses implement invokeVoid; call goes straight to it, and execute is never reached
   * through call.
   */
  abstract class VoidCall extends CheckedCall<Object> {

    @Override
    Object call() {
      try {
        invokeVoid();
        return null;
      } catch (final IOException e) {
        throw new MinetraException(2006, e);
      }
    }

    @Override
    final Object execute() throws IOException {
      return null;
    }

    abstract void invokeVoid() throws IOException;

  }

  @RPCMethod("REQUEST_GET_TICKET_PARAPHRASE")
  private String requestGetTicketParaphrase() throws IOException {
    return perform(new ReadProtocol<String>(219) {

      String readString(final ConnectionStream io) throws IOException {
        // The reply is one string in the stream's UTF format.
        return io.readUTF();
      }

      @Override
      Object readResponse(final ConnectionStream stream) throws IOException {
        return readString(stream);
      }
    });
  }

  @RPCMethod("REQUEST_GET_ENCRYPTED_SUPERUSER_PASSWORD")
  private String requestGetEncryptedSuperUserPassword() throws IOException {
    return perform(new ReadProtocol<String>(218) {

      String readString(final ConnectionStream io) throws IOException {
        return io.readUTF();
      }

      @Override
      Object readResponse(final ConnectionStream stream) throws IOException {
        return readString(stream);
      }
    });
  }

  @RPCMethod("REQUEST_GET_NAMEBASE_CACHE_GENERATION")
  private int requestGetNamebaseCacheGeneration() throws IOException {
    return perform(new ReadProtocol<Integer>(217) {

      Integer readIntResult(final ConnectionStream io) throws IOException {
        // The reply is a single int read from the stream.
        return io.readInt();
      }

      @Override
      Object readResponse(final ConnectionStream stream) throws IOException {
        return readIntResult(stream);
      }
    });
  }

}
