/*
 * Wraps an ActiveMQ JMS queue behind IBQue, sending and receiving byte arrays, ByteBuffers and
 * serializable objects. All instances share one static connection, which connect() builds from the
 * configuration a constructor last stored and reuses until it closes or its transport fails. Each
 * instance owns its session, queue, producer and consumer. The constructors build the queue name
 * and open the session immediately, and each send or receive reopens the session first if it is
 * null or closed. A static user count, changed under the class lock, lets close() shut the shared
 * connection only when the last counted instance closes.
 */
package ib.frame.collection;

import ib.frame.collection.monitor.IBActiveMQMonitor;
import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.exception.SysException;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.ActiveMQMessageProducer;
import org.apache.activemq.ActiveMQSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IBActiveMQue implements IBQue {

    private Logger LOGGER = LoggerFactory.getLogger(IBActiveMQue.class);
    private ActiveMQSession session;
    private ActiveMQMessageProducer producer;
    private ActiveMQMessageConsumer consumer;
    private String queName;
    private Queue queue;
    /**
     * Shared by every instance and replaced by connect(), which runs inside
     * synchronized(IBActiveMQue.class).
     */
    private static ActiveMQConnection connection;
    private String sessionType;
    private static IBConfiguration serverQConf;
    private static ActiveMQConnectionFactory connectionFactory;
    /**
     * Wait in milliseconds for each consumer.receive call, so a get returns null if nothing
     * arrives within about 1 ms.
     */
    private static int timeout = 1;
    /**
     * Number of instances that have joined the shared connection; the connectionUser flag below
     * keeps each instance counted at most once at a time, even when its session is restarted.
     */
    private static int connectionUsers = 0;
    private boolean connectionUser = false;

    /**
     * The queue name is preFix_fileName, or fileName alone when preFix is null or empty; for
     * example "A" and "sms" give "A_sms". sessionType stays null, so the session gets both a
     * producer and a consumer. The static configuration is replaced with queue.cf for every
     * instance.
     */
    public IBActiveMQue(String fileName, String preFix) throws SysException, ConfigurationException {
        serverQConf = IBConfiguration.getInstance("queue.cf");
        if (preFix != null && !preFix.equals("")) {
            this.queName = preFix + "_" + fileName;
        } else {
            this.queName = fileName;

        }

        activeMQSessionStart(this.queName);

        LOGGER.info("ActiveMQ Connnection Established : queName=[{}]/sessionType=[{}]", queName, sessionType);

    }

    /**
     * queueConf becomes the static configuration that any later connect() uses, for all instances.
     */
    public IBActiveMQue(String fileName, String preFix, IBConfiguration queueConf, String sessionType)
            throws SysException, ConfigurationException {
        this.sessionType = sessionType;
        serverQConf = queueConf;
        // The preFix argument is overwritten here by que.prefix from queueConf, defaulting to
        // empty, so the passed value does not affect the name.
        preFix = queueConf.get("que.prefix", "").trim();
        if (preFix != null && !preFix.equals("")) {
            this.queName = preFix + "_" + fileName;
        } else {
            this.queName = fileName;
        }

        activeMQSessionStart(this.queName);

        LOGGER.info("ActiveMQ Connnection Established : queName=[{}]", this.queName);
    }

    /**
     * Joins the shared connection under the class lock, then opens a non-transacted,
     * auto-acknowledge session and a producer and/or consumer on this instance's queue.
     */
    private void activeMQSessionStart(String queName) throws SysException {
        synchronized (IBActiveMQue.class) {
            connect();
            if (!connectionUser) {
                connectionUser = true;
                connectionUsers++;
            }
        }
        try {
            session = (ActiveMQSession) connection.createSession(false, ActiveMQSession.AUTO_ACKNOWLEDGE);
            queue = session.createQueue(queName);
            // null and "Multi" get both ends, "Producer" only a producer, "Consumer" only a
            // consumer; any other value leaves both unassigned.
            if (this.sessionType == null) {
                producer = (ActiveMQMessageProducer) session.createProducer(queue);
                consumer = (ActiveMQMessageConsumer) session.createConsumer(queue);
            } else if ("Multi".equals(this.sessionType)) {
                producer = (ActiveMQMessageProducer) session.createProducer(queue);
                consumer = (ActiveMQMessageConsumer) session.createConsumer(queue);
            } else if ("Producer".equals(this.sessionType)) {
                producer = (ActiveMQMessageProducer) session.createProducer(queue);
            } else if ("Consumer".equals(this.sessionType)) {
                consumer = (ActiveMQMessageConsumer) session.createConsumer(queue);
            }
        } catch (JMSException e) {
            // JMS failures are logged, not thrown, so the fields not yet assigned keep their
            // earlier values, possibly null.
            LOGGER.error("exception in actimveMQ Connect:{}", e);
        }
    }

    private void connect() throws SysException {
        // Keeps the current connection while it is open and its transport is up; otherwise it
        // builds a new factory and connection from serverQConf.
        if (connection != null && !connection.isClosed() && !connection.isTransportFailed()) {
            return;
        }
        String connectionUrl = "";
        String id = "";
        String password = "";
        try {
            connectionUrl = serverQConf.get("que.connetion.url", "").trim();
            id = serverQConf.get("que.connection.id", "").trim();
            password = serverQConf.get("que.connection.password", "").trim();
        } catch (ConfigurationException e1) {
            // Only a failure to read the configuration is thrown; a JMS failure below is logged
            // and not thrown.
            throw new SysException("Cannot read activeMQ Connection URL");
        }
        connectionFactory = new ActiveMQConnectionFactory(connectionUrl);
        // Async send lets producer.send return without waiting for the broker to acknowledge each
        // message.
        connectionFactory.setUseAsyncSend(true);
        connectionFactory.setAlwaysSessionAsync(false);

        try {
            connection = (ActiveMQConnection) connectionFactory.createConnection(id, password);
            connection.start();
        } catch (JMSException e) {
            LOGGER.error("exception in actimveMQ Connect:{}", e);
        }
    }

    @Override
    public boolean open() throws SysException {
        return false;
    }

    @Override
    public synchronized int putToTail(byte[] srcBuf, int len) throws SysException {
        try {
            if (session == null || session.isClosed()) {
                activeMQSessionStart(this.queName);
            }
            BytesMessage message = session.createBytesMessage();
            message.writeBytes(srcBuf);

            producer.send(message);

            return 0;
        } catch (JMSException e) {
            throw new SysException("activeMQ Error");
        }
    }

    @Override
    public synchronized int putToTail(ByteBuffer buffer) throws SysException {

        byte[] array = buffer.array();

        int stpos = buffer.arrayOffset() + buffer.position();

        int eapos = buffer.arrayOffset() + buffer.limit();

        byte[] tmpBytes = Arrays.copyOfRange(array, stpos, eapos);

        // The byte[] overload ignores len, so any value works here.
        putToTail(tmpBytes, Integer.MAX_VALUE);
        return 0;
    }

    /**
     * Sends the object as an ObjectMessage. It must be Serializable: a ClassCastException from the
     * cast is not caught, since only JMSException is. A producer is created on demand, so this
     * also works on a Consumer-only session.
     */
    public synchronized int putToTailObject(Object object) throws SysException {
        try {
            if (session == null || session.isClosed()) {
                activeMQSessionStart(this.queName);
            }
            ObjectMessage message = session.createObjectMessage();
            message.setObject((Serializable) object);

            if (this.producer == null) {
                this.producer = (ActiveMQMessageProducer) session.createProducer(queue);
            }

            this.producer.send(message);

            return 0;
        } catch (JMSException e) {
            throw new SysException("activeMQ Error");
        }
    }

    @Override
    public synchronized byte[] getFromHead(int maxLen) throws SysException {
        try {
            if (session == null || session.isClosed()) {
                activeMQSessionStart(this.queName);
            }
            BytesMessage byteMessage = (BytesMessage) consumer.receive(timeout);
            if (byteMessage == null)
                return null;
            // The long body length is narrowed to int and sizes an array that takes the whole body
            // in one readBytes call.
            byte[] data = new byte[(int) byteMessage.getBodyLength()];
            byteMessage.readBytes(data);

            return data;
        } catch (Exception e) {
            throw new SysException("activeMQ Error", e);
        }
    }

    /**
     * Object counterpart of getFromHead: returns null on timeout, otherwise the message's object;
     * a message that is not an ObjectMessage fails the cast and is wrapped in SysException.
     */
    public synchronized Object getFromHeadObject() throws SysException {
        try {
            if (session == null || session.isClosed()) {
                activeMQSessionStart(this.queName);
            }

            ObjectMessage objectMessage = (ObjectMessage) consumer.receive(timeout);

            if (objectMessage == null) {
                return null;
            } else {
                return objectMessage.getObject();
            }

        } catch (Exception e) {
            throw new SysException("activeMQ Error", e);
        }
    }

    @Override
    public synchronized ByteBuffer getFromHead() throws SysException {
        try {
            if (session == null || session.isClosed()) {
                activeMQSessionStart(this.queName);
            }
            BytesMessage byteMessage = (BytesMessage) consumer.receive(timeout);
            if (byteMessage == null)
                return null;

            ByteBuffer res = null;
            res = ByteBuffer.allocate((int) byteMessage.getBodyLength());

            res.clear();

            byte[] data = new byte[(int) byteMessage.getBodyLength()];
            byteMessage.readBytes(data);

            res.put(data);
            // After put the position equals the body length; flip moves it to the limit and resets
            // position to 0, so a 5-byte body returns with position 0 and limit 5.
            res.flip();
            return res;
        } catch (Exception e) {
            throw new SysException("activeMQ Error", e);
        }
    }

    /**
     * Returns null whatever maxLen is.
     */
    @Override
    public byte[] getFromHeadInspector(int maxLen) throws SysException {
        return null;
    }

    @Override
    public byte[] getFromHeadSession() throws SysException {
        return null;
    }

    @Override
    public byte[] peek(int maxLen) {
        return null;
    }

    @Override
    public int getSize() {
        return 0;
    }

    /**
     * Returns the size that IBActiveMQMonitor reports for this queue name, with the long narrowed
     * to int.
     */
    @Override
    public int getSizeByAsync() {
        return Long.valueOf(IBActiveMQMonitor.getInstance().getQueueSize(this.queName)).intValue();
    }

    @Override
    public long getFileSizeByAsync() {
        // The monitor's long is narrowed to int before being widened back to long, so the result
        // matches getSizeByAsync.
        return Long.valueOf(IBActiveMQMonitor.getInstance().getQueueSize(this.queName)).intValue();
    }

    @Override
    public int getHeadByAsync() {
        return 0;
    }

    @Override
    public int getTailByAsync() {
        return 0;
    }

    @Override
    public String getQueName() {
        // An unset name is reported as an empty string rather than null.
        return this.queName == null ? "" : this.queName;
    }

    /**
     * Closes this instance's session, then, under the class lock, drops its one counted use and
     * closes the shared connection once no counted users remain. Returns false only when a JMS
     * call fails. The method does not hold the instance lock that the send and receive methods
     * use.
     */
    @Override
    public boolean close() {
        try {
            if (session != null && !session.isClosed()) {
                session.close();
                session.dispose();
            }
            synchronized (IBActiveMQue.class) {
                if (connectionUser) {
                    connectionUser = false;
                    connectionUsers--;
                }
                if (connection != null && connectionUsers == 0) {
                    connection.close();
                }
            }
            return true;
        } catch (JMSException e) {
            LOGGER.error("Exception when Disconnect ActiveMQ Connection");
            return false;
        }
    }

    /**
     * Returns false in every state, including after close().
     */
    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public long getFileLength() {
        return 0;
    }

}
