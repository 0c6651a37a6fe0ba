/*
 * Loads conf/emma.cf with Apache Commons Configuration, attaches a reloading strategy that watches
 * the file for changes, and prints auth.host every second forever.
 */
package ib.frame.ztest;

import ib.frame.conf.ConfigurationException;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

public class CfTest {

	public static void main(String[] args) 
						throws ConfigurationException, Exception {
		PropertiesConfiguration config = 
				new PropertiesConfiguration("conf/emma.cf");
		
		config.setReloadingStrategy(
					new FileChangedReloadingStrategy());
				

		// host is read once before the loop, so the printed value does not change even after the
		// file is reloaded.
		String host = config.getString("auth.host");
		
		while(true) {
			Thread.sleep(1000);
			
			System.out.println(host);
		}

	}

}
