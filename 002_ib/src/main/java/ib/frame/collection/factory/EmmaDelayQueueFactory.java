package ib.frame.collection.factory;

import ib.frame.collection.FaultDelayed;
import ib.frame.collection.IBDelayQueue;

/**<code>FaultDelayed</code> 를 담는 <code>IBDelayQueue</code> 를 생성하고
 * 공유하는 Factory 클래스이다.
 */
public class EmmaDelayQueueFactory {
    
    /**
     * volatile so a thread that skips the lock sees a fully built queue, not a half-initialised
     * one.
     */
    private static volatile IBDelayQueue<FaultDelayed> faultQue = null;

    /**
     * FaultQueue 재생성시 또는 Thread 인스턴스 재생성시 Que 를 재사용하기 위해 Instance로 저장시켜준다.
     * @return IBDelayQueue<FaultDelayed>
     */
    public static IBDelayQueue<FaultDelayed> getInstance() {
        if (faultQue == null) {
            synchronized (IBDelayQueue.class) {
                // Checked again under the lock so two threads racing past the first check create
                // only one queue.
                if (faultQue == null) {
                    faultQue = new IBDelayQueue<FaultDelayed>();
                }
            }
        }
        // Once created, the same queue is returned for the life of the class; it is never
        // replaced.
        return faultQue;
    }
}
