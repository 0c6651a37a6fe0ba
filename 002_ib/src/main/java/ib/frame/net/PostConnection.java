/*
 * Sends name/value pairs to a URL as an HTTP POST body. Callers add pairs with addParameter and
 * must call setParameter to encode them into the body string before sendWithParameter, which opens
 * the connection, writes that string and returns the response stream. getResponseCode reads the
 * status of that same connection, so it needs sendWithParameter to have run first.
 */
package ib.frame.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * HTTP 프로토콜 지원 클래스 
 * 
 */
public class PostConnection {
	private URL url = null;
	private URLConnection connection = null;
	private HttpURLConnection hurlc = null;
	private String targetUrl;
	/**
	 * Encoded body text, rebuilt from args on every setParameter call.
	 */
	private StringBuffer parameter = new StringBuffer();
	private StringBuffer sendBuffer = new StringBuffer();
	private Hashtable<String, String> args = new Hashtable<String, String>();
	
	public PostConnection() {
		this.targetUrl = "";
	}
	
	public PostConnection( String targetUrl ) {
		this.targetUrl = targetUrl;
	}

	public void setUrl( String targetUrl) {
		this.targetUrl = targetUrl;
	}
	
	public void addBuffer( String buf ) {
		this.sendBuffer.append( buf );
	}
	
	/**
	 * 추가된 인자들로 name=value&... 형태의 parameter 문자열을 만든다.
	 * @throws UnsupportedEncodingException 
	 */
	public void setParameter() throws UnsupportedEncodingException {
		String sep = "";
		String name = "";
		this.parameter.setLength(0);
		if ( args != null ) {
			String temp = "";
			for (Enumeration<?> enumeration = args.keys(); enumeration.hasMoreElements();) {
				name = (String) enumeration.nextElement();
				// Only values are URL-encoded as UTF-8, and names go in as given. Hashtable keys
				// do not come back in insertion order, so the pairs a=1 and b=x y may come out as
				// b=x+y&a=1.
				temp = URLEncoder.encode(args.get(name), "UTF-8");
				this.parameter.append(sep + name + "=" + temp );
				sep = "&";
			}
		}
	}
	public void clearParameter() {
		args.clear();
	}
	public void addParameter( String name, String value ) {
		args.put(name, value);
	}

	/**
	 * parameter를 POST로 전송하고 응답 스트림을 리턴한다.
	 * 
	 * @return InputStream
	 */
	public InputStream sendWithParameter() 
			throws MalformedURLException, IOException ,Exception {
		InputStream  is = null;
		this.url = new URL(this.targetUrl);
		this.connection = this.url.openConnection();

		this.hurlc = ((HttpURLConnection) this.connection);
		this.hurlc.setRequestMethod("POST");
		this.hurlc.setDoOutput(true);
		this.hurlc.setDoInput(true);
		this.hurlc.setUseCaches(false);
		this.hurlc.setDefaultUseCaches(false);

		PrintWriter out = new PrintWriter(this.hurlc	.getOutputStream());
		// println adds a line separator after the body.
		out.println(parameter.toString());
		out.close();

		is = this.hurlc.getInputStream();
		return is;
	}
	
	public int getResponseCode() throws IOException {
		return this.hurlc.getResponseCode();
	}
}
