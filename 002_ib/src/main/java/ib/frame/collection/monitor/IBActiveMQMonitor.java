/*
 * Keeps one monitor with a static JMX connection to an ActiveMQ broker and reads a queue's
 * QueueSize attribute through it. getInstance creates the monitor on first call, and the
 * constructor runs init, which reads que.jmx.url from the queue.cf configuration and connects.
 * getQueueSize reuses the shared conn, and on IOException it reruns init so that later calls use a
 * fresh connection. Failures are logged, not thrown. If init fails, conn keeps its earlier value
 * (null on the first call). In that case getQueueSize returns 0.
 */
package ib.frame.collection.monitor;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBActiveMQMonitor {
	static final Logger logger = LoggerFactory.getLogger(IBActiveMQMonitor.class);

	/** jmx connector singleton */
	private static JMXConnector jmxc;

	/** connection(JMXConnector) singleton */
	private static MBeanServerConnection conn;

	/** activemq queue monitor singleton class */
	private static IBActiveMQMonitor monitor;

	private static String jmxUrl;

	/**
	 * IBActiveMQMonitor 생성자
	 */
	IBActiveMQMonitor() {
		init();
	}

	/**
	 * MBean접속을 위한 인스턴스 반환.
	 * 
	 * @return IBActiveMQMonitor instance
	 */
	public static IBActiveMQMonitor getInstance() {
		// Created on the first call and reused afterwards.
		if (monitor == null) {
			monitor = new IBActiveMQMonitor();
		}

		return monitor;
	}

	void init() {
		try {

			// If the key is missing, the default passed here is used. Surrounding whitespace is
			// trimmed before the URL is parsed.
			jmxUrl = IBConfiguration.getInstance("queue.cf").get("que.jmx.url", "").trim();

			jmxc = JMXConnectorFactory.connect(new JMXServiceURL(jmxUrl));

			conn = jmxc.getMBeanServerConnection();

		} catch (MalformedURLException e) {
			logger.error("error :", e);
		} catch (IOException e) {
			logger.error("error :", e);
		} catch (NullPointerException e) {
			logger.error("error :", e);
		} catch (ConfigurationException e) {
			logger.error("error :", e);
		}

	}

	/**
	 * jmx로부터 큐사이즈를 가져온다.
	 * 
	 * @param queueName(큐명)
	 * @return Long
	 */
	public Long getQueueSize(String queueName) {

		/* 큐사이즈 */
		Long queueSize = 0L;

		// queueSize stays 0 when any caught exception occurs.
		try {

			/* MBean Object활성 */
			ObjectName objectNameRequest = new ObjectName(
					"org.apache.activemq:type=Broker,brokerName=localhost,destinationType=Queue,destinationName="
							+ queueName);

			// The queue name is concatenated into the ObjectName unquoted. A name containing
			// ObjectName syntax such as a comma or equals sign raises
			// MalformedObjectNameException, and the method returns 0.
			queueSize = (Long) conn.getAttribute(objectNameRequest, "QueueSize");

		} catch (MalformedObjectNameException e) {
			logger.error("error:", e);
		} catch (NullPointerException e) {
			// Reached when conn is null because init failed.
			logger.error("error:", e);
		} catch (AttributeNotFoundException e) {
			logger.error("error:", e);
		} catch (InstanceNotFoundException e) {
			// Reached when no queue has this name, which gives 0 just like an empty queue.
			logger.error("error:", e);
		} catch (MBeanException e) {
			logger.error("error:", e);
		} catch (ReflectionException e) {
			logger.error("error:", e);
		} catch (IOException e) {
			logger.error("error:", e);
			// Reconnects for later calls; this call still returns 0.
			init();
		}

		return queueSize;
	}
}
