/**
 * Runs when a choice component changes value. It picks a gateway charset from the selected label
 * and puts gateway host and port values into two text fields of the same form. Only the label
 * "International Message(UTF-8)" gives UTF-8; any other label gives EUC-KR, and host and port are
 * the same in both branches. The charset goes into the edtGwCharset context variable rather than a
 * field. Exceptions are rethrown only on Windows; elsewhere they end the handler quietly.
 */
public class I4jScript_Internal_11 extends com.install4j.runtime.installer.helper.Script {
	private void eval(com.install4j.api.context.Context context, com.install4j.api.formcomponents.FormComponent comp, com.install4j.api.formcomponents.FormEnvironment env, java.lang.Object newValue) throws java.lang.Exception {
		
		String edtGwIPID = "37";
		String edtGwPortID = "90";
		
		try {
			
			com.install4j.runtime.beans.formcomponents.TextfieldComponent edtGwIP = null;
			com.install4j.runtime.beans.formcomponents.TextfieldComponent edtGwPort = null;
			
			edtGwIP = (com.install4j.runtime.beans.formcomponents.TextfieldComponent)env.getFormComponentById(edtGwIPID);
			edtGwPort = (com.install4j.runtime.beans.formcomponents.TextfieldComponent)env.getFormComponentById(edtGwPortID);
				
			String strEdtGwIP = "auth.msggw.example";
			String strEdtGwPort = "12001";
			String strEdtGwCharset = "UTF-8";


			// The label is compared exactly, so a different case or spacing falls into the EUC-KR
			// branch.
			if( newValue.toString().equals("International Message(UTF-8)") ) {
				strEdtGwCharset = "UTF-8";
				strEdtGwIP = "auth.msggw.example";
				strEdtGwPort = "12001";
	
			} else {
				strEdtGwCharset = "EUC-KR";
				strEdtGwIP = "auth.msggw.example";
				strEdtGwPort = "12001";
			}
	
			edtGwIP.setInitialText(strEdtGwIP);
			edtGwPort.setInitialText(strEdtGwPort);
			context.setVariable("edtGwCharset", strEdtGwCharset);
			edtGwIP.initalize();
			edtGwPort.initalize();
	
		} catch (Exception e) {
			if (com.install4j.api.Util.isWindows()) {
				throw e;
			}
		}

	}

	/**
	 * Unpacks the arguments in a fixed order: context, component, form environment, new value. It
	 * returns null because the handler has no result.
	 */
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
