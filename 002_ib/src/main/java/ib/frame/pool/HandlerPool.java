/*
 * Creates poolSize handlers up front through the subclass's createHandler and lends them from a
 * bounded blocking queue. get blocks until a handler is free and wraps an interruption in
 * IBException. put returns a handler and throws if the queue is full.
 */
package ib.frame.pool;

import ib.frame.exception.IBException;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class HandlerPool<T> {
	private LinkedBlockingQueue<T> handlers = null;

	public HandlerPool(int poolSize) throws IBException {
		handlers = new LinkedBlockingQueue<T>(poolSize);
		for(int i=0; i<poolSize; i++){
			handlers.add(createHandler());
		}
	}
	
	public T get() throws IBException{
		T res = null;
		
		try{
			res = handlers.take();
		}catch(InterruptedException e){
			throw new IBException("InterruptedException occurred when retrieve AuthHandler.", e);
		}
		
		return res;
	}
	
	public void put(T handler){
		handlers.add(handler);
	}
	
	abstract protected T createHandler() throws IBException;
}
