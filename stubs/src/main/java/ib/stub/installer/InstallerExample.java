// Plays install4j's part for the installer scripts of 001_part (stand-in: install4j can't be had here).
package ib.stub.installer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.FormPanelContainer;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.beans.formcomponents.TextfieldComponent;
import com.install4j.runtime.installer.helper.Script;

/**
 * <pre>
 * install4j 설치 프로그램 역할: 변수와 화면(폼 컴포넌트)을 갖고 스크립트의 evaluate 를 설치 프로그램처럼 호출한다.
 * The scripts live in the default package of 001_part, so they are loaded by name (run with both jars on the class path).
 * </pre>
 */
public class InstallerExample implements InstallerContext {

	/** a screen made of form components */
	public static class Screen implements InstallerScreen, FormPanelContainer, FormEnvironment {
		final Map<String, FormComponent> components = new HashMap<>();

		public FormEnvironment getFormEnvironment() {
			return this;
		}

		public FormComponent getFormComponentById(String id) {
			return components.get(id);
		}
	}

	public final Map<String, Object> variables = new TreeMap<>();
	final Map<String, Screen> screens = new HashMap<>();
	final Screen gateway = new Screen(), modules = new Screen(), db = new Screen();
	final FormComponent dropDown = new FormComponent() {};

	public InstallerExample() {
		gateway.components.put("37", new TextfieldComponent(this, "edtGwIP"));
		gateway.components.put("90", new TextfieldComponent(this, "edtGwPort"));
		db.components.put("1507", new TextfieldComponent(this, "edtDBPort"));
		screens.put("1505", db);
	}

	public Object getVariable(String name) {
		return variables.get(name);
	}

	public boolean getBooleanVariable(String name) {
		Object v = variables.get(name);
		return Boolean.TRUE.equals(v) || "true".equals(v);
	}

	public void setVariable(String name, Object value) {
		variables.put(name, value);
	}

	public Object getScreenById(String id) {
		return screens.get(id);
	}

	/** script n's evaluate, called as install4j calls it */
	static Object evaluate(int n, Object... args) throws Exception {
		Object script = Class.forName("I4jScript_Internal_" + n).getDeclaredConstructor().newInstance();
		Method m = Script.class.getDeclaredMethod("evaluate", Object[].class);
		m.setAccessible(true);
		try {
			return m.invoke(script, (Object) args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception c ? c : e;
		}
	}

	/** gateway screen: charset drop-down changed (script 11) */
	public void chooseCharset(String choice) throws Exception {
		evaluate(11, this, dropDown, gateway, choice);
	}

	/** module screen left with these check boxes (script 12 or 14) */
	public Object checkModules(int script, boolean smsMt, boolean mmsMt, boolean smsMo, boolean mmsMo) throws Exception {
		setVariable("chkSmsMt", smsMt);
		setVariable("chkMmsMt", mmsMt);
		setVariable("chkSmsMo", smsMo);
		setVariable("chkMmsMo", mmsMo);
		return evaluate(script, this, modules, modules);
	}

	/** DB screen: type drop-down changed (script 13) */
	public void chooseDB(String choice) throws Exception {
		evaluate(13, this, dropDown, db, choice);
	}

	/** DB screen left with this address and name (script 15) */
	public void leaveDBScreen(String ip, String name) throws Exception {
		setVariable("edtDBIP", ip);
		setVariable("edtDBName", name);
		evaluate(15, this, db);
	}

	public static void main(String[] args) throws Exception {
		InstallerExample i = new InstallerExample();
		for (String charset : new String[] { "International Message(UTF-8)", "Korean(EUC-KR)" }) {
			i.chooseCharset(charset);
			System.out.println(charset + " -> " + i.variables);
		}
		i.variables.clear();
		i.checkModules(12, true, false, true, false);
		System.out.println("SMS MT, SMS MO (12) -> " + i.variables);
		i.variables.clear();
		i.checkModules(14, false, true, false, true);
		System.out.println("MMS MT, MMS MO (14) -> " + i.variables);
		for (String type : new String[] { "Oracle", "MSSQL2000", "MSSQL2005", "MySQL", "PostgreSQL", "DB2", "Tibero", "Maria", "Sybase" }) {
			i.variables.clear();
			i.chooseDB(type);
			i.leaveDBScreen("localhost", "emma");
			System.out.println(type + " -> " + i.variables);
		}
	}
}
