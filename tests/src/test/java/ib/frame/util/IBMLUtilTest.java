package ib.frame.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Test;

/**
 * IBMLUtil turns HTML into IBML text (a font keeps its color, a font without one adds no element, markup characters
 * of the text are escaped) and saves IBML in the charset its header declares.
 */
public class IBMLUtilTest {

	@Test
	public void htmlBecomesIbmlThatIsSavedInItsDeclaredCharset() throws Exception {
		String ibml = IBMLUtil.convertHtml2Ibml("subject",
				"<html><body><font color=\"red\">a &amp; b</font><font size=\"2\">c &lt;d&gt;</font></body></html>").toString();
		assertTrue(ibml, ibml.contains("<body><text><font color=\"red\">a &amp; b</font></text><text>c &lt;d&gt;</text></body>"));

		File f = File.createTempFile("ibml", ".xml");
		f.deleteOnExit();
		String saved = "<?xml version=\"1.0\" encoding=\"euc-kr\"?><text>\uc548\ub155</text>";
		IBMLUtil.saveIbml2File(saved, f.getPath());
		assertEquals(saved, new String(Files.readAllBytes(f.toPath()), Charset.forName("euc-kr")));
	}
}
