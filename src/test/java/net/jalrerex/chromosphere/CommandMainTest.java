/*
 * End-to-end tests that drive the archive tool through its command-line entry point, with "b" to
 * build an archive from files and "d" to extract one into a folder. Each test works inside a
 * temporary folder and captures what the tool prints through the run helper. The tests cover a
 * build-then-extract round trip, the exact byte layout of a one-file archive, refusal of an entry
 * name that escapes the output folder, and the usage text for an unknown command.
 */
package net.jalrerex.chromosphere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandMainTest {
	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so tests never see
	 * each other's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buildThenExtractGivesBackEachFile() throws Exception {
		// Name lengths in UTF-8 bytes of 1, 6, 7, 8 and 9 (café.txt has 8 chars); contents of
		// 0, 3, 6, 9 and 12 bytes.
		String[] names = { "a", "bb.txt", "ccc.txt", "dddd.txt", "café.txt" };
		File in = tmp.newFolder("in");
		// The argument layout is the command, then the archive path, then one path per input file,
		// which is why the files start at index 2.
		String[] args = new String[names.length + 2];
		args[0] = "b";
		args[1] = new File(tmp.getRoot(), "t.car").getPath();
		for (int i = 0; i < names.length; i++) {
			File f = new File(in, names[i]);
			Files.write(f.toPath(), "xyz".repeat(i).getBytes(StandardCharsets.UTF_8));
			args[i + 2] = f.getPath();
		}
		run(args);
		File out = tmp.newFolder("out");
		// Index 0 is standard output. Each extracted file's path must appear followed by a space.
		String printed = run("d", args[1], out.getPath())[0];
		for (String name : names) {
			assertArrayEquals(name, Files.readAllBytes(new File(in, name).toPath()), Files.readAllBytes(new File(out, name).toPath()));
			assertTrue(printed, printed.contains(out.getPath() + "/" + name + " "));
		}
	}

	@Test
	public void archiveLayoutMatchesTheFormat() throws Exception {
		File a = tmp.newFile("a.txt");
		Files.write(a.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
		File car = new File(tmp.getRoot(), "a.car");
		run("b", car.getPath(), a.getPath());
		// Multi-byte fields in the archive are read as little-endian 32-bit words.
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(car.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// One entry with a 5-byte name and 10 bytes of contents gives exactly 68 bytes.
		assertEquals(68, b.limit());
		int[][] words = { { 0, 0x1636172 }, { 4, 1 }, { 8, 24 }, { 12, 1 }, { 16, 1 }, { 20, 36 }, { 24, 5 },
				{ 36, 2 }, { 40, 16 }, { 44, 10 }, { 60, 0xffffffff }, { 64, 0 } };
		for (int[] w : words) {
			assertEquals("word at " + w[0], w[1], b.getInt(w[0]));
		}
		assertEquals("a.txt", new String(b.array(), 28, 5, StandardCharsets.UTF_8));
		assertEquals("0123456789", new String(b.array(), 48, 10, StandardCharsets.UTF_8));
		// Both the name and the contents are zero-padded to a four-byte boundary. The name runs
		// from 28 to 33 and is padded up to 36, and the contents run from 48 to 58 and are padded
		// up to 60.
		for (int pad : new int[] { 33, 34, 35, 58, 59 }) {
			assertEquals("pad at " + pad, 0, b.get(pad));
		}
	}

	@Test
	public void extractionRefusesNameOutsideOutputFolder() throws Exception {
		CarEntry evil = new CarEntry("../evil");
		evil.contents = new byte[] { 1, 2, 3 };
		File car = new File(tmp.getRoot(), "evil.car");
		try (FileOutputStream fos = new FileOutputStream(car)) {
			CarWriter.write(fos, List.of(evil));
		}
		File out = tmp.newFolder("out");
		try {
			run("d", car.getPath(), out.getPath());
			// fail throws an AssertionError, which the IOException catch does not swallow.
			fail("extracted ../evil");
		} catch (IOException expected) {
		}
		// Because "out" sits directly in the temporary root, "../evil" would land at this path.
		assertFalse(new File(tmp.getRoot(), "evil").exists());
	}

	@Test
	public void unknownCommandPrintsUsage() throws Exception {
		// The usage text goes to standard error, index 1.
		assertEquals("use: ./run.sh d infile.car outdir\nor:  ./run.sh b outfile.car infile1 infile2...\n", run("x")[1]);
	}

	// Runs the tool as a user's call reaches it; gives back what it printed on standard output and error.
	private static String[] run(String... args) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
		ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
		// Autoflush keeps the buffers current with what main printed.
		System.setOut(new PrintStream(outBuf, true));
		System.setErr(new PrintStream(errBuf, true));
		try {
			CommandMain.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { outBuf.toString(), errBuf.toString() };
	}
}
