/*
 * Builds HTML tooltip text for a visualizer node from the typedef named in its "type" column and
 * stores it in the "tooltip" column. Stack nodes render as a method signature from the current
 * language's formatting, with formal fields as parameters and local fields as body lines. Global
 * nodes render as a class of static fields, and heap nodes as a class listing every field.
 * getTypeForTooltip gives each field's type name, and writeStructBody writes one indented
 * declaration line per field its iterator yields.
 */
package meldevan.renderers;

import meldevan.languages.Language;
import meldevan.shadow.ShadowState;
import meldevan.utils.FieldIterator;

import edu.vt.cs.meldevan.xml.Field;
import edu.vt.cs.meldevan.xml.FieldType;
import edu.vt.cs.meldevan.xml.Typedef;
import edu.vt.cs.meldevan.xml.types.FieldKindType;

import prefuse.data.Node;

/**
 * This class is used to generate tooltips for the Visualizer.
 * 
 * @todo There is a lot of string copying here - something to consider for
 *       future optimizations.
 */
public class TooltipSupport {
	/**
	 * SHTML and EHTML wrap the whole tooltip so that the leading <html> makes it render as HTML.
	 * BRK and the non-breaking spaces give it line breaks and indentation.
	 */
	private static String SHTML = "<html> <font size=4>",
			EHTML = "</font></html>", BRK = "<br>", INDENT = "&nbsp;&nbsp;&nbsp;",
			SPACE = "&nbsp;&nbsp;";

	/**
	 * Uses up the iterator, writing INDENT, prefix, type, SPACE, name, ';' and a break for each
	 * field; a "static " prefix and an int32 field count give "static int32&nbsp;&nbsp;count;<br>"
	 * after the indent.
	 */
	private static String writeStructBody(FieldIterator it, String typeprefix) {
		StringBuilder body = new StringBuilder();

		while (it.hasNext()) {
			Field field = it.getNextField();

			body.append(INDENT).append(typeprefix).append(
					getTypeForTooltip(field.getFieldType())).append(SPACE)
					.append(field.getName()).append(';').append(BRK);

		}
		return body.toString();
	}

	/**
	 * 
	 * Sets the text for the tooltip on the given node by looking up the string
	 * stored on the "type" field. Be sure to call this method for updating the
	 * tooltip when the corresponding type changes.
	 * 
	 * @param node
	 */
	public static void setToolTip(Node node) {
		String type = node.getString("type");
		String kind = node.getString("kind");
		// This default remains only when kind is none of stack, global or heap.
		String tiptext = "Nothing to display";

		Typedef td = ShadowState.getTypedefByName(type);
		// Without a typedef, the raw type name in angle brackets is stored and the language
		// formatting is skipped.
		if (td == null) {
			node.set("tooltip", "<" + type + ">");
			return;
		}

		Language.FormattedMethod formattedType = Language.Settings.currentLanguage
				.formatMethodSignature(type);

		if ("stack".equals(kind)) {
			String ret_type = formattedType.getRetType();
			String fname = formattedType.getTypeName();
			// Escaped so that angle brackets in a generic name or return type are not taken as tags.
			ret_type = ret_type.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			fname = fname.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			tiptext = SHTML + ret_type + SPACE + fname + "(";

			// Keeps only formal fields, so the parameter list holds exactly the formals, in
			// forward iterator order.
			FieldIterator it = FieldIterator.getFieldIterator(td,
					FieldIterator.Direction.FORWARD, new FieldIterator.Predicate() {

						@Override
						public boolean include(Field field) {
							return field.getKind() == FieldKindType.FORMAL;
						}
					});

			// comma_flag puts " ," before every parameter except the first.
			boolean comma_flag = false;
			while (it.hasNext()) {
				Field field = it.getNextField();
				if (comma_flag)
					tiptext += " ,";
				tiptext += getTypeForTooltip(field.getFieldType()) + SPACE
						+ field.getName();
				comma_flag = true;
			}
			tiptext += ")";
			tiptext += "{" + BRK;
			// A second iterator over the same typedef picks out the locals for the body.
			it = FieldIterator.getFieldIterator(td, FieldIterator.Direction.FORWARD,
					new FieldIterator.Predicate() {

						@Override
						public boolean include(Field field) {
							return field.getKind() == FieldKindType.LOCAL;
						}
					});

			tiptext += writeStructBody(it, "");
			tiptext += "}" + EHTML;

		} else if ("global".equals(kind)) {

			// Global nodes use the language-formatted type name; heap nodes use the raw type
			// string.
			String fgtype = Language.Settings.currentLanguage
					.formatGlobalType(type);

			tiptext = SHTML + "class " + fgtype + BRK + "{" + BRK;
			FieldIterator it = FieldIterator.getFieldIterator(td,
					FieldIterator.Direction.FORWARD);
			tiptext += writeStructBody(it, "static ");
			tiptext += "}" + EHTML;

		} else if ("heap".equals(kind)) {
			tiptext = SHTML + "class " + type + BRK + "{" + BRK;
			FieldIterator it = FieldIterator.getFieldIterator(td,
					FieldIterator.Direction.FORWARD);
			tiptext += writeStructBody(it, "");
			tiptext += "}" + EHTML;
		}
		// intern() makes equal tooltip texts share one String instance.
		node.set("tooltip", tiptext.intern());
	}

	/**
	 * FIXME: Use formatters.
	 */
	public static String getTypeForTooltip(FieldType t) {
		// Checks the type variants in a fixed order. Arrays add "[]" per level, and pointers add
		// the current language's pointer text after the pointee's name, so an array of int32 gives
		// "int32[]".
		if (t.getArrayof() != null)
			return getTypeForTooltip(t.getArrayof().getFieldType()) + "[]";
		else if (t.getStruct() != null)
			return t.getStruct().getName();
		else if(t.getPointerto() != null)
			return getTypeForTooltip(t.getPointerto().getFieldType()) + Language.Settings.currentLanguage.pointerPrefix();
		else if (t.getChar() != null)
			return "char";
		else if (t.getFloat() != null)
			return "float";
		else if (t.getDouble() != null)
			return "double";
		else if (t.getUint8() != null)
			return "uint8";
		else if (t.getUint16() != null)
			return "uint16";
		else if (t.getUint32() != null)
			return "uint32";
		else if (t.getUint64() != null)
			return "uint64";
		else if (t.getInt8() != null)
			return "int8";
		else if (t.getInt16() != null)
			return "int16";
		else if (t.getInt32() != null)
			return "int32";
		else if (t.getInt64() != null)
			return "int64";
		// Any field type that none of the branches match raises an Error.
		throw new Error("unprintable field type: " + t);
	}

}
