package ib.frame.sql;

import ib.frame.constant.ConfigConst;
import ib.frame.util.XmlUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * <p>conf/ 아래의 SQL XML 파일에서 id 로 SQL 문을 찾는다.</p>
 * 
 * <pre>
 * &lt;sqls&gt;
 *     &lt;sql id="..."&gt;SELECT ...&lt;/sql&gt;
 * &lt;/sqls&gt;
 * </pre>
 */
public class SqlManagerXmlFactory {

	private static SqlManagerXmlFactory instance = null;

	/** 파일 이름별 (sql id, SqlManager) */
	private final Map<String, Map<String, SqlManager>> sqlMap = new HashMap<String, Map<String, SqlManager>>();

	private SqlManagerXmlFactory() {
	}

	public static synchronized SqlManagerXmlFactory getInstance() {
		if (instance == null) {
			instance = new SqlManagerXmlFactory();
		}
		return instance;
	}

	/**
	 * <p>XML 파일(conf/xmlFile)에서 sqlId 의 SQL 을 찾는다.</p>
	 * 
	 * @param xmlFile {@link String} conf/ 아래의 XML 파일 이름
	 * @param sqlId {@link String} sql 의 id
	 * @return {@link SqlManager}
	 * @throws SqlManagerException 파일을 읽지 못하거나 id 가 없을 때
	 */
	public synchronized SqlManager get(String xmlFile, String sqlId) throws SqlManagerException {
		Map<String, SqlManager> sqls = sqlMap.get(xmlFile);
		if (sqls == null) {
			sqls = load(ConfigConst.CF_PATH + xmlFile);
			sqlMap.put(xmlFile, sqls);
		}

		SqlManager sql = sqls.get(sqlId);
		if (sql == null) {
			throw new SqlManagerException("sql id not found : " + sqlId + " in " + xmlFile);
		}
		return sql;
	}

	private Map<String, SqlManager> load(String path) throws SqlManagerException {
		Map<String, SqlManager> sqls = new HashMap<String, SqlManager>();

		try (InputStream is = new FileInputStream(path)) {
			NodeList list = XmlUtil.readXmlRequest(is, DocumentBuilderFactory.newInstance().newDocumentBuilder())
					.getElementsByTagName("sql");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				sqls.put(e.getAttribute("id"), new SqlManager(e.getTextContent().trim()));
			}
		} catch (Exception e) {
			throw new SqlManagerException("can't load sql file : " + path, e);
		}
		return sqls;
	}
}
