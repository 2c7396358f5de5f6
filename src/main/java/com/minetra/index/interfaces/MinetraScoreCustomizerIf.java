package com.minetra.index.interfaces;

import java.io.Serializable;

/**
 * This is the entry point for score customization for payload-aware scoring.
 */
public interface MinetraScoreCustomizerIf extends Serializable {

    /**
     * Transforms the necessary information, such as document type and path, into a byte array,
     * which is then stored in the index.
     *
     * @param documentType String
     * @param path          Path
     * @return byte[]
     */
    byte[] getScoreBytes(String documentType, String path);

    /**
     * Payload scorer. Enables custom scoring for nodes.
     *
     * @param docId         The document ID.
     * @param field         Field name
     * @param start         Start position
     * @param end           End position
     * @param payload       Array which contains the payload bytes
     * @param payloadOffset At which offset, in the payload array, is the payload
     * @param payloadLength The length in bytes of the payload
     * @return custom doc score.
     */
    float scorePayload(int docId, String field, int start, int end, byte[] payload, int payloadOffset, int payloadLength);
}
