/*
 * Command-line entry point that either extracts every archive entry into a directory or packs the
 * listed files into a new archive through CarWriter.
 */
package net.jalrerex.chromosphere;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommandMain {
	public static void main(String[] args) throws Exception {
		// "d" expects an archive path and an output directory; "b" expects an output path followed
		// by the input files.
		if (args[0].equals("d")) {
			decomp(args[1], args[2]);
		} else if (args[0].equals("b")) {
			build(args);
		} else {
			System.err.println("use: ./run.sh d infile.car outdir");
			System.err.println("or:  ./run.sh b outfile.car infile1 infile2...");
		}
	}

	public static void decomp(String file, String dir) throws IOException {
		CarFile car = new CarFile(new File(file));
		for (CarEntry entry : car.entries()) {
			byte[] asset = car.getBytes(entry);
			File outFile = new File(dir, entry.name);
			// Runs before the output stream is created, so a rejected name writes nothing; entries
			// already extracted stay on disk.
			checkInside(new File(dir), outFile, entry.name);
			FileOutputStream fos = new FileOutputStream(outFile);
			fos.write(asset);
			fos.close();
			System.out.print(dir + "/" + entry.name + " ");
		}
		car.close();
		System.out.println();
	}

	private static void checkInside(File base, File target, String name) throws IOException {
		File baseCanon = base.getCanonicalFile();
		File targetCanon = target.getCanonicalFile();
		// Path.startsWith compares whole components, so "out2/x" is outside "out"; the equality
		// test rejects names like "." that resolve to the directory itself.
		if (targetCanon.equals(baseCanon) || !targetCanon.toPath().startsWith(baseCanon.toPath())) {
			throw new IOException("Entry name resolves outside the output directory: " + name);
		}
	}

	public static void build(String[] args) throws IOException {
		File outFile = new File(args[1]);
		List<CarEntry> entries = new ArrayList<CarEntry>();
		for (int i = 2; i < args.length; i++) {
			File inFile = new File(args[i]);
			byte[] contents = new byte[(int) inFile.length()];
			FileInputStream fis = new FileInputStream(inFile);
			fis.read(contents);
			fis.close();
			// Only the file's last path component becomes the entry name, so "a/x.png" and
			// "b/x.png" both become "x.png".
			CarEntry entry = new CarEntry(inFile.getName());
			entry.contents = contents;
			entries.add(entry);
		}
		FileOutputStream fos = new FileOutputStream(outFile);
		CarWriter.write(fos, entries);
		fos.close();
	}
}
