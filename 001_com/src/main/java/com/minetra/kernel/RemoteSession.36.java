package com.minetra.kernel;
import com.google.common.collect.Sets;
import com.minetra.error.MinetraException;
import com.minetra.trace.RPCMethod;
import com.minetra.util.SegmentListMap;
import java.io.IOException;
import java.util.Collection;

public final class RemoteSession extends Session implements LineProtocol {
   NodeConnection connection;
   private NodeConnection primaryConnection;
   private String currentNode;

   @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_KEY_EXISTS")
   boolean requestSegListCacheKeyExists(LineProtocol.SegmentListCacheTypeCode type, String key) {
      // Keep the current connection and node so the finally block can put them back after the
      // request is routed to the primary node.
      NodeConnection savedConn = this.connection;
      String savedNode = this.currentNode;

      boolean exists;
      try {
         // segment list cache requests always go to the primary node
         if(!"primary".equals(this.currentNode)) {
            this.currentNode = "primary";
            this.connection = this.primaryConnection;
         }

         this.sendRequest(240);
         this.connection.writeByte(type.value);
         this.connection.writeUTF(key);
         this.status();
         // The reply payload is read only after status() returns.
         exists = this.connection.readBoolean();
      } catch (IOException e) {
         // connectionFailure() runs before the I/O error is rethrown as MinetraException code 2006.
         this.connectionFailure();
         throw new MinetraException(2006, e);
      } finally {
         // Restore only when a switch happened above. If the session was already on the primary
         // node, the fields were never changed. This runs both on success and after the catch has
         // thrown.
         if(!"primary".equals(savedNode)) {
            this.currentNode = savedNode;
            this.connection = savedConn;
         }

      }

      return exists;
   }

   @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_FETCH")
   Collection<String> requestSegListCacheFetch(LineProtocol.SegmentListCacheTypeCode type, String key) {
      NodeConnection savedConn = this.connection;
      String savedNode = this.currentNode;

      Collection result;
      try {
         if(!"primary".equals(this.currentNode)) {
            this.currentNode = "primary";
            this.connection = this.primaryConnection;
         }

         this.sendRequest(241);
         this.connection.writeByte(type.value);
         this.connection.writeUTF(key);
         this.status();
         // The linked set keeps the order the primary sent and drops repeated ids.
         Collection<String> segments = Sets.newLinkedHashSet();

         // This reads exactly the announced count of ids. A count of zero or below leaves the set
         // empty.
         for(int i = this.connection.readInt(); i-- > 0; segments.add(this.connection.readUTF())) {
            ;
         }

         SegmentListMap map = type == LineProtocol.SegmentListCacheTypeCode.SEGMENTS?this.getPrivateSegmentIdsMap():this.getPrivateDescendantSegmentIdsMap();

         // Fetches run only on a local miss, so the key must not be cached yet. The fetched set
         // becomes the local entry so later reads skip the round trip.
         assert !map.containsKey(key);

         map.put(key, segments);
         result = segments;
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      } finally {
         if(!"primary".equals(savedNode)) {
            this.currentNode = savedNode;
            this.connection = savedConn;
         }

      }

      return result;
   }

   @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_UPDATE")
   void requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode op, String key, String ... ids) {
      NodeConnection savedConn = this.connection;
      String savedNode = this.currentNode;

      try {
         if(!"primary".equals(this.currentNode)) {
            this.currentNode = "primary";
            this.connection = this.primaryConnection;
         }

         this.sendRequest(242);
         this.connection.writeByte(op.value);
         this.connection.writeUTF(key);
         // The wire format is the op byte, the key, the id count, then each id. The remove-all ops
         // send a count of 0 and no ids.
         this.connection.writeInt(ids.length);

         for(int i = 0; i < ids.length; ++i) {
            this.connection.writeUTF(ids[i]);
         }

         this.status();
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      } finally {
         if(!"primary".equals(savedNode)) {
            this.currentNode = savedNode;
            this.connection = savedConn;
         }

      }

   }

   @RPCMethod("REQUEST_SEGMENT_LIST_CACHE_FIND_KEY")
   String requestSegListCacheFindKey(String value) {
      NodeConnection savedConn = this.connection;
      String savedNode = this.currentNode;

      String foundKey;
      try {
         if(!"primary".equals(this.currentNode)) {
            this.currentNode = "primary";
            this.connection = this.primaryConnection;
         }

         this.sendRequest(243);
         this.connection.writeUTF(value);
         this.status();
         boolean found = this.connection.readBoolean();
         // The key string follows only when the found flag is true. Otherwise null is returned.
         foundKey = found?this.connection.readUTF():null;
      } catch (IOException e) {
         this.connectionFailure();
         throw new MinetraException(2006, e);
      } finally {
         if(!"primary".equals(savedNode)) {
            this.currentNode = savedNode;
            this.connection = savedConn;
         }

      }

      return foundKey;
   }

   @Override
   public boolean keyExistsInSegmentIdsMap(String key) {
      Collection segments;
      if(this.getPrivateSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateSegmentIdsMap().get(key);
         // A null entry is the marker left by removeAllFromSegmentIds. Any non-null cached list in
         // this map must hold at least one id.
         if(segments == null) {
            return false;
         } else {
            assert !segments.isEmpty();

            return true;
         }
      } else {
         return this.requestSegListCacheKeyExists(LineProtocol.SegmentListCacheTypeCode.SEGMENTS, key);
      }
   }

   @Override
   public boolean keyExistsInDescendantSegmentIdsMap(String key) {
      Collection segments;
      if(this.getPrivateDescendantSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateDescendantSegmentIdsMap().get(key);
         // Unlike the segment map, a cached descendant list may be empty. Only a null entry counts
         // as absent.
         return segments != null;
      } else {
         return this.requestSegListCacheKeyExists(LineProtocol.SegmentListCacheTypeCode.DESCENDANT_SEGMENTS, key);
      }
   }

   @Override
   public Collection<String> getSegmentIds(String key) {
      Collection segments;
      if(this.getPrivateSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateSegmentIdsMap().get(key);

         // Callers must confirm the key exists first, because an emptied key caches null and this
         // assert rejects it.
         assert segments != null && !segments.isEmpty();

         return segments;
      } else {
         return this.requestSegListCacheFetch(LineProtocol.SegmentListCacheTypeCode.SEGMENTS, key);
      }
   }

   @Override
   public Collection<String> getDescendantSegmentIds(String key) {
      Collection segments;
      if(this.getPrivateDescendantSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateDescendantSegmentIdsMap().get(key);

         assert segments != null;

         return segments;
      } else {
         return this.requestSegListCacheFetch(LineProtocol.SegmentListCacheTypeCode.DESCENDANT_SEGMENTS, key);
      }
   }

   @Override
   public void addToSegmentIds(String key, String id) {
      Collection segments;
      // The local copy is patched only when the key is already cached. The primary node is updated
      // either way, so an uncached key picks up the change on its next fetch.
      if(this.getPrivateSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateSegmentIdsMap().get(key);

         assert !segments.isEmpty();

         segments.add(id);
      }

      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_TO_SEGMENTS, key, new String[]{id});
   }

   @Override
   public void addToDescendantSegmentIds(String key, String id) {
      if(this.getPrivateDescendantSegmentIdsMap().containsKey(key)) {
         this.getPrivateDescendantSegmentIdsMap().add(key, id);
      }

      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_TO_DESCENDANT_SEGMENTS, key, new String[]{id});
   }

   @Override
   public void addAllToSegmentIds(String key, Collection<String> ids) {
      // Unlike the single-id add, this writes the local map whether or not the key was cached.
      this.getPrivateSegmentIdsMap().addAll(key, ids);
      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_ALL_TO_SEGMENTS, key, (String[])ids.toArray(new String[0]));
   }

   @Override
   public void addAllToDescendantSegmentIds(String key, Collection<String> ids) {
      // The key must be new to the local descendant map.
      assert !this.getPrivateDescendantSegmentIdsMap().containsKey(key);

      this.getPrivateDescendantSegmentIdsMap().addAll(key, ids);
      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.ADD_ALL_TO_DESCENDANT_SEGMENTS, key, (String[])ids.toArray(new String[0]));
   }

   @Override
   public void removeAllFromSegmentIds(String key) {
      // A null value marks the key as emptied, so later existence checks answer false locally
      // instead of asking the primary node.
      this.getPrivateSegmentIdsMap().put(key, null);
      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_ALL_FROM_SEGMENTS, key, new String[0]);
   }

   @Override
   public void removeAllFromDescendantSegmentIds(String key) {
      this.getPrivateDescendantSegmentIdsMap().put(key, null);
      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_ALL_FROM_DESCENDANT_SEGMENTS, key, new String[0]);
   }

   @Override
   public void removeFromSegmentIds(String key, String id) {
      Collection segments;
      if(this.getPrivateSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateSegmentIdsMap().get(key);

         assert segments != null;

         this.getPrivateSegmentIdsMap().remove(key, id);
      }

      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_FROM_SEGMENTS, key, new String[]{id});
   }

   @Override
   public void removeFromDescendantSegmentIds(String key, String id) {
      Collection segments;
      if(this.getPrivateDescendantSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateDescendantSegmentIdsMap().get(key);

         assert segments != null;

         this.getPrivateDescendantSegmentIdsMap().remove(key, id);
      }

      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REMOVE_FROM_DESCENDANT_SEGMENTS, key, new String[]{id});
   }

   @Override
   public void replaceValuesInDescendantSegmentIds(String key, Collection<String> ids) {
      Collection segments;
      if(this.getPrivateDescendantSegmentIdsMap().containsKey(key)) {
         segments = (Collection)this.getPrivateDescendantSegmentIdsMap().get(key);

         assert segments != null;

         // Drop the old values first so the cached list ends up holding exactly the new ids.
         this.getPrivateDescendantSegmentIdsMap().remove(key);
         this.getPrivateDescendantSegmentIdsMap().addAll(key, ids);
      }

      this.requestSegListCacheUpdate(LineProtocol.SegmentListCacheUpdateCode.REPLACE_IN_DESCENDANT_SEGMENTS, key, (String[])ids.toArray(new String[0]));
   }

   @Override
   public String findKeyInSegmentIdsMap(String value) {
      // This always asks the primary node. The local maps are not searched.
      return this.requestSegListCacheFindKey(value);
   }

}
