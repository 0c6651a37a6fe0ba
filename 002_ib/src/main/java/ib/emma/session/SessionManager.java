/*
 * Tracks a process's session counters and pushes them as SessionInfo records onto the session
 * queue from EmmaQueFactory. Callers add message counts through addCnt, which goes into the newest
 * slot of a rolling list. update(), called repeatedly, acts at most once per interval: it sums the
 * slots into last-minute and last-ten-minute totals, shifts the window and enqueues the record.
 * insert() enqueues an "I" record with every counter at zero.
 */
package ib.emma.session;

import ib.frame.collection.IBQue;
import ib.frame.collection.factory.EmmaQueFactory;
import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManager {
    private static final Logger logger = LoggerFactory.getLogger(SessionManager.class);

    private SessionInfo sessInfo = null;

    /**
     * Rolling per-interval counts covering ten minutes, oldest first. The last element is the
     * interval still being counted, and the list length stays equal to cntList.
     */
    private LinkedList<Integer> cntMtList = new LinkedList<Integer>();
    private IBQue m_queSESS = null;
    private long lastUpdate = 0;
    private long current = 0;

    private int today = 0;
    private int lastday = 0;

    private int interval = 10000;
    private int cntList = 0;
    private int cntMinute = 0;

    /**
     * interval is in milliseconds and must be at least 1000. A smaller value makes interval/1000
     * zero, and the integer division below throws ArithmeticException.
     */
    public SessionManager(int interval) throws SysException {
        this.sessInfo = new SessionInfo();

        long currentTime = System.currentTimeMillis();

        this.lastUpdate = currentTime;
        this.current = currentTime;
        this.today = new GregorianCalendar().get(Calendar.DAY_OF_MONTH);
        this.lastday = new GregorianCalendar().get(Calendar.DAY_OF_MONTH);

        // slots covering the last 10 minutes and the last minute, one per interval
        this.interval = interval;
        // With an interval of 10000 ms this gives 600/10 = 60 slots, of which the newest 60/10 = 6
        // make up the last minute.
        this.cntList = ((60 * 10) / (this.interval / 1000));
        this.cntMinute = (60 / (this.interval / 1000));

        for (int i = 0; i < this.cntList; i++)
            this.cntMtList.add(Integer.valueOf(0));

        this.m_queSESS = EmmaQueFactory.getSessQueInstance();
    }

    public void shutdown() {
        if (this.m_queSESS != null)
            this.m_queSESS.close();
    }

    public void setEmmaId(String _emmaId) {
        this.sessInfo.setEmmaId(_emmaId);
    }

    public void setPrcDivi(String _prcDivi) {
        this.sessInfo.setPrcDivi(_prcDivi);
    }

    public void setPrcName(String _prcName) {
        this.sessInfo.setPrcName(_prcName);
    }

    public void setPrcPid(String _prcPid) {
        this.sessInfo.setPrcPid(_prcPid);
    }

    public void setServiceType(String _serviceType) {
        this.sessInfo.setServiceType(_serviceType);
    }

    public void setConnTime(String _connTime) {
        this.sessInfo.setConnTime(_connTime);
    }

    public void setConnGwInfo(String _connGwInfo) {
        this.sessInfo.setConnGwInfo(_connGwInfo);
    }

    public void setQueSize(int _queSize) {
        this.sessInfo.setQueSize(_queSize);
    }

    /**
     * Adds to the newest slot and to the today and total counters in the same step, so the window
     * and the running totals move together.
     */
    public void addCnt(int iCnt) {
        this.cntMtList.set(this.cntMtList.size() - 1, Integer.valueOf(this.cntMtList.getLast().intValue() + iCnt));
        this.sessInfo.addCntToday(iCnt);
        this.sessInfo.addCntTotal(iCnt);
    }

    /**
     * Marks the record as an insert and zeroes the counters and queue size before enqueueing it.
     * An encoding or queue failure is only logged.
     */
    public void insert() {
        this.sessInfo.setPrcDivi("I");

        this.sessInfo.setCntRecent1(0);
        this.sessInfo.setCntRecent10(0);
        this.sessInfo.setCntToday(0);
        this.sessInfo.setCntTotal(0);
        this.sessInfo.setQueSize(0);
        try
        {
            byte[] data = this.sessInfo.encodePacket();
            if (data != null)
                this.m_queSESS.putToTail(data, data.length);
        } catch (IBException e) {
            logger.error("IBException occurred when inserting session info", e);
        }
    }

    public void update() {
        this.current = System.currentTimeMillis();

        // Calls that come less than interval minus 10 ms after the last accepted update do
        // nothing. The 10 ms slack lets a call that arrives slightly early still count.
        if (this.current - this.lastUpdate < this.interval - 10) {
            return;
        }
        this.today = new GregorianCalendar().get(Calendar.DAY_OF_MONTH);

        // When the day of the month changes, cntToday restarts at zero.
        if (this.today != this.lastday) {
            this.sessInfo.setCntToday(0);
            this.lastday = this.today;
        }

        int recent1 = 0;
        int recent10 = 0;

        // Every slot counts toward recent10, and only the last cntMinute indexes count toward
        // recent1. With 60 slots that means indices 54 to 59.
        for (int i = 0; i < this.cntMtList.size(); i++) {
            recent10 += this.cntMtList.get(i).intValue();

            if (i >= this.cntList - this.cntMinute) {
                recent1 += this.cntMtList.get(i).intValue();
            }
        }

        this.sessInfo.setPrcDivi("U");
        this.sessInfo.setCntRecent1(recent1);
        this.sessInfo.setCntRecent10(recent10);
        logger.debug("{} {} recent1: {}", new Object[] {this.sessInfo.getPrcName(), this.sessInfo.getPrcPid(), Integer.valueOf(recent1) });
        logger.debug("{} {} recent10: {}", new Object[] {this.sessInfo.getPrcName(), this.sessInfo.getPrcPid(), Integer.valueOf(recent10) });
        try
        {
            // Dropping the oldest slot and appending a zero keeps the list at cntList entries and
            // opens a fresh slot for addCnt.
            this.cntMtList.removeFirst();
        } catch (NoSuchElementException e) {
            logger.error("NoSuchElementException ", e);
        } catch (Exception e) {
            logger.error("Exception ", e);
        }
        this.cntMtList.add(Integer.valueOf(0));
        this.lastUpdate = this.current;
        try
        {
            byte[] data = this.sessInfo.encodePacket();
            if (data != null)
                this.m_queSESS.putToTail(data, data.length);
        } catch (IBException e) {
            logger.error("SysException ", e);
        }
    }
}
