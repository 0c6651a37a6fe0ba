/*
 * Holds started services in a synchronized list; executeService adds a service only if starting it
 * does not throw. shutdown stops the services in insertion order, removing each through the
 * iterator.
 */
package ib.frame.pool;

import ib.frame.exception.IBException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class IBServicePool<T extends IBService> {
	private List<T> serviceList = null;
	
	public IBServicePool(){
		serviceList = Collections.synchronizedList(new LinkedList<T>());
	}
	
	public void executeService(T service) throws IBException{
		service.startService();
		serviceList.add(service);
	}
	
	public void shutdownService(T service) {
		service.shutdownService();
		// Removes only the first element equal to service.
		serviceList.remove(service);
	}
	
	public int getSize(){
		return serviceList.size();
	}
	
	public void shutdown(){
		Iterator<T> iter = serviceList.iterator();
		IBService service;
		
		while(iter.hasNext()){
			service = iter.next();
			service.shutdownService();
			iter.remove();
		}
		
		serviceList.clear();
	}

}
