/*
 * Holds started services in a synchronized map under caller-chosen keys. executeService rejects a
 * duplicate key and starts the service before storing it, so a start that throws stores nothing.
 * shutdown stops each service, removes its entry through the key iterator and then clears the map.
 */
package ib.frame.pool;

import ib.frame.exception.IBException;
import ib.frame.exception.SysException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IBServiceMap<K, T extends IBService> {
	private Map<K, T> serviceMap = null;
	
	public IBServiceMap(){
		serviceMap = Collections.synchronizedMap(new HashMap<K, T>());
	}
	
	public void executeService(K key, T service) throws IBException{
		if(serviceMap.containsKey(key)) throw new SysException("service pool already has key "+key+".");
		
		service.startService();
		serviceMap.put(key, service);
	}
	
	public void shutdownService(T service) {
		service.shutdownService();
		// Removing through the values view drops the first entry whose value equals service,
		// whatever its key.
		serviceMap.values().remove(service);
		serviceMap.remove(service);
	}
	
	public void shutdownService(K key) {
		T service = serviceMap.get(key);
		shutdownService(service);
	}
	
	public Set<K> getKeySet(){
		return serviceMap.keySet();
	}
	
	public Collection<T> getServices(){
		return serviceMap.values();
	}
	
	public int getSize(){
		return serviceMap.size();
	}
	
	public void shutdown(){
		Iterator<K> iter = serviceMap.keySet().iterator();
		K key;
		IBService service;
		
		while(iter.hasNext()){
			key = iter.next();
			service = serviceMap.get(key);
			service.shutdownService();
			iter.remove();
		}
		
		serviceMap.clear();
	}

}
