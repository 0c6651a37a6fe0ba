package ib.emma.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

/**
 * Job ActiveMQ queues: with conf/queue.cf (the sample, on the broker .ci/run starts) the SMS MT job runs with its
 * queues on the broker: rows in em_smt_tran get the gateway's result, and the broker shows the send and report
 * queues under que.prefix, every message taken off them, and the agent reads their sizes over JMX without error.
 * No broker is a failure, not a skip.
 */
public class ActiveMqSmsMtTest {

	@Test
	public void smsMtRunsOnTheBrokerQueues() throws Exception {
		// One id per run (e.g. "aq12345678") serves as que.prefix and emma id, so this run's
		// queues and rows are told apart from others on the shared broker and database.
		String id = "aq" + System.currentTimeMillis() % 100000000;
		String cf = new String(Files.readAllBytes(new File(System.getProperty("emma.home"), "conf/queue.cf.sample").toPath()),
				StandardCharsets.UTF_8).replaceAll("(?m)^que\\.prefix=.*$", "que.prefix=" + id);
		Properties queueCf = new Properties();
		queueCf.load(new StringReader(cf));
		try (AgentHarness h = new AgentHarness();
				Connection c = DriverManager.getConnection(h.dbCf.getProperty("db0.url"), h.dbCf.getProperty("db0.user"),
						h.dbCf.getProperty("db0.password"));
				JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(queueCf.getProperty("que.jmx.url")))) {
			h.emmaCf.setProperty("ha.emma.id", id);
			// Only the SMS MT job stays on, so the two rows are the only traffic on the queues.
			for (String p : new String[] { "mmtcollector", "smoreceiver", "mmoreceiver", "modistributor" }) {
				h.emmaCf.setProperty("process.use." + p, "0");
			}
			// the workers then read their queue sizes over que.jmx.url (IBActiveMQMonitor)
			h.emmaCf.setProperty("process.use.sessionmonitor", "1");
			new File(h.dir, "conf").mkdirs();
			Files.write(new File(h.dir, "conf/queue.cf").toPath(), cf.getBytes(StandardCharsets.UTF_8));
			try (PreparedStatement ps = c.prepareStatement("insert into em_smt_tran (content, callback, recipient_num, emma_id)"
					+ " values ('on the broker', '0212345678', ?, ?)")) {
				for (String to : new String[] { "01011112222", "01011113333" }) {
					ps.setString(1, to);
					ps.setString(2, id);
					ps.executeUpdate();
				}
			}
			MBeanServerConnection m = jmx.getMBeanServerConnection();
			try {
				h.start();
				long end = System.currentTimeMillis() + 60000;
				// Polls every 500 ms for at most 60 s until both rows carry the gateway's 1000.
				while (done(c, id) < 2 && System.currentTimeMillis() < end) {
					Thread.sleep(500);
				}
				assertEquals(h.log(), 2, done(c, id));
				for (String q : new String[] { "send_smsmt0", "recv_rslt0" }) {
					// A queue of que.prefix p and name q shows on the broker as p_que/q.que.
					ObjectName n = new ObjectName("org.apache.activemq:type=Broker,brokerName=localhost,destinationType=Queue,destinationName="
							+ id + "_que/" + q + ".que");
					// Each message was put on the broker, none is left there, and no file queue
					// under que/ was made instead.
					assertTrue(q, (Long) m.getAttribute(n, "EnqueueCount") >= 2);
					assertEquals(q, 0L, m.getAttribute(n, "QueueSize"));
					assertFalse(q, new File(h.dir, "que/" + q + ".que").exists());
				}
				// Reading queue sizes over JMX is taken as error-free when the monitor class never
				// shows in the log.
				assertFalse(h.log(), h.log().contains("IBActiveMQMonitor"));
				assertEquals(h.log(), 0, h.stop());
			} finally {
				try (Statement s = c.createStatement()) {
					s.executeUpdate("delete from em_smt_tran where emma_id = '" + id + "'");
					// the session record carries 2 characters of the emma id (SessionInfo)
					s.executeUpdate("delete from em_status where emma_id = '" + id.substring(0, 2) + "'");
				}
				ObjectName broker = new ObjectName("org.apache.activemq:type=Broker,brokerName=localhost");
				// Removes every broker queue named with this run's prefix so queues of earlier
				// runs do not pile up on the broker.
				for (ObjectName n : m.queryNames(new ObjectName(broker + ",destinationType=Queue,destinationName=" + id + "_*"), null)) {
					m.invoke(broker, "removeQueue", new Object[] { n.getKeyProperty("destinationName") }, new String[] { String.class.getName() });
				}
			}
		}
	}

	/** Rows of this EMMA that carry the gateway's result 1000. */
	private static int done(Connection c, String id) throws Exception {
		try (PreparedStatement ps = c.prepareStatement(
				"select count(*) from em_smt_tran where emma_id = ? and msg_status = '3' and mt_report_code_ib = '1000'")) {
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}
}
