package nl.fentedex.froq;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Holds binary column data (blobs); the stream is read fully at once and closed.
 * A null stream (contents not fetched, or a cleared blob) gives null data.
 */

public class BinaryWrapper {

    public byte[] data = null;

    public BinaryWrapper(InputStream stream) throws Exception {
	if (stream != null) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    byte[] buffer = new byte[8192];
	    int read = stream.read(buffer);
	    while (read > 0) {
		baos.write(buffer, 0, read);
		read = stream.read(buffer);
	    }
	    stream.close();
	    data = baos.toByteArray();
	}
    }

    public boolean isNull() {
	return data == null;
    }

    public byte[] getData() {
	return data;
    }
}
