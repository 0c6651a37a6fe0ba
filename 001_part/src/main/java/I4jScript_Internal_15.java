/**
 * Turns the database code in hdnDBType, together with edtDBIP, edtDBPort and edtDBName, into a
 * JDBC driver class name in edtDBDriver and a connection URL in edtDBUrl. The code is compared as
 * a string in a chain of branches, one per database, and each branch writes both variables. A code
 * that matches no branch writes neither. It relies on hdnDBType and the port having been set by
 * the database-type choice handler before it runs, and evaluate returns null.
 */
public class I4jScript_Internal_15 extends com.install4j.runtime.installer.helper.Script {
	private void eval(com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen) throws java.lang.Exception {
		

		// Putting the literal first keeps this check from throwing when hdnDBType is unset,
		// because equals with a null argument returns false.
		if( "1".equals(context.getVariable("hdnDBType")) ) {	// Oracle
		
			context.setVariable("edtDBDriver", "oracle.jdbc.driver.OracleDriver");
			context.setVariable("edtDBUrl", "jdbc:oracle:thin:@" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + ":" + context.getVariable("edtDBName"));
			
		} else if( "2".equals(context.getVariable("hdnDBType")) ) {	// MS SQL Server 2000
		
			context.setVariable("edtDBDriver", "com.microsoft.jdbc.sqlserver.SQLServerDriver");
			context.setVariable("edtDBUrl", "jdbc:microsoft:sqlserver://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + ";SelectMethod=cursor;DatabaseName=" + context.getVariable("edtDBName"));
			
		} else if( "25".equals(context.getVariable("hdnDBType")) ) {	// MS SQL Server 2005
		
			// The 2005 driver is chosen from code 25, and then the code is stored back as 2. A
			// second run on the same context therefore takes the 2000 branch, with its older
			// driver and URL form.
			context.setVariable("hdnDBType", "2");
			context.setVariable("edtDBDriver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
			context.setVariable("edtDBUrl", "jdbc:sqlserver://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + ";SelectMethod=cursor;DatabaseName=" + context.getVariable("edtDBName"));
			
		} else if( "3".equals(context.getVariable("hdnDBType")) ) {	// MySQL
		
			context.setVariable("edtDBDriver", "org.gjt.mm.mysql.Driver");
			context.setVariable("edtDBUrl", "jdbc:mysql://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + "/" + context.getVariable("edtDBName") + "?useUnicode=true&noAccessToProcedureBodies=true&useSSL=false&connectTimeout=3000&socketTimeout=60000");
			
		} else if( "4".equals(context.getVariable("hdnDBType")) ) {	// CUBRID
		
			// Code 4 is not among the codes the database-type choice handler writes. The URL ends
			// with three empty colon-separated fields.
			context.setVariable("edtDBDriver", "cubrid.jdbc.driver.CUBRIDDriver");
			context.setVariable("edtDBUrl", "jdbc:CUBRID:" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + ":" + context.getVariable("edtDBName") + ":::");
			
		} else if( "5".equals(context.getVariable("hdnDBType")) ) {	// PostgreSQL
		
			context.setVariable("edtDBDriver", "org.postgresql.Driver");
			context.setVariable("edtDBUrl", "jdbc:postgresql://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + "/" + context.getVariable("edtDBName"));
			
		} else if( "6".equals(context.getVariable("hdnDBType")) ) {	// DB2
			
			context.setVariable("edtDBDriver", "com.ibm.db2.jcc.DB2Driver");
            context.setVariable("edtDBUrl", "jdbc:db2://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + "/" + context.getVariable("edtDBName"));
    
		} else if( "7".equals(context.getVariable("hdnDBType")) ) {	// Tibero
		
			context.setVariable("edtDBDriver", "com.tmax.tibero.jdbc.TbDriver");
			context.setVariable("edtDBUrl", "jdbc:tibero:thin:@" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + ":" + context.getVariable("edtDBName"));
		
		} else if( "8".equals(context.getVariable("hdnDBType")) ) {	// Maria
		
			context.setVariable("edtDBDriver", "org.mariadb.jdbc.Driver");
			context.setVariable("edtDBUrl", "jdbc:mariadb://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + "/" + context.getVariable("edtDBName") + "?useUnicode=true&noAccessToProcedureBodies=true&connectTimeout=3000&socketTimeout=60000");
		
		} else if( "9".equals(context.getVariable("hdnDBType")) ) {	// Sybase
		
			context.setVariable("edtDBDriver", "net.sourceforge.jtds.jdbc.Driver");
			context.setVariable("edtDBUrl", "jdbc:jtds:sybase://" + context.getVariable("edtDBIP") + ":" + context.getVariable("edtDBPort") + "/" + context.getVariable("edtDBName"));
		
		}
		

	}

	/**
	 * Only the context and screen are taken from the argument array.
	 */
	protected java.lang.Object evaluate(java.lang.Object[] args) throws java.lang.Exception {
		eval(
			 (com.install4j.api.context.InstallerContext)args[0]
			 ,(com.install4j.api.screens.InstallerScreen)args[1]
		);
		return null;
	}
}
