/*
 * Converts HTML into an XML markup document and can write such a document to a file encoded as
 * EUC-KR. The converters write an XML header into a StringBuffer, then run Swing's HTML parser.
 * The parser's callbacks append head, subject, body and text elements, with bold, italic,
 * underline and colored-font styling, to that same buffer. Character data and the subject are
 * escaped as XML entities before they are appended, and any failure during parsing surfaces as
 * SysException.
 */
package ib.frame.util;

import ib.frame.exception.SysException;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayDeque;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class IBMLUtil {

	// constants

	private final static String BF_AMPERSAND = "&";
	private final static String BF_LESS_THAN = "<";
	private final static String BF_GREATER_THAN = ">";
	private final static String BF_QUOTATION_MARK = "\"";
	private final static String BF_ARROW = "";
	private final static String BF_APOSTROPHE = "'";

	private final static String TO_AMPERSAND = "";
	private final static String TO_LESS_THAN = "";
	private final static String TO_GREATER_THAN = "";
	private final static String TO_QUOTATION_MARK = "&quot;";
	private final static String TO_ARROW = "";
	private final static String TO_APOSTROPHE = "&apos;";

	// constructor.
	private IBMLUtil(){
	}

	// static methods..

	public static void saveIbml2File(String ibmlBuf, String fileName) throws SysException {

		// Encodes as EUC-KR, the same encoding the XML declaration written by start names.
		byte[] b = ibmlBuf.toString().getBytes(Charset.forName("euc-kr"));
		ByteBuffer buf = ByteBuffer.allocate(b.length);
		buf.put(b);

		FileOutputStream fos = null;
		FileChannel fc = null;

		try {

			fos = new FileOutputStream(fileName);
			fc = fos.getChannel();

			// put leaves the position at the end; flip moves it back to 0 with the limit at the
			// data end, without which write would send nothing.
			buf.flip();
			fc.write(buf);

		} catch (FileNotFoundException e) {
			throw new SysException(e.getMessage(), e);
		} catch (IOException e) {
			throw new SysException(e.getMessage(), e);
		} finally {

			// Close failures are swallowed so they cannot replace a SysException already being
			// thrown.
			try {
				fos.close();
			} catch (Exception e) {
			}
			try {
				fc.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same steps as the String overload; only the source type differs.
	 */
	public static void saveIbml2File(StringBuffer ibmlBuf, String fileName) throws SysException {

		byte[] b = ibmlBuf.toString().getBytes(Charset.forName("euc-kr"));
		ByteBuffer buf = ByteBuffer.allocate(b.length);
		buf.put(b);

		FileOutputStream fos = null;
		FileChannel fc = null;

		try {

			fos = new FileOutputStream(fileName);
			fc = fos.getChannel();

			buf.flip();
			fc.write(buf);

		} catch (FileNotFoundException e) {
			throw new SysException(e.getMessage(), e);
		} catch (IOException e) {
			throw new SysException(e.getMessage(), e);
		} finally {

			try {
				fos.close();
			} catch (Exception e) {
			}
			try {
				fc.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 
	 * @param subject
	 *            - 문서 제목
	 * @param src
	 *            - 원본 문자열 값.
	 * @return
	 * @throws SysException
	 */
	public static StringBuffer convertHtml2Ibml(String subject, String src) throws SysException {

		StringBuffer sb = new StringBuffer();

		start(sb);

		try {

			// The HTML is turned into bytes and read back with the platform default charset, and
			// the true argument to parse makes the parser ignore any charset the document
			// declares.
			ByteArrayInputStream bais = new ByteArrayInputStream(src.getBytes());
			InputStreamReader reader = new InputStreamReader(bais);

			new ParserDelegator().parse(reader, new CallbackHandler(subject, sb), true);

			bais.close();
			reader.close();

			return sb;

		} catch (Exception e) {

			// The message embeds the whole input HTML.
			throw new SysException(new StringBuilder("HTML:[").append(src).append("]:")
					.append(e.getMessage()).toString(), e);
		}
	}

	/**
	 * 
	 * @param is
	 * @return
	 * @throws SysException
	 */
	public static StringBuffer convertHtml2Ibml(InputStream is) throws SysException {

		StringBuffer sb = new StringBuffer();

		// The handler gets a null subject here, so the subject element is written empty.
		IBMLUtil.start(sb);

		try {

			InputStreamReader reader = new InputStreamReader(is);

			new ParserDelegator().parse(reader, new CallbackHandler(null, sb), true);

			// The caller's stream is closed here on success; on failure it is left open.
			is.close();
			reader.close();

			return sb;

		} catch (Exception e) {
			throw new SysException(e.getMessage(), e);
		}
	}

	// private static methods ...

	private static void start(StringBuffer sb) {

		sb.append("<?xml version=\"1.0\" encoding=\"euc-kr\"?>");
		sb.append("");
		sb.append("");
		sb.append("xsi:schemaLocation=\"http://ibml.example/IBML IBML.xsd\" ");
		sb.append("");
	}

	// inner call back class.
	private static class CallbackHandler extends HTMLEditorKit.ParserCallback {

		// vars.
		private StringBuffer sb = null;
		/**
		 * Counts open styling elements: the first to open writes <text> and the last to close
		 * writes </text>, so nested styles share one text element.
		 */
		private int textDepth = 0;
		// per open font tag: whether it was written (a font without a color is not)
		private ArrayDeque<Boolean> fonts = new ArrayDeque<Boolean>();
		/**
		 * Escaped once at construction and written when the head element closes.
		 */
		private String subject = null;

		// constructor.
		public CallbackHandler(String subject, StringBuffer sb) {
			this.sb = sb;
			if (subject != null) {
				this.subject = convertChar(subject);
			}
		}

		// override methods.

		@Override
		public void handleText(char[] data, int pos) {
			boolean b = false;
			// Text outside any style gets its own text element, while text inside one joins the
			// element the outer style opened; a<b>x</b> yields
			// <text>a</text><text><bold>x</bold></text>.
			if (textDepth == 0) {
				sb.append("<text>");
				b = true;
			}
			sb.append(convertChar(data));
			if (b) {
				sb.append("</text>");
			}
		}

		@Override
		public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos) {

			if (tag == HTML.Tag.HEAD) {
				sb.append("<head>");
			}

			if (tag == HTML.Tag.BODY) {
				sb.append("<body>");
			}

			if (tag == HTML.Tag.B) {
				if (textDepth == 0) {
					sb.append("<text>");
				}
				textDepth++;
				sb.append("<bold>");
			}
			if (tag == HTML.Tag.I) {
				if (textDepth == 0) {
					sb.append("<text>");
				}
				textDepth++;
				sb.append("<italic>");
			}
			if (tag == HTML.Tag.U) {
				if (textDepth == 0) {
					sb.append("<text>");
				}
				textDepth++;
				sb.append("<underline>");
			}

			if (tag == HTML.Tag.FONT) {
				// Only fonts with a color attribute produce an element and count toward textDepth;
				// the pushed flag tells the matching end tag whether to close one, so colored and
				// uncolored nested fonts stay paired.
				fonts.push(a.getAttribute(HTML.Attribute.COLOR) != null);
				if (fonts.peek()) {
					if (textDepth == 0) {
						sb.append("<text>");
					}
					textDepth++;
					sb.append("<font color=\"");
					sb.append(a.getAttribute(HTML.Attribute.COLOR));
					sb.append("\">");
				}
			}
		}

		@Override
		public void handleEndTag(HTML.Tag tag, int pos) {

			if (tag == HTML.Tag.HEAD) {
				// The subject element is written at the end of head, after anything written inside
				// it.
				sb.append("<subject>");
				sb.append(subject == null ? "" : subject);
				sb.append("</subject>");
				sb.append("</head>");
			}

			if (tag == HTML.Tag.BODY) {
				sb.append("</body>");
				sb.append("");
			}

			if (tag == HTML.Tag.B) {
				sb.append("</bold>");
				textDepth--;
				if (textDepth == 0) {
					sb.append("</text>");
				}
			}
			if (tag == HTML.Tag.I) {
				sb.append("</italic>");
				textDepth--;
				if (textDepth == 0) {
					sb.append("</text>");
				}
			}
			if (tag == HTML.Tag.U) {
				sb.append("</underline>");
				textDepth--;
				if (textDepth == 0) {
					sb.append("</text>");
				}

			}
			// The && keeps pop from running for other tags; an end font with no open font makes
			// pop on the empty deque throw NoSuchElementException.
			if (tag == HTML.Tag.FONT && fonts.pop()) {
				sb.append("</font>");
				textDepth--;
				if (textDepth == 0) {
					sb.append("</text>");
				}
			}
		}

		@Override
		public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int pos) {

			if (tag == HTML.Tag.BR) {
				sb.append("");
			}
		}

		private String convertChar(String data) {

			if (data != null) {
				// & is replaced first so the ampersands of entities added by later replacements
				// are not escaped again; < becomes &lt;, not &amp;lt;.
				data = data.replaceAll("&", "&amp;"); // 특수치환문자 "&"
				// 치환
				data = data.replaceAll(">", "&gt;"); // 특수치환문자 ">"
				// 치환
				data = data.replaceAll("<", "&lt;"); // 특수치환문자 "<"
				// 치환
				data = data.replaceAll("\"", "&quot;"); // 특수치환문자 """
				// 치환
				data = data.replaceAll("", "");
				data = data.replaceAll("'", "&apos;"); // 특수치환문자 "'"
				// 치환
			}

			return data;
		}

		private String convertChar(char[] data) {

			String str = null;

			if (data != null) {

				// Same escaping as the String version, applied to the parser's character data.
				str = new String(data);

				str = str.replaceAll("&", "&amp;"); // 특수치환문자 "&"
				// 치환
				str = str.replaceAll(">", "&gt;"); // 특수치환문자 ">"
				// 치환
				str = str.replaceAll("<", "&lt;"); // 특수치환문자 "<"
				// 치환
				str = str.replaceAll("\"", "&quot;"); // 특수치환문자 """
				// 치환
				str = str.replaceAll("", "");
				str = str.replaceAll("'", "&apos;"); // 특수치환문자 "'"
				// 치환
			}

			return str;
		}
	}

	public static void main(String[] args) throws IOException, SysException {

		String ss = "";

		// Demo: the subject's special characters come out escaped in the subject element, and the
		// result is printed with a newline after each >.
		String ibml = convertHtml2Ibml("&>\"Test\"<", ss).toString();

		System.out.println(ibml.replaceAll(">", ">\n"));
	}
}
