/*
 * Checks how the Java and C language helpers split a method name into a display signature, a type
 * name and a return type. pretty joins those three with " | " so that each case needs only one
 * assertEquals. The C test first selects C and hands a typedef message to a ShadowState, because
 * the expected C signature holds parameter names and types that appear only in that typedef.
 */
package meldevan.languages;

import static org.junit.Assert.assertEquals;

import meldevan.shadow.ShadowState;

import edu.vt.cs.meldevan.xml.Messages;

import java.io.StringReader;

import org.exolab.castor.xml.Unmarshaller;
import org.junit.Test;

public class LanguageTest {

	static String pretty(Language.FormattedMethod m) {
		return m.getPrettyName() + " | " + m.getTypeName() + " | " + m.getRetType();
	}

	@Test
	public void javaFormatsMethodDescriptors() {
		Java java = new Java();
		assertEquals("boolean m(int, java.lang.String[]) | m | boolean",
				pretty(java.formatMethodSignature("m (I[Ljava/lang/String;)Z.x")));
		// A class-qualified name keeps its class in both the display signature and the type name.
		assertEquals("void Example.main() | Example.main | void",
				pretty(java.formatMethodSignature("Example.main ()V.frame")));
		assertEquals("java.lang.String[] m(int) | m | java.lang.String[]",
				pretty(java.formatMethodSignature("m (I)[Ljava/lang/String;.x")));
		// not a method: the name is kept as it is
		assertEquals("Node |  | ", pretty(java.formatMethodSignature("Node")));
		// The "static." prefix is removed from a global's type.
		assertEquals("Example", java.formatGlobalType("static.Example"));
	}

	@Test
	public void cFormatsFramesFromTheirTypedefs() throws Exception {
		Language.Settings.selectLanguage("C");
		Messages msgs = (Messages) Unmarshaller.unmarshal(Messages.class, new StringReader("<messages><message>"
				+ "<typedef name=\"sum(int*,int)\" size=\"12\">"
				+ "<field name=\"v\" offset=\"8\" size=\"4\" kind=\"formal\"><pointerto><int32/></pointerto></field>"
				+ "<field name=\"n\" offset=\"4\" size=\"4\" kind=\"formal\"><int32/></field>"
				+ "<field name=\"i\" offset=\"0\" size=\"4\" kind=\"local\"><int32/></field>"
				+ "<field name=\"r\" offset=\"0\" size=\"4\" kind=\"return\"><int64/></field>"
				+ "</typedef></message></messages>"));
		new ShadowState().processMessage(msgs.getMessage(0));
		C c = new C();
		// The formal fields v and n become the parameters, the local i is left out, and the return
		// field's int64 becomes the return type.
		assertEquals("int64 sum(int32* v,int32 n) | sum | int64", pretty(c.formatMethodSignature("sum(int*,int)")));
		// A name with no typedef keeps its text, with an empty type name and an empty return type.
		assertEquals("unknown() |  | ", pretty(c.formatMethodSignature("unknown()")));
	}
}
