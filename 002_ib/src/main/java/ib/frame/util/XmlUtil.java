package ib.frame.util;

import ib.frame.exception.XmlParseException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlUtil {

	/**
	 * 입력 스트림의 XML 요청을 DOM 문서로 읽는다.<br>
	 * @param is XML 입력 스트림
	 * @param parser 사용할 DocumentBuilder
	 * @return Document 읽은 문서
	 * @throws XmlParseException XML 형식 오류 (오류 위치의 줄/칸 포함)
	 * @throws IOException 읽기 오류
	 */
	public static Document readXmlRequest(InputStream is, DocumentBuilder parser) throws XmlParseException, IOException {
		try {
			return parser.parse(is);
		} catch (SAXParseException e) {
			throw new XmlParseException(e.getLineNumber(), e.getColumnNumber(), "E900", "invalid xml request", e);
		} catch (SAXException e) {
			throw new XmlParseException("E900", "invalid xml request", e);
		}
	}
}
