/**
 * Handles a change of the database-type choice. It maps the selected label to a numeric code in
 * hdnDBType and a default port in edtDBPort, then looks up a port text field on screen "1505" and
 * calls initalize on it. The code is read later by the script that builds the driver class and
 * JDBC URL from it. Lookup or cast failures in the field step are rethrown on Windows only.
 */
public class I4jScript_Internal_13 extends com.install4j.runtime.installer.helper.Script {
	private void eval(com.install4j.api.context.Context context, com.install4j.api.formcomponents.FormComponent comp, com.install4j.api.formcomponents.FormEnvironment env, java.lang.Object newValue) throws java.lang.Exception {
		
		// A label that matches none of the nine branches changes neither variable, so the previous
		// code and port stay in place.
		if( newValue.toString().equals("Oracle") ) {
			context.setVariable("hdnDBType", "1");
			context.setVariable("edtDBPort", "1521");
		} else if( newValue.toString().equals("MSSQL2000") ) {
			context.setVariable("hdnDBType", "2");
			context.setVariable("edtDBPort", "1433");
		} else if( newValue.toString().equals("MSSQL2005") ) {
			// MSSQL2005 gets its own code 25, which the URL builder uses to pick the newer driver
			// before storing it back as 2. MySQL and Maria share port 3306.
			context.setVariable("hdnDBType", "25");
			context.setVariable("edtDBPort", "1433");
		} else if( newValue.toString().equals("MySQL") ) {
			context.setVariable("hdnDBType", "3");
			context.setVariable("edtDBPort", "3306");
		} else if( newValue.toString().equals("PostgreSQL") ) {
			context.setVariable("hdnDBType", "5");
			context.setVariable("edtDBPort", "5432");
		} else if( newValue.toString().equals("DB2") ) {
			context.setVariable("hdnDBType", "6");
			context.setVariable("edtDBPort", "50000");
		} else if( newValue.toString().equals("Tibero") ) {
			context.setVariable("hdnDBType", "7");
			context.setVariable("edtDBPort", "8629");
		} else if( newValue.toString().equals("Maria") ) {
			context.setVariable("hdnDBType", "8");
			context.setVariable("edtDBPort", "3306");
		} else if( newValue.toString().equals("Sybase") ) {
			context.setVariable("hdnDBType", "9");
			context.setVariable("edtDBPort", "3344");
		}
		
		// Both variables are written before this block, so a failure here on a non-Windows system
		// still leaves the new code and port in the context.
		try {
			com.install4j.api.screens.FormPanelContainer screen = (com.install4j.api.screens.FormPanelContainer) context.getScreenById("1505");
			com.install4j.api.formcomponents.FormEnvironment pEnv = (com.install4j.api.formcomponents.FormEnvironment)screen.getFormEnvironment();
			
			com.install4j.runtime.beans.formcomponents.TextfieldComponent edtDBPort = (com.install4j.runtime.beans.formcomponents.TextfieldComponent)pEnv.getFormComponentById("1507");
			
			edtDBPort.initalize();
	
		} catch (Exception e) {
			if (com.install4j.api.Util.isWindows()) {
				throw e;
			}
		}

	}

	protected java.lang.Object evaluate(java.lang.Object[] args) throws java.lang.Exception {
		eval(
			 (com.install4j.api.context.Context)args[0]
			 ,(com.install4j.api.formcomponents.FormComponent)args[1]
			 ,(com.install4j.api.formcomponents.FormEnvironment)args[2]
			 ,args[3]
		);
		return null;
	}
}
