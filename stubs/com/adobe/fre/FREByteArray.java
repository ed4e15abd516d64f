// Stand-in for the Adobe AIR runtime's Java API (no registry serves it): an ActionScript ByteArray.
// Its "length" property sizes the buffer; the bytes are reachable between acquire and release.
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREByteArray extends FREObject {
    private byte[] bytes = new byte[0];
    private ByteBuffer buffer;

    protected FREByteArray() {
        super(null);
    }

    public static FREByteArray newByteArray() {
        return new FREByteArray();
    }

    @Override
    public void setProperty(String name, FREObject property) {
        super.setProperty(name, property);
        if (name.equals("length")) {
            byte[] sized = new byte[property.getAsInt()];
            System.arraycopy(bytes, 0, sized, 0, Math.min(bytes.length, sized.length));
            bytes = sized;
        }
    }

    public void acquire() {
        buffer = ByteBuffer.wrap(bytes);
    }

    public ByteBuffer getBytes() {
        if (buffer == null) {
            throw new IllegalStateException("not acquired");
        }
        return buffer;
    }

    public void release() {
        buffer = null;
    }
}
