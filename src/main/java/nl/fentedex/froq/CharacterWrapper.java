/*
 * Holds a piece of text either as a String or as a char array read from a Reader, and compares and
 * hashes it only through stringValue(), so both forms with the same text count as equal keys. It
 * is also a Reader over its own content, turning the string into an array on the first read and
 * keeping a position between reads.
 */
package nl.fentedex.froq;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.Clob;

/**
 * Wraps character data so it can be used as a key in a Hashtable.
 * Equality and hash values are based on the string value.
 */

public class CharacterWrapper extends Reader {

    /**
     * Each constructor fills at most one of data and stringData; read() may later fill data from
     * stringData, and length() then counts data first.
     */
    char[] data = null;
    String stringData = null;
    /**
     * Position of the next character read(); it is not reset by setStringValue and not carried
     * over by clone.
     */
    int readAsReader = 0;

    private CharacterWrapper() {
	super();
    }

    public CharacterWrapper(String value) {
	super();
	data = null;
	stringData = value;
    }

    public CharacterWrapper(Clob clob) throws Exception {
	super();
	data = null;
	if (clob != null) {
	    // JDBC Clob positions start at 1, so this takes the whole value; the length is cast to
	    // int.
	    stringData = clob.getSubString(1L, (int) clob.length());
	}
    }

    public CharacterWrapper(Reader reader) throws Exception {
	super();
	data = null;
	if (reader != null) {
	    CharArrayWriter caw = new CharArrayWriter();
	    char[] buffer = new char[128];
	    int read = 0;
	    // Copies 128 characters at a time until read returns -1 at end of stream, or returns 0.
	    do {
		read = reader.read(buffer);
		if (read > 0) {
		    caw.write(buffer, 0, read);
		}

	    } while (read > 0);

	    data = caw.toCharArray();
	}
    }

    public String stringValue() {
	if (stringData != null) {
	    return stringData;
	}
	if (data == null) {
	    return null;
	}
	return new String(data);
    }

    @Override
    public boolean equals(Object obj) {
	if (!(obj instanceof CharacterWrapper)) {
	    return false;
	}

	CharacterWrapper other = (CharacterWrapper) obj;

	String string = stringValue();
	String otherString = other.stringValue();

	// Two wrappers holding no text are equal, which matches hashCode returning 0 for both.
	if (string == null && otherString == null) {
	    return true;
	}
	return string != null && otherString != null && string.equals(otherString);
    }

    @Override
    public int hashCode() {
	String val = stringValue();

	if (val == null) {
	    return 0;
	}
	return val.hashCode();
    }

    public void setStringValue(String value) {
	data = null;
	stringData = value;
    }

    @Override
    public String toString() {
	return "CharacterWrapper " + stringValue();
    }

    @Override
    public Object clone() {
	try {
	    CharacterWrapper copy = new CharacterWrapper();

	    // The char array is shared, not copied, and the copy starts reading from position 0.
	    copy.data = data;
	    copy.stringData = stringData;

	    return copy;
	} catch (Exception e) {
	    e.printStackTrace(System.out);
	    return null;
	}
    }

    @Override
    public void close() {
    }

    public int length() {
	return data != null ? data.length : stringData != null ? stringData.length() : 0;
    }

    public boolean isNull() {
	return data == null && stringData == null;
    }

    @Override
    public int read(char[] cbuf, int off, int len) {
	if (data == null && stringData != null) {
	    data = stringData.toCharArray();
	}
	int remaining = data.length - readAsReader;
	if (remaining <= 0) {
	    return -1;
	}
	// Example: 5 characters with 3 already read and len 10 copies 2 characters and returns 2; the
	// next call returns -1.
	if (len > remaining) {
	    len = remaining;
	}
	System.arraycopy(data, readAsReader, cbuf, off, len);
	readAsReader += len;

	return len;
    }

    public byte[] getBytes() {
	return stringValue().getBytes();
    }
}
