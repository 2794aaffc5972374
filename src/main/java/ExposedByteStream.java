import java.io.ByteArrayOutputStream;

/**
 * Subclass of ByteArrayOutputStream that exposes the internal buffer
 * for direct access without the intermediate copy in toByteArray().
 */
public final class ExposedByteStream extends ByteArrayOutputStream {

    public ExposedByteStream(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return buf;
    }

    public final int getCount() {
        return count;
    }
}
