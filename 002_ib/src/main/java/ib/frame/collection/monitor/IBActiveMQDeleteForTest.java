/*
 * Connects over JMX to the ActiveMQ broker registered as brokerName=localhost and lists its queues
 * through a BrokerViewMBean proxy. It then removes every queue whose name starts with the first
 * command-line argument, printing each name before removal. The broker proxy supplies the queue
 * ObjectNames, a QueueViewMBean proxy per name supplies the queue name, and the removal goes back
 * to the broker MBean over the same connection.
 */
package ib.frame.collection.monitor;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.broker.jmx.BrokerViewMBean;
import org.apache.activemq.broker.jmx.QueueViewMBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBActiveMQDeleteForTest {
	 static final Logger logger = LoggerFactory.getLogger(IBActiveMQDeleteForTest.class);
	
	/**
	 * The prefix is args[0], so a run with no argument throws ArrayIndexOutOfBoundsException on
	 * the first queue examined.
	 */
	public static void main(String[] args) throws Exception{
		/* 브로커 정보 설정 */
		String jmxUrl = "service:jmx:rmi://172.16.0.247:2022/jndi/rmi://172.16.0.247:2011/jmxrmi";

		/* 서비스유알엘 등록 */
		JMXServiceURL url = new JMXServiceURL(jmxUrl);

		/* MBean접속을 위한 Connector 생성 */
		JMXConnector jmxc = JMXConnectorFactory.connect(url);

		/* MBean접속을 위한 커넥션 생성 */
		MBeanServerConnection conn = jmxc.getMBeanServerConnection();

		/* 큐사이즈 */
		Long queueSize = 0L;

		/* MBean Object활성 */
		ObjectName objectNameRequest = new ObjectName("org.apache.activemq:type=Broker,brokerName=localhost");

		/* MBean Object로 BrokerViewMBean를 활성 */
		BrokerViewMBean mbean = MBeanServerInvocationHandler.newProxyInstance(conn, objectNameRequest,
				BrokerViewMBean.class, true);

		/* BrokerViewMBean로 큐(destination) 목록 조회 */
		ObjectName[] queues = mbean.getQueues();

		/* 이름이 첫 번째 인자로 시작하는 큐를 삭제 */
		for (ObjectName name : queues) {

			// Each proxy reads its attributes remotely over conn.
			QueueViewMBean queueMbean = MBeanServerInvocationHandler.newProxyInstance(conn, name, QueueViewMBean.class,
					true);
			
			if(queueMbean.getName().startsWith(args[0])){
			
				System.out.println(queueMbean.getName());
			
				// Operation arguments for removeQueue.
				Object[] objs = { queueMbean.getName() };
				
				// The signature array must match objs in length and order, so JMX can pick the
				// removeQueue operation by parameter type.
				String[] str = { "java.lang.String" };
				
				// Removal is invoked on the broker MBean (objectNameRequest), not on the queue's
				// own MBean.
				conn.invoke (objectNameRequest, "removeQueue", objs, str);
			
			}
			
		}
	}
}
