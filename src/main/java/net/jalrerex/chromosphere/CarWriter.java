package net.jalrerex.chromosphere;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

public class CarWriter {
	public static void write(OutputStream fileStream, List<CarEntry> entries) throws IOException {
		Charset UTF8 = Charset.forName("UTF-8");
		DataOutputStream file = new DataOutputStream(fileStream);
		file.writeInt(reverse(0x1636172));
		file.writeInt(reverse(1)); // version
		int hl = calcHeaderLength(entries);
		file.writeInt(reverse(hl));
		file.writeInt(reverse(entries.size()));
		// First go through and write out the per-entry header.
		int offset = 12 + hl;
		CarEntry entry = null;
		for (int i = 0; i < entries.size(); i++) {
			entry = entries.get(i);
			file.writeInt(reverse(1)); // type
			file.writeInt(reverse(offset));
			byte[] nameBytes = entry.name.getBytes(UTF8);
			file.writeInt(reverse(nameBytes.length));
			file.write(nameBytes);
			// Always writes 1 to 4 zero bytes, matching the reader's skip: a 5-byte name gets 3,
			// an 8-byte name gets 4.
			int nameRemainder = nameBytes.length & 3;
			for (int j = nameRemainder; j < 4; j++) {
				file.write(0);
			}
			// Each data record takes 12 header bytes plus contents padded up to 4: 10 bytes of
			// contents advance offset by 24.
			offset += 12 + entry.contents.length + ((entry.contents.length & 3) == 0 ? 0 : 4 - (entry.contents.length & 3));
		}
		for (int i = 0; i < entries.size(); i++) {
			entry = entries.get(i);
			file.writeInt(reverse(2)); // type
			int numPadBytes = (entry.contents.length & 3) == 0 ? 0 : 4 - (entry.contents.length & 3);
			// Record length covers the size word, contents and padding: 10 bytes of contents give
			// 4 + 10 + 2 = 16.
			file.writeInt(reverse(numPadBytes + 4 + entry.contents.length));
			file.writeInt(reverse(entry.contents.length));
			file.write(entry.contents);
			for (int j = 0; j < numPadBytes; j++) {
				file.write(0);
			}
		}
		file.writeInt(0xffffffff);
		file.writeInt(0);
	}

	private static int reverse(int n) {
		return Integer.reverseBytes(n);

	}

	private static int calcHeaderLength(List<CarEntry> entries) {
		int accum = 4;
		for (CarEntry e: entries) {
			int fl = e.name.getBytes(Charset.forName("UTF-8")).length;
			// Same rounding as the entry padding: a 5-byte name takes 8 bytes, so its entry takes
			// 20 in all.
			int entryLength = (fl >> 2);
			entryLength++;
			entryLength <<= 2;
			entryLength += 12;
			accum += entryLength;
		}		
		return accum;
	}

}
