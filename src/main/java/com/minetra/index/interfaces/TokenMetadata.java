/*
 * Carries a token's weight, which encode turns into a five-byte payload and decode reads back.
 */
package com.minetra.index.interfaces;

/**
 * Metadata that a token carries in its payload: for now the weight the token adds to the score.
 * encode gives the payload bytes, decode reads them back.
 */
public final class TokenMetadata {

    /**
     * First byte of an encoded token metadata; a payload starting with another byte is not one.
     */
    private static final byte MARKER = 0x57;

    /**
     * encode always writes exactly this many bytes; decode needs at least this many and ignores
     * any bytes beyond them.
     */
    private static final int LENGTH = 5;

    private float weight = 1.0f;

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /**
     * The marker byte followed by the weight's float bits, big-endian.
     */
    public byte[] encode() {
        final int bits = Float.floatToIntBits(weight);
        // Example: weight 1.0f has the bits 0x3F800000, so the payload is the marker followed by
        // 0x3F, 0x80, 0x00, 0x00.
        return new byte[] { MARKER, (byte) (bits >>> 24), (byte) (bits >>> 16), (byte) (bits >>> 8), (byte) bits };
    }

    /**
     * Returns null when the data is not an encoded token metadata.
     */
    public static TokenMetadata decode(byte[] data) {
        if (data == null || data.length < LENGTH || data[0] != MARKER) {
            return null;
        }
        // The 0xff masks stop sign extension: byte 0x80 reads as -128 and would otherwise set
        // every higher bit of the result.
        final int bits = (data[1] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 8 | (data[4] & 0xff);
        final TokenMetadata metadata = new TokenMetadata();
        metadata.setWeight(Float.intBitsToFloat(bits));
        return metadata;
    }
}
