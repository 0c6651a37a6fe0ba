package ib.emma;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a class of the agent jar the way its user does: a child JVM, classpath
 * "emma.jar:emma.lib/*", in a working folder that holds conf/.
 */
public final class ChildJvm {

	public final int exit;
	public final String out;

	private ChildJvm(int exit, String out) {
		this.exit = exit;
		this.out = out;
	}

	/** A working folder with conf/logback.xml from the agent's sample settings. */
	public static File workDir(File dir) throws IOException {
		File conf = new File(dir, "conf");
		conf.mkdirs();
		Files.copy(new File(System.getProperty("emma.home"), "conf/logback.xml").toPath(),
				new File(conf, "logback.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		return dir;
	}

	/** Starts cls; its output (stdout and stderr) goes to the file out. */
	public static Process start(File dir, File out, String cls, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("emma.jar") + File.pathSeparator + System.getProperty("emma.lib") + "/*");
		cmd.add(cls);
		cmd.addAll(Arrays.asList(args));
		// Output goes to a file, not a pipe, so a child that writes a lot cannot block on a full
		// pipe nobody reads; stderr is merged in the order written.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
	}

	/** Runs cls to its end (at most 60 s) with the given standard input. */
	public static ChildJvm run(File dir, String input, String cls, String... args) throws Exception {
		File out = File.createTempFile("run", ".out", dir);
		Process p = start(dir, out, cls, args);
		if (input != null) p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Standard input is closed even with no input, so a child that reads it gets end of file
		// instead of waiting.
		p.getOutputStream().close();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// The output is read before the timeout check so that the failure message can show it.
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		out.delete();
		if (!ended) {
			p.destroyForcibly();
			fail(cls + " did not end: " + text);
		}
		return new ChildJvm(p.exitValue(), text);
	}
}
