package ib.emma.it;

import ib.emma.ChildJvm;
import ib.stub.gateway.GatewayStub;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Runs the agent as README does, against the gateway stand-in: a temporary working folder with conf/ (the
 * sample emma.cf, db.cf and logback.xml of 002_ib/conf, with the overrides a test puts in emmaCf/dbCf) and
 * cert/ (a fresh key pair), the stand-in in-process on a free loopback port, EMMA.main in a child JVM in that
 * folder, and EMMA -stop there.
 */
public class AgentHarness implements Closeable {

	/** DB type 3's driver and URL as the installer writes them (MySQL Connector/J 5.1), for the local MariaDB. */
	public static final String MYSQL_DRIVER = "org.gjt.mm.mysql.Driver";
	public static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/emma?useUnicode=true&noAccessToProcedureBodies=true&useSSL=false"
			+ "&connectTimeout=3000&socketTimeout=60000";

	public final File dir;
	public final Properties emmaCf;
	public final Properties dbCf;
	public final GatewayStub gateway;
	private final KeyPair keys;
	private final File out;
	/** false for a second agent on another harness's stand-in (HA) */
	private final boolean ownsGateway;
	private Process agent = null;

	/** Starts the stand-in for the sample auth.id with the new client key; gatewayArgs are added to its options. */
	public AgentHarness(String... gatewayArgs) throws Exception {
		dir = Files.createTempDirectory("emma-it").toFile();
		out = new File(dir, "agent.out");
		emmaCf = load("emma.cf");
		dbCf = load("db.cf");
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		keys = gen.generateKeyPair();
		File pub = new File(dir, "client_pub.der");
		Files.write(pub.toPath(), keys.getPublic().getEncoded());
		List<String> args = new ArrayList<>(Arrays.asList("--port", "0", "--client-id", emmaCf.getProperty("auth.id").trim(),
				"--client-pub", pub.getPath()));
		args.addAll(Arrays.asList(gatewayArgs));
		gateway = GatewayStub.start(args.toArray(new String[0]));
		ownsGateway = true;
		emmaCf.setProperty("auth.port", String.valueOf(gateway.getPort()));
	}

	/** A second agent in its own working folder, on peer's stand-in with the same client key. */
	public AgentHarness(AgentHarness peer) throws IOException {
		dir = Files.createTempDirectory("emma-it").toFile();
		out = new File(dir, "agent.out");
		emmaCf = load("emma.cf");
		dbCf = load("db.cf");
		keys = peer.keys;
		gateway = peer.gateway;
		ownsGateway = false;
		emmaCf.setProperty("auth.port", String.valueOf(gateway.getPort()));
	}

	private static Properties load(String name) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(System.getProperty("emma.home"), "conf/" + name))) {
			p.load(in);
		}
		return p;
	}

	/** Writes conf/ and cert/&lt;auth.id&gt;_pri.der and starts EMMA in the working folder. */
	public void start() throws Exception {
		ChildJvm.workDir(dir);
		store(emmaCf, "emma.cf");
		store(dbCf, "db.cf");
		File cert = new File(dir, "cert");
		cert.mkdirs();
		Files.write(new File(cert, emmaCf.getProperty("auth.id").trim() + "_pri.der").toPath(), keys.getPrivate().getEncoded());
		agent = ChildJvm.start(dir, out, "ib.emma.main.EMMA");
	}

	private void store(Properties p, String name) throws IOException {
		try (OutputStream o = new FileOutputStream(new File(dir, "conf/" + name))) {
			p.store(o, null);
		}
	}

	/** The agent's output so far. */
	public String log() throws IOException {
		// Empty until the child has created its output file.
		return out.exists() ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Waits until the agent's output holds a line matching regex. */
	public boolean awaitLog(String regex, long timeoutMs) throws Exception {
		Pattern p = Pattern.compile(regex);
		long end = System.currentTimeMillis() + timeoutMs;
		// Reads the whole output again every 200 ms.
		while (!p.matcher(log()).find()) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(200);
		}
		return true;
	}

	/** Waits for the agent to end; its exit code, or -1 if it still runs. */
	public int waitExit(long timeoutMs) throws Exception {
		return agent.waitFor(timeoutMs, TimeUnit.MILLISECONDS) ? agent.exitValue() : -1;
	}

	/** EMMA -stop in the working folder; the running agent's exit code (-1 if it did not end). */
	public int stop() throws Exception {
		// A second JVM in the same folder sends the stop; ChildJvm.run fails the test if that JVM
		// runs more than 60 s.
		ChildJvm.run(dir, null, "ib.emma.main.EMMA", "-stop");
		return waitExit(30000);
	}

	@Override
	public void close() throws IOException {
		// The agent is killed first so that it no longer holds files in the working folder.
		if (agent != null && agent.isAlive()) agent.destroyForcibly();
		if (ownsGateway) gateway.stop();
		try (Stream<Path> s = Files.walk(dir.toPath())) {
			// Reverse order puts files ahead of their folders, since File.delete does not remove a
			// folder that still has entries.
			s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
