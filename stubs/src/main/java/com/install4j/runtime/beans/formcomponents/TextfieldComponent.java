// Stand-in for install4j's API: only what the installer scripts in 001_part call (no install4j here).
package com.install4j.runtime.beans.formcomponents;

import com.install4j.api.context.Context;
import com.install4j.api.formcomponents.FormComponent;

/** text field bound to an installer variable */
public class TextfieldComponent implements FormComponent {

	private final Context context;
	private final String variableName;
	private String initialText;

	public TextfieldComponent(Context context, String variableName) {
		this.context = context;
		this.variableName = variableName;
	}

	public void setInitialText(String initialText) {
		this.initialText = initialText;
	}

	/** shows the initial text, or the variable's value when there is none, and keeps it in the variable */
	public void initalize() {
		context.setVariable(variableName, initialText != null ? initialText : context.getVariable(variableName));
	}
}
