package ib.frame.sql;

/**
 * 
 * <p>SQL XML 파일의 sql 한 건 (SqlManagerXmlFactory.get 이 돌려준다)</p>
 * 
 */
public class SqlManager {

	/** SQL 문 */
	private final String sql;

	SqlManager(String sql) {
		this.sql = sql;
	}

	/**
	 * <p>SQL 문을 반환한다.</p>
	 * 
	 * @return {@link String} SQL 문
	 */
	public String getSql() {
		return sql;
	}
}
