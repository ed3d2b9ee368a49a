/*
 * Holds one archive member: its name, bytes, and offset and size fields.
 */
package net.jalrerex.chromosphere;

public class CarEntry {
	public String name;
	public byte[] contents;
	public int offset;
	public long size;

	public CarEntry(String name) {
		this.name = name;
	}
}
