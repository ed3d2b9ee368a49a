/*
 * Reads a packed archive of named byte blobs whose header words are little-endian. The constructor
 * walks the header table once to index every entry by name, reading each entry's size from its
 * data record. getBytes then reads contents on demand, so the file stays open until close() and
 * reads must come before it.
 */
package net.jalrerex.chromosphere;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.LinkedHashMap;

public class CarFile {
	private File fileLoc;
	private RandomAccessFile file;
	private int count;

	/**
	 * A repeated name replaces the earlier entry but keeps its first position in iteration order.
	 */
	private final LinkedHashMap<String, CarEntry> entries = new LinkedHashMap<>();

	public CarFile(File fileLoc) throws IOException {
		this.fileLoc = fileLoc;
		this.file = new RandomAccessFile(this.fileLoc, "r");
		// Skips the three leading words; the entry count is the fourth.
		file.seek(12);
		this.count = Integer.reverseBytes(file.readInt());
		for (int i = 0; i < count; i++) {
			int recordType = file.readInt();
			int offset = Integer.reverseBytes(file.readInt());
			int filenameLen = Integer.reverseBytes(file.readInt());
			byte[] bytesName = new byte[filenameLen];
			file.read(bytesName);
			String name = new String(bytesName, "UTF-8");
			// The next header entry starts past the name, padded to a 4-byte boundary.
			int align = 4;
			long nextPtr = file.getFilePointer();
			// Rounds up past the name: a pointer at 37 becomes 40, and one already at 40 becomes
			// 44.
			nextPtr = nextPtr / align;
			nextPtr++;
			nextPtr *= align;
			CarEntry entry = new CarEntry(name);
			entry.offset = offset;
			// The size word is the third in the data record; the seek on the last line of the loop
			// then returns to the header table.
			this.file.seek(offset + 8);
			entry.size = Integer.reverseBytes(file.readInt());
			entries.put(name, entry);
			this.file.seek(nextPtr);
		}
	}

	public Collection<CarEntry> entries() {
		return entries.values();
	}

	public byte[] getBytes(CarEntry entry) throws IOException {
		// Content follows the record's 12 bytes of type, length and size words.
		this.file.seek(entry.offset + 12L);
		byte[] b = new byte[(int) entry.size];
		file.read(b);
		return b;
	}

	public void close() throws IOException {
		file.close();
	}
}
