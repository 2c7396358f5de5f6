/*
 * Holds package-private enums that give each message kind of a line protocol its own fixed byte
 * code, stored in the public final value field of each constant.
 */
package com.minetra.kernel;

/**
 * This interface contains constants for the Line protocol.
 */
interface LineProtocol {
    /**
     * the SegmentListCacheUpdate protocol codes.
     */
    enum SegmentListCacheUpdateCode {
        /**
         * Codes 1 to 8 pair up, with the odd code acting on segments and the next even code on
         * descendant segments; 9 exists only for descendant segments.
         */
        ADD_TO_SEGMENTS((byte) 1),
        ADD_TO_DESCENDANT_SEGMENTS((byte) 2),
        ADD_ALL_TO_SEGMENTS((byte) 3),
        ADD_ALL_TO_DESCENDANT_SEGMENTS((byte) 4),

        REMOVE_ALL_FROM_SEGMENTS((byte) 5),
        REMOVE_ALL_FROM_DESCENDANT_SEGMENTS((byte) 6),
        REMOVE_FROM_SEGMENTS((byte) 7),
        REMOVE_FROM_DESCENDANT_SEGMENTS((byte) 8),

        REPLACE_IN_DESCENDANT_SEGMENTS((byte) 9);

        /**
         * Codes come from the constructor argument rather than the ordinal, so reordering
         * constants leaves the byte values unchanged.
         */
        public final byte value;

        SegmentListCacheUpdateCode(byte b) {
            value = b;
        }
    }

    /**
     * The SegmentListCacheType protocol codes.
     */
    enum SegmentListCacheTypeCode {
        /**
         * These type codes reuse 1 and 2, the same numbers as the two add codes above.
         */
        SEGMENTS((byte) 1),
        DESCENDANT_SEGMENTS((byte) 2);

        public final byte value;

        SegmentListCacheTypeCode(byte b) {
            value = b;
        }
    }

    /**
     * the externalIndexSecondaryCode
     */
    enum ExternalIndexSecondaryCode {
        /**
         * Numbering skips 4 and 6 to 9; because each value is explicit, these gaps never shift
         * later codes.
         */
        NUMBER_OF_KEYS((byte) 1),
        NUMBER_OF_VALUES((byte) 2),
        STORAGE_SIZE((byte) 3),
        REMOVE_ALL_KEYS((byte) 5),
        INDEX_DEFINITION_HASH((byte) 10),
        DELETE_ALL_INDEX_ON_SEGMENT((byte) 11);

        public final byte value;

        ExternalIndexSecondaryCode(byte b) {
            value = b;
        }
    }


}
