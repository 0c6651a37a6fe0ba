/**
 * Computes the same eight "1"/"0" flags as the other checkbox script from chkSmsMt, chkMmsMt,
 * chkSmsMo and chkMmsMo, and always returns true through PrimitiveWrapper. Any flag that combines
 * two boxes uses OR, so it is "1" when at least one of them is checked. Each per-channel flag
 * mirrors a single box.
 */
public class I4jScript_Internal_14 extends com.install4j.runtime.installer.helper.Script {
	private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen, com.install4j.api.formcomponents.FormEnvironment env) throws java.lang.Exception {
					
		// Example: only chkMmsMt checked gives hdnMTSender, hdnMTReceiver and hdnMTDistributor
		// "1", hdnSMTCollector "0" and hdnMMTCollector "1".
		context.setVariable("hdnMTSender", context.getBooleanVariable("chkSmsMt") == true || context.getBooleanVariable("chkMmsMt") == true ? "1" : "0");
		context.setVariable("hdnMTReceiver", context.getBooleanVariable("chkSmsMt") == true || context.getBooleanVariable("chkMmsMt") == true ? "1" : "0");
		
		context.setVariable("hdnSMOReceiver", context.getBooleanVariable("chkSmsMo") == true ? "1" : "0");
		context.setVariable("hdnMMOReceiver", context.getBooleanVariable("chkMmsMo") == true ? "1" : "0");
		
		context.setVariable("hdnSMTCollector", context.getBooleanVariable("chkSmsMt") == true ? "1" : "0");
		context.setVariable("hdnMMTCollector", context.getBooleanVariable("chkMmsMt") == true ? "1" : "0");
		
		// With no MO box checked, hdnMODistributor, hdnSMOReceiver and hdnMMOReceiver are all "0".
		context.setVariable("hdnMTDistributor", context.getBooleanVariable("chkSmsMt") == true || context.getBooleanVariable("chkMmsMt") == true ? "1" : "0");
		context.setVariable("hdnMODistributor", context.getBooleanVariable("chkSmsMo") == true || context.getBooleanVariable("chkMmsMo") == true ? "1" : "0");
						
		return true;
	}

	protected java.lang.Object evaluate(java.lang.Object[] args) throws java.lang.Exception {
		return com.install4j.runtime.util.PrimitiveWrapper.wrap(
			eval(
				 (com.install4j.api.context.InstallerContext)args[0]
				 ,(com.install4j.api.screens.InstallerScreen)args[1]
				 ,(com.install4j.api.formcomponents.FormEnvironment)args[2]
			)
		);
	}
}
