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
	 * Builds "ret name(params)" from the typedef's fields, taken in forward order. The return type
	 * stays "void" when no RETURN field is present.
	 */
	public FormattedMethod formatMethodSignature(String type) { 
		String typeName = type;
		String retType = "void";
		String ret_string = retType;
		String formal_params = "";
		
		Typedef td = ShadowState.getTypedefByName(type);

		//If the type isn't in the ShadowState, return the type itself as the 
		//tooltip
		if(td == null) {
			return new FormattedMethod(type, "", "");
		}

		//Cut out the argument list (breaks up function names like main(int, char) into
		//main.
		if(type.indexOf('(') != -1) {
			// Only the text before the first '(' is used as the name in the output.
			typeName = type.substring(0, type.indexOf('('));
		}

		FieldIterator it = FieldIterator.getFieldIterator(td, FieldIterator.Direction.FORWARD);

		boolean first_field = true;
		while(it.hasNext()) {
			Field field = it.getNextField();

			//If the field is of kind RETURN, then it's the return value field.
			//So set the return type string.
			if(field.getKind() == FieldKindType.RETURN) {
				ret_string = TooltipSupport.getTypeForTooltip(field.getFieldType());
				retType = ret_string;
			}

			//If it's a formal parameter field, append the field to the formal
			//parameters string.
			else if(field.getKind() == FieldKindType.FORMAL) {
				// first_field only flips on FORMAL fields, so a RETURN field seen first does not
				// cause a leading comma.
				if(!first_field) {
					formal_params += ",";
				}

				formal_params += TooltipSupport.getTypeForTooltip(field.getFieldType()) + " " + 
				field.getName();

				first_field = false;
			}
		}

		//Format our string!
		String format_string = ret_string + " " + typeName + "(" + formal_params + ")";

		//Return our FormattedMethod
		return new FormattedMethod(format_string, typeName, retType);
	}
	
	public String pointerPrefix() {
		return "*";
	}
	
	public int getSizeofChar() {
		return Constants.CHAR_SIZE;
	}
	
	public char parseCharFromByteArray(byte[] data, int offset) {
		// Masking with 255 stops bytes 0x80 and above from sign-extending, so 0xE9 gives char 233,
		// not 0xFFE9.
		return (char)(data[offset] & 255);
	}
	
	public boolean isGlobalType(String type) {
		// C objects are never put in the global group.
		return false;
	}
}
