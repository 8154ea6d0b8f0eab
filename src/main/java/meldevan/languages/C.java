package meldevan.languages;

import meldevan.renderers.TooltipSupport;
import meldevan.shadow.ShadowState;
import meldevan.utils.FieldIterator;

import edu.vt.cs.meldevan.xml.Field;
import edu.vt.cs.meldevan.xml.Typedef;
import edu.vt.cs.meldevan.xml.types.FieldKindType;

public class C implements Language {
	public C() {
	}
	
	public String formatGlobalType(String type) {
		return type;
	}

	/**
	 * Builds "ret name(type a,type b)" from the typedef's fields. Parameters are joined by a comma
	 * with no space.
	 */
	public FormattedMethod formatMethodSignature(String type) {
		String typeName = type;
		// Stays "void" when the typedef has no RETURN field.
		String retType = "void"; // the type of the return value
		String ret_string = retType; // full string describing the return value
		String formal_params = "";
		String format_string;

		
		// Get the method type XML
		Typedef td = ShadowState.getTypedefByName(type);
		// With no typedef, the raw string becomes the pretty name, and the name and return type
		// are empty.
		if (td == null) {
			// If there is no type for this method, we can't return any
			// information about it
			return new FormattedMethod(type, "", "");
		}
		
		// Get just the name of the method
		if (type.indexOf('(') != -1) {
			// The name is everything before the first '('. A string with no '(' is used whole.
			typeName = type.substring(0, type.indexOf('('));
		}
		
		boolean first_field = true;
		// Walk the fields of the type
		FieldIterator it = FieldIterator.getFieldIterator(td,
				FieldIterator.Direction.FORWARD);
		while (it.hasNext()) {
			Field field = it.getNextField();

			if (field.getKind() == FieldKindType.RETURN) {
				ret_string = TooltipSupport.getTypeForTooltip(field
						.getFieldType());
				retType = ret_string;
			} else if (field.getKind() == FieldKindType.FORMAL) {
				if (!first_field) {
					formal_params += ",";
				}
				
				formal_params += TooltipSupport.getTypeForTooltip(field
						.getFieldType())
						+ " " + field.getName();
				
				first_field = false;
			}
		}

		format_string = ret_string + " " + typeName + "(" + formal_params + ")";

		return new FormattedMethod(format_string, typeName, retType);
	}

	
	
	public String pointerPrefix() {
		return "*";
	}

	public int getSizeofChar() {
		return Constants.CHAR_SIZE;
	}

	public char parseCharFromByteArray(byte[] data, int offset) {
		// Masking keeps bytes 0x80 and above as 128..255 instead of sign-extending them. One byte
		// per char matches CHAR_SIZE.
		return (char)(data[offset] & 0xff); 
	}

	public boolean isGlobalType(String type) {
		return false;
	}
}
