/*
 * Downloads whatever a URL points to into a byte array: fileToBytes opens a read-only, uncached
 * connection, reads the stream to its end and returns the collected bytes, and main prints one
 * such download as hex.
 */
package ib.frame.net;

import ib.frame.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtil {
	
	public HttpUtil() {
	}

	// file read protocol
	public static byte[] fileToBytes(String urlPath)
		throws MalformedURLException, IOException
	{
		ByteArrayOutputStream baos = null;
		byte[] buf = new byte[10];

		URL url = new URL(urlPath);
		URLConnection urlc = url.openConnection();
		urlc.setAllowUserInteraction(false);
		urlc.setDoInput(true);
		urlc.setDoOutput(false);
		urlc.setUseCaches(false);
		urlc.connect();
		
		InputStream is = urlc.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		baos = new ByteArrayOutputStream();
		
		int count = 0;
		// Copies at most 10 bytes per pass, and the loop stops when read returns -1 at end of
		// stream; a 25-byte body takes three passes of 10, 10 and 5.
		while ((count = bis.read(buf)) > 0)
			baos.write(buf, 0, count);
		
		return baos.toByteArray();
	}

	/**
	* @param args
	* main
	*/
	public static void main(String[] args) throws Exception
	{
		byte[] buf = HttpUtil.fileToBytes
			("http://203.0.113.10/images/aaa.jpg");
		System.out.println(ByteUtil.byteToHex(buf));
	}
}
