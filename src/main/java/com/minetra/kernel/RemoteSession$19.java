/*
 * Wraps a request to create external index structures. Segment, structure type, index
 * configuration and UUID are stored at construction, createExternalIndexStructures passes them to
 * the session in that order, and execute returns the resulting Long as an Object.
 */
package com.minetra.kernel;

import com.minetra.core.index.ExternalIndex;
import com.minetra.index.interfaces.MinetraExternalIndexConfigurationIf;

import java.io.IOException;
import java.util.UUID;

class RemoteSession$19 extends RemoteSession.CheckedCall {
   private final UUID uuid;

   private final MinetraExternalIndexConfigurationIf config;

   final RemoteSession remoteSession;

   private final ExternalIndex.ExternalStructureType type;

   private final SegmentBase segment;

   RemoteSession$19(RemoteSession session, SegmentBase segment, ExternalIndex.ExternalStructureType type, MinetraExternalIndexConfigurationIf config, UUID uuid) {
      session.super();
      this.remoteSession = session;
      this.segment = segment;
      this.type = type;
      this.config = config;
      this.uuid = uuid;
   }

   Long createExternalIndexStructures() throws IOException {
      // Each argument has a distinct type, so a mismatched order with
      // requestCreateExternalIndexStructures would fail to compile rather than silently swap
      // values.
      return this.remoteSession.requestCreateExternalIndexStructures(this.segment, this.type, this.config, this.uuid);
   }

   @Override
   Object execute() throws IOException {
      return this.createExternalIndexStructures();
   }
}
