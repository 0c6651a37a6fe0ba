/*
 * DelayQueue whose add refuses a new element, returning false, once 1000 are held; offer and put
 * keep DelayQueue's behaviour.
 */
package ib.frame.collection;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;

public class IBDelayQueue<E extends Delayed> extends DelayQueue<E> {

	private final int MAX_VALUE = 1000;

	@Override
	public boolean add(E e) {

		if (this.size() < MAX_VALUE) {
			return super.offer(e);
		}

		return false;
	}

}
