/* Stand-in for the Ignition platform's ImmutableBytes: a read-only array of bytes, such as a resource's data file. */
package com.garvozo.ignition.common;

import java.nio.charset.StandardCharsets;

public final class ImmutableBytes {

    private final byte[] bytes;

    public ImmutableBytes(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public String getBytesAsString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
