/*
 * Runs Main in a child JVM, as a user would. The first run replays a C trace into a directory of
 * numbered state files; the second run uses -r to read one of those files back, and the test
 * checks the printed GraphML. run builds the command from the test's own java.home and class path
 * and merges stderr into stdout. It fails with the whole output as the message when the exit code
 * is not 0.
 */
package meldevan.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command line replayer, run as a user runs it. */
public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String run(String... args) throws Exception {
		String[] cmd = new String[args.length + 3];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The "\\A" delimiter reads the whole stream as one token. The output is read before
		// waitFor so that the child cannot block on a full pipe.
		String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void writesEachChangedStateAndReadsOneBack() throws Exception {
		File dir = new File(tmp.getRoot(), "states");
		// -Dlanguage=C comes before the class name, so it is a system property of the child JVM.
		String out = run("-Dlanguage=C", "meldevan.shadow.Main", "examples/example-c.trace.xml", dir.getPath());
		assertTrue(out, out.contains("processed 61 messages"));
		String[] files = dir.list();
		Arrays.sort(files);
		assertTrue(files.length > 1);
		for (int i = 0; i < files.length; i++) {
			// The files must be numbered from 1, five digits wide, with no gaps: state-00001.xml,
			// state-00002.xml, and so on.
			assertEquals(String.format("state-%05d.xml", i + 1), files[i]);
		}

		// the state before the last: main's frame and the two nodes that are left
		File state = new File(dir, files[files.length - 2]);
		String back = run("meldevan.shadow.Main", "-r", state.getPath());
		assertTrue(back, back.contains("<data key=\"node_addr\">bff8</data>"));
		// Splitting on a marker and subtracting one counts how often it appears, here 3 nodes and
		// 2 edges.
		assertEquals(back, 3, back.split("<node id=").length - 1);
		assertEquals(back, 2, back.split("<edge ").length - 1);
	}
}
