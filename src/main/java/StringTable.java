import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Loads text resources as UTF-8 and looks up localised strings in /text.csr, caching every string
 * that is found.
 */
final class StringTable {
	public StringBuffer text = new StringBuffer();
	private Hashtable cache = new Hashtable();

	// Decodes UTF-8 bytes (one to three bytes per char) into a String, skipping byte order marks
	private static String decodeUtf8(byte[] bytes) {
		// Sized to the byte count because each char takes at least one byte.
		char[] decoded = new char[bytes.length];
		int outIndex = 0;

		for (int i = 0; i < bytes.length; i++) {
			int firstByte = bytes[i] & 0xFF;
			if (firstByte < 0x80) {
				decoded[outIndex++] = (char) firstByte;
				continue;
			}

			int codePoint;

			// Lead bytes below 0xE0 start two-byte sequences; all others are read as three bytes.
			// A sequence cut short at the end of the array throws ArrayIndexOutOfBoundsException.
			if (firstByte < 0xE0) {
				i++;
				int secondByte = bytes[i] & 0xFF;
				codePoint = ((firstByte & 0x1F) << 6) | (secondByte & 0x3F);
			} else {
				i++;
				int secondByte = bytes[i] & 0xFF;

				i++;
				int thirdByte = bytes[i] & 0xFF;

				// E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
				codePoint = ((firstByte & 0x0F) << 12)
						| ((secondByte & 0x3F) << 6)
						| (thirdByte & 0x3F);
			}

			if (codePoint != 0xFEFF) {
				decoded[outIndex++] = (char) codePoint;
			}
		}

		return new String(decoded, 0, outIndex);
	}

	// Loads text resource bytes and decodes them from UTF-8
	final boolean loadTextResource(String resourcePath) {
		System.out.println("loadTextResource() - in");

		boolean success = false;
		text.setLength(0);

		try {
			// A missing resource makes this throw; the catch returns false with text empty.
			InputStream stream = getClass().getResourceAsStream(resourcePath);
			InputStreamReader reader = new InputStreamReader(stream);

			int ch;
			while ((ch = reader.read()) != -1) {
				text.append((char) ch);
			}
			reader.close();
			success = true;
			System.gc();
		} catch (Throwable t) {
			System.out.println("loadTextResource exception : " + t.toString());
		}

		// Also runs after a failed load, on the empty text.
		String decoded = decodeUtf8(text.toString().getBytes());
		text.setLength(0);
		text.append(decoded);

		System.gc();
		System.out.println("loadTextResource() - out");

		return success;
	}

	/**
	 * Looks up the value of a localisation key in /text.csr.
	 *
	 * The file is structured as:
	 *   int entryCount
	 *   {
	 *     UTF key
	 *     UTF value
	 *   }
	 *
	 * Returns null if the key is not found or if an error occurs.
	 */
	private String lookupString(String key) {
		DataInputStream is = null;

		try {
			is = new DataInputStream(this.getClass().getResourceAsStream("/text.csr"));
			int entryCount = is.readInt();

			// The file is reopened and scanned from the start on every lookup, and the first
			// matching key wins.
			while (entryCount > 0) {
				String k = is.readUTF();
				String v = is.readUTF();

				if (k.equals(key)) {
					return v.trim();
				}

				entryCount--;
			}
		} catch (Throwable t) {
			System.out.println("ERROR executing getString: " + t.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Throwable ignored) {
					// ignore close failure
				}
			}
		}

		System.out.println("WARNING getString(" + key + ") returns null!");
		return null;
	}

	/**
	 * Cached wrapper around lookupString().
	 *
	 * On a miss, it performs a lookup, caches the result if it is not null,
	 * and returns it.
	 */
	final String getString(String key) {
		// Misses are not cached, so an absent key rereads the file on every call.
		if (this.cache.containsKey(key)) {
			return (String) this.cache.get(key);
		}

		String value = lookupString(key);
		if (value != null) {
			this.cache.put(key, value);
		}
		return value;
	}
}
