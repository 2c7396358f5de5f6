package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.core.interfaces.MinetraBasicConsistencyCheckerIf;
import com.minetra.dom.AbstractNode;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;
import com.minetra.index.interfaces.MinetraMultiPathIndexConfigurationIf;
import com.minetra.trace.RPCMethod;
import com.minetra.util.PageWriter;
import com.minetra.xDB_10_3_0.ExternalIndexDescriptor;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RemoteSession extends Session implements LineProtocol {

   NodeConnection connection;

   private abstract static class SubSessionAction {

      abstract void apply(SubSession s);

      // The given nodes without the skipped ones and without the primary node.
      Collection<String> selectNodes(Set<String> bindings, String... defaultBlackList) {
         // The primary node is always excluded, whatever the caller passes as the default
         // blacklist.
         Set<String> blackLists = Sets.newHashSet(defaultBlackList);
         blackLists.add("primary");
         // Sets.difference returns an unmodifiable live view, so later changes to bindings show up
         // in the result.
         return Sets.difference(bindings, blackLists);
      }

      /**
       * Subclasses override this to react to a node that failed; the base version ignores the
       * failure.
       */
      void onError(Exception e, String binding) {
         // by default, do nothing
      }

   }

   /**
    * Gets the external index configuration.
    */
   @Override
   public MinetraExternalIndexConfigurationIf externalIndexGetConfig(final ExternalIndexDescriptor liCtx) {
      // The request is routed by the index segment, but only the descriptor goes over the wire.
      AbstractSegment indexSegmentRef = liCtx.getIndexSegmentRef(this);
      return doRequest(indexSegmentRef, new DatabaseMethodRequest<MinetraExternalIndexConfigurationIf>() {

         @Override
         public MinetraExternalIndexConfigurationIf executeRemote(AbstractSegment segmentRef) throws IOException {
            return requestExternalIndexConfig(liCtx);
         }
      }, true);
   }

   @Override
   public void externalIndexSetFinalMergeNoLogging(final AbstractSegment segmentRef, final ExternalIndexDescriptor liCtx,
         final MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value) {
        doRequest(segmentRef,
                new DatabaseMethodRequest<Void>() {
                    public Void executeRemote(AbstractSegment ref1) throws IOException {
                        // The segment written is the one given to this method, not the reference
                        // passed to executeRemote.
                        requestExternalIndexSetFinalMergeNoLogging(segmentRef, liCtx, value);
                        return null;
                    }
                },
                false);
   }

   @RPCMethod("REQUEST_EXTERNAL_INDEX_SET_FINAL_MERGE_NOLOGGING")
   final void requestExternalIndexSetFinalMergeNoLogging(AbstractSegment segmentRef, ExternalIndexDescriptor liCtx,
         MinetraMultiPathIndexConfigurationIf.MergeLoggingOptions value)
         throws IOException {
      // The server reads the fields in this exact order (descriptor, merge options, segment), so
      // keep the writes in step with it.
      sendRequest(251);
      liCtx.writeTo(this.connection);
      connection.writeObject(value);
      segmentRef.write(connection);
      // Reading status last makes a server-side error surface here before the method returns.
      status();
   }

   @RPCMethod("REQUEST_EXTERNAL_INDEX_ASK_REQUEST")
   void requestExternalIndexAskRequest(final AbstractSegment segmentRef, String request, Object context, ExternalIndexDescriptor liCtx, boolean ensureOpenCall)
         throws IOException {
      // Unlike the other index requests, the request string, context and flag come before the
      // descriptor and segment.
      sendRequest(118);
      connection.writeUTF(request);
      connection.writeObject(context);
      connection.writeBoolean(ensureOpenCall);
      liCtx.writeTo(connection);
      segmentRef.write(this.connection);
      status();
   }

   @RPCMethod("REQUEST_EXTERNAL_INDEX_CONFIG")
   MinetraExternalIndexConfigurationIf requestExternalIndexConfig(ExternalIndexDescriptor liCtx) throws IOException {
      sendRequest(122);
      liCtx.writeTo(connection);
      status();
      // The configuration object is read only after status() succeeds, so an error reply never
      // gets cast.
      MinetraExternalIndexConfigurationIf ret = (MinetraExternalIndexConfigurationIf) connection.readObject();
      return ret;
   }

   @RPCMethod("REQUEST_EXTERNAL_INDEX_REMOVE_SUBPATH")
   final void requestExternalIndexRemoveSubpath(AbstractSegment segmentRef, String subPath, ExternalIndexDescriptor liCtx, boolean ensureOpenCall)
         throws IOException {
      sendRequest(157);
      connection.writeUTF(subPath);
      connection.writeBoolean(ensureOpenCall);
      liCtx.writeTo(connection);
      segmentRef.write(connection);
      status();

   }

   @Override
   public boolean externalIndexIsCorrupt(final AbstractSegment segmentRef, final ExternalIndexDescriptor liCtx) {
      Boolean isCorrupt = doRequest(segmentRef, new DatabaseMethodRequest<Boolean>() {

         public Boolean executeRemote(AbstractSegment ref1) throws IOException {
            return requestExternalIndexIsCorrupt(segmentRef, liCtx);
         }
      }, true);

      return isCorrupt.booleanValue();
   }

   @RPCMethod("REQUEST_EXTERNAL_INDEX_IS_CORRUPT")
   final boolean requestExternalIndexIsCorrupt(AbstractSegment segmentRef, ExternalIndexDescriptor liCtx) throws IOException {
      sendRequest(119);
      liCtx.writeTo(connection);
      segmentRef.write(connection);
      status();
      // The flag is read only after status(), so it is always the server's answer, never part of
      // an error reply.
      boolean ret = connection.readBoolean();
      return ret;

   }

   @Override
   public boolean externalIndexCheckConsistency(final AbstractSegment segmentRef, final Set<Integer> roots, final PageWriter msgWriter, final int quota,
         final boolean dummyResult, final ExternalIndexDescriptor liCtx) {
      Boolean isConsistent = doRequest(segmentRef, new DatabaseMethodRequest<Boolean>() {

         public Boolean executeRemote(AbstractSegment ref1) throws IOException {
            return requestExternalIndexCheckConsistency(segmentRef, roots, msgWriter, quota, dummyResult, liCtx);
         }
      }, true);

      return isConsistent.booleanValue();
   }

   @Override
   public void doStatisticsIndexAction(final Object detailedStatistics, final long maxNumberOfValuesInStatistics,
         final Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> paramMap, final PageWriter pageWriter,
         final ExternalIndexDescriptor ctx) {
      // Statistics and repair are routed by the configuration segment, not the index segment.
      doRequest(ctx.getConfigSegmentRef(this), new DatabaseMethodRequest<Void>() {

         @Override
         public Void executeRemote(AbstractSegment ref1) throws IOException {
            requestStatisticsIndexAction(detailedStatistics, maxNumberOfValuesInStatistics, paramMap, pageWriter, ctx);
            return null;
         }

      }, false);
   }

   @Override
   public void doLibraryIndexAction(AbstractNode libraryNode, boolean verbose,
         List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptionsWithParams, PageWriter pageWriter) {
      // The node goes over the wire as its page-and-slot value, not as the node itself.
      long libPs = libraryNode.getPageAndSlot();
      requestLibraryIndexStatistics(libPs, verbose, statisticsOptionsWithParams, pageWriter);
   }

   @RPCMethod("REQUEST_LIBRARY_INDEX_STATISTICS")
   private void requestLibraryIndexStatistics(long libPs, boolean verbose,
         List<MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions> statisticsOptionsWithParams,
         PageWriter pageWriter) {
      // This call skips doRequest, so it handles its own I/O failure.
      try {
         sendRequest(248);
         connection.writeLong(libPs);
         connection.writeBoolean(verbose);
         // The count tells the server how many option objects follow; an empty list sends 0 and no
         // objects.
         connection.writeInt(statisticsOptionsWithParams.size());
         for (MinetraBasicConsistencyCheckerIf.DatabaseStatisticsOptions option : statisticsOptionsWithParams) {
            connection.writeObject(option);
         }
         status();
         String statsLine = connection.readUTF();
         // The server answers with a single line, which goes straight to the caller's page writer.
         pageWriter.println(statsLine);
      } catch (IOException e) {
         // The connection is marked failed before the exception is raised, so later calls do not
         // reuse it.
         connectionFailure();
         throw new MinetraException(2006, e);
      }
   }

   @Override
   public void doRepairIndexAction(final Object ctx, final long maxBadPages,
         final Map<MinetraBasicConsistencyCheckerIf.DatabaseConsistencyCheckerParams, String> paramMap,
         final PageWriter pageWriter, final ExternalIndexDescriptor liCtx) {
      doRequest(liCtx.getConfigSegmentRef(this), new DatabaseMethodRequest<Void>() {

         @Override
         public Void executeRemote(AbstractSegment ref1) throws IOException {
            requestRepairIndexAction(ctx, maxBadPages, paramMap, pageWriter, liCtx);
            return null;
         }

      }, false);
   }

}
