/*
 * Launches ib.emma.main.EMMA as a separate java process in a temporary folder and checks its
 * combined output and exit code.
 */
package ib.emma.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EMMA's entry point as a user runs it: a child JVM in a working folder.
 */
public class EmmaVersionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String run(File dir, int expectedExit, String... args) throws Exception {
		String cp = System.getProperty("emma.jar") + File.pathSeparator + System.getProperty("emma.lib") + "/*";
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = cp;
		cmd[3] = "ib.emma.main.EMMA";
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Reads all output before waitFor, so the child is not blocked on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, expectedExit, p.waitFor());
		return out;
	}

	@Test
	public void versionPrintsTheVersion() throws Exception {
		// Only logback.xml is placed in conf.
		File conf = tmp.newFolder("conf");
		Files.copy(new File(System.getProperty("emma.home"), "conf/logback.xml").toPath(),
				new File(conf, "logback.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);

		assertTrue(run(tmp.getRoot(), 0, "-version").contains("EMMA Version 3.7.1"));
	}

	@Test
	public void withoutLogbackItSaysSoAndExits1() throws Exception {
		// No conf folder at all here.
		assertTrue(run(tmp.getRoot(), 1, "-version").contains("logback.xml is not exist"));
	}
}
