package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.trace.RPCTracer;
import com.minetra.util.AbstractIterableIterator;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {
   NodeConnection connection;

   /**
    * Yields a segment reference for each of the first num entries of names only, so names may be
    * longer than num.
    */
   private class NodeNameIterator extends AbstractIterableIterator<RemoteSegmentBase> {
      private final DatabaseImpl database;
      private final int num;
      private final String[] names;
      private int index;

      public NodeNameIterator(DatabaseImpl database, int num, String[] names) {
         this.database = database;
         this.num = num;
         this.names = names;
      }

      @Override
      public boolean hasNext() {
         if (this.index < this.num) {
            return true;
         } else {
            return false;
         }
      }

      @Override
      public RemoteSegmentBase next() {
         // Only index == num is rejected, because index starts at 0 and rises by one per call, so
         // it never passes num.
         if (this.index == this.num) {
            throw new NoSuchElementException();
         } else {
            String name = this.names[this.index++];
            return new DatabaseSegmentRef(RemoteSession.this, this.database, name, false);
         }
      }
   }

   private final class SubSession {
      private final NodeConnection connection;
      private final String nodeName;
      private String userName;
      private long transactionId;
      private boolean authenticated;

      /**
       * A new sub-session starts with transaction id 0 and unauthenticated.
       */
      SubSession(NodeConnection nc, String nodeName, String userName) {
         this.connection = nc;
         this.nodeName = nodeName;
         this.userName = userName;
         this.transactionId = 0L;
         this.authenticated = false;
      }

      NodeConnection getConnection() {
         return this.connection;
      }

      String getNodeName() {
         return this.nodeName;
      }

      void setUserName(String userName) {
         this.userName = userName;
      }

      String getUserName() {
         return this.userName;
      }

      long getTransactionId() {
         return this.transactionId;
      }

      void setTransactionId(long transactionId) {
         this.transactionId = transactionId;
      }

      boolean isAuthenticated() {
         return this.authenticated;
      }

      void setAuthenticated(boolean authenticated) {
         this.authenticated = authenticated;
      }

      void terminate() {
         // With no connection there is nothing to close, so terminate is a no-op.
         if (this.connection != null) {
            RemoteSession.this.closeConnection(this.connection, this.nodeName);
         }

      }
   }

   private abstract static class SubSessionAction {
      abstract void apply(SubSession subSession);

      // The primary node is always excluded, together with the given nodes.
      Collection<String> selectNodes(Set<String> nodes, String... exclude) {
         Set<String> actualExclude = Sets.newHashSet(exclude);
         actualExclude.add("primary");
         // Sets.difference returns a view of nodes, not a copy.
         nodes = Sets.difference(nodes, actualExclude);
         return nodes;
      }

      /**
       * Does nothing unless overridden, so a failing node is ignored by default.
       */
      void onError(Exception e, String nodeName) {
      }
   }

   void deleteSegment(final SegmentRef segment, final boolean toZeroSize, final boolean toZeroSid) {
      String bindingNode = segment.getBindingNode();
      // The primary deletes first when it is the binding node, and last otherwise. The binding
      // node passed to SkipNodeAction is left out of the sub-session pass.
      if ("primary".equals(bindingNode)) {
         this.deleteSegmentInternal(segment, toZeroSize, toZeroSid);
      }

      this.applyForEverySubSession(new SkipNodeAction(bindingNode) {
         @Override
         public void apply(SubSession subsession) {
            RemoteSession.this.deleteSegmentInternal(segment, toZeroSize, toZeroSid);
         }
      });
      if (!"primary".equals(bindingNode)) {
         this.deleteSegmentInternal(segment, toZeroSize, toZeroSid);
      }

      // The server forgets the segment only after every node has been asked to delete it.
      this.getServer().removeSegment(segment);
   }

   @RPCMethod("REQUEST_DELETE_SEGMENT")
   private void deleteSegmentInternal(SegmentRef segment, boolean toZeroSize, boolean toZeroSid) {
      try {
         // The request code, segment, and both flags must be written in this order, and status()
         // must be read before the call returns.
         this.sendRequest(34);
         segment.write(this.connection);
         this.connection.writeBoolean(toZeroSize);
         this.connection.writeBoolean(toZeroSid);
         this.status();
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   @RPCMethod("REQUEST_SEGMENT_ID")
   String getSegmentId(SegmentRef segment) {
      try {
         this.sendRequest(35);
         segment.write(this.connection);
         this.status();
         return this.connection.readUTF();
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   @RPCMethod("REQUEST_SEGMENT_IS_TEMPORARY")
   boolean isTemporarySegment(SegmentRef segment) {
      try {
         this.sendRequest(73);
         segment.write(this.connection);
         this.status();
         return this.connection.readBoolean();
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   long getCurrentFileSize(final long nid) {
      return this.doRequest(nid, new RemoteRequest<Long>() {
         @Override
         Long execute() throws IOException {
            return RemoteSession.this.requestGetCurrentFileSize(nid);
         }
      }, true).longValue();
   }

   @RPCMethod("REQUEST_GET_CURRENT_FILESIZE")
   final long requestGetCurrentFileSize(long nid) throws IOException {
      this.sendRequest(36);
      this.connection.writeLong(nid);
      this.status();
      long curSize = this.connection.readLong();
      return curSize;
   }

   @RPCMethod("REQUEST_GET_KEEP_LOGFILES")
   boolean getKeepLogFiles() {
      try {
         this.sendRequest(37);
         this.status();
         return this.connection.readBoolean();
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   @RPCMethod("REQUEST_SET_KEEP_LOGFILES")
   void requestSetKeepLogFiles(boolean keepLogFiles) {
      try {
         this.sendRequest(38);
         this.connection.writeBoolean(keepLogFiles);
         this.status();
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   void setKeepLogFiles(boolean keepLogFiles) {
      // The primary is set first. The default selectNodes excludes the primary, so it is not set
      // twice.
      this.requestSetKeepLogFiles(keepLogFiles);
      this.applyForEverySubSession(new SubSessionAction() {
         @Override
         public void apply(SubSession subsession) {
            RemoteSession.this.requestSetKeepLogFiles(keepLogFiles);
         }
      });
   }

   // Copies until end of stream, filling the buffer as far as possible before each write.
   private static void copyBackupStream(ReadableByteChannel in, WritableByteChannel out) throws IOException {
      int size = 8192;
      ByteBuffer buf = ByteBuffer.allocateDirect(size);

      int bytes;
      do {
         buf.clear();

         // A read of 0 bytes keeps looping. Only -1 ends the fill, and that batch is still written
         // before the outer loop stops.
         do {
            bytes = in.read(buf);
            if (bytes > 0 && RPCTracer.isTracingEnable()) {
               RPCTracer.incBytesReceived(bytes);
            }
         } while(buf.hasRemaining() && bytes >= 0);

         buf.flip();

         // write may take only part of the buffer, so repeat until it is drained.
         while(buf.hasRemaining()) {
            out.write(buf);
         }
      } while(bytes >= 0);

   }

   @Override
   public void backupLibrary(final Collection<MinetraLibraryIf> libs, final WritableByteChannel out) {
      // Runs before any request is sent. The assert below is checked only when assertions are
      // enabled.
      this.checkAdministrator();
      assert !libs.isEmpty();

      try {
         // The backup request is sent before the data socket is fetched from the server.
         final int fd = this.requestBackup1();
         final Socket dataSocket = this.getServer().getSocket();
         this.requestBackupLibrary(libs, out, fd, dataSocket);
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      }
   }
}
