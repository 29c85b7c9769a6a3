/*
 * Loads a resource as bytes and splits it into newline-separated lines. Leading lines that start
 * with '*' are headers, and the remaining lines form records of entryCount lines each. loadLines
 * reads the headers into lines and then calls selectLine, which fills the shared entries array
 * with the lines of one record. selectLine depends on rawBytes, byteLength and entryCount as
 * loadLines sets them, so loadLines must run first.
 */
package app.text;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class TextTable {

	public String[] lines;
	public String[] entries;
	public int entryCount;
	public int currentIndex = -1;

	byte[] rawBytes;
	private int byteLength;

	/**
	 * Reads the stream twice: once to count the bytes, then again into an array of exactly that
	 * size. Returns null if reading fails.
	 */
	public static byte[] readResource(String resourcePath) {
		byte[] buffer = new byte[1024];

		try {
			InputStream reader = buffer.getClass().getResourceAsStream(resourcePath);

			int totalBytes = 0;
			int bytesRead;
			do {
				bytesRead = reader.read(buffer);
				if (bytesRead > 0) {
					totalBytes += bytesRead;
				}
			} while (bytesRead > 0);

			reader.close();

			reader = buffer.getClass().getResourceAsStream(resourcePath);

			byte[] content = new byte[totalBytes];
			new DataInputStream(reader).readFully(content);
			reader.close();

			return content;
		} catch (IOException exception) {
			exception.printStackTrace();
			System.out.println(exception.getMessage());
			return null;
		}
	}

	public String[] loadLines(String resourcePath, int columnCount, int defaultIndex) {
		rawBytes = readResource(resourcePath);
		entryCount = columnCount;
		entries = new String[entryCount];
		byteLength = rawBytes.length;

		// Header lines start with '*'
		int read = 0;
		int line = 0;
		while (read < byteLength) {
			// The first line whose first byte is not '*' ends the header section, and that line is
			// not read here.
			if (rawBytes[read++] != '*') break;

			int lineStart = read;
			int lineLength = 0;
			while (read < byteLength) {
				byte value = rawBytes[read++];
				if (value == '\n') {
					break;
				}
				if (value != '\r') {
					lineLength++;
				}
			}

			try {
				entries[line++] = new String(rawBytes, lineStart, lineLength, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
				System.out.println(ex);
			}
		}

		lines = new String[line];
		for (int i = 0; i < line; i++) {
			lines[i] = entries[i];
		}

		// entries still holds the header strings at this point. selectLine replaces them unless
		// defaultIndex is negative or equals the record already selected.
		selectLine(defaultIndex);
		return entries;
	}

	public void selectLine(int index) {
		if (index < 0 || index == currentIndex) return;
		currentIndex = index;
		// The copy is kept so that the escape rewriting below can be undone at the end.
		byte[] original = new byte[byteLength];
		System.arraycopy(rawBytes, 0, original, 0, byteLength);

		int read = 0;
		for (int i = 0; i < lines.length; i++) {
			while (rawBytes[read++] != '\n');
		}

		int offset = entryCount * index;
		for (int i = 0; i < offset; i++) {
			while (rawBytes[read++] != '\n');
		}

		int stored = 0;
		for (int i = 0; i < entryCount; i++) {
			int start = read;
			int length = 0;
			while (read < byteLength) {
				byte value = rawBytes[read++];
				if (value == '\n') {
					break;
				}
				if (value != '\r') {
					// Turn an escaped "\n" into a real line break in place
					if (value == '\\' && rawBytes[read] == 'n') {
						rawBytes[read - 1] = '\n';
						// Shifting the rest left by one keeps later reads aligned. The bytes as
						// read are put back at the end, so later selectLine calls count the same
						// lines.
						byteLength--;
						for (int j = read; j < byteLength; j++) {
							rawBytes[j] = rawBytes[j + 1];
						}
					}
					length++;
				}
			}

			try {
				entries[stored++] = new String(rawBytes, start, length, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		}
		rawBytes = original;
		byteLength = original.length;
	}
}
