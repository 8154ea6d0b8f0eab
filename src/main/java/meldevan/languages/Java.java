package meldevan.languages;

public class Java implements Language {
	public String formatGlobalType(String type) {

		if (type.startsWith("static.")) {
			// Remove the 'static.' prefix
			return type.substring("static.".length());
		}

		// Return the type unmodified
		return type;
	}

	/**
	 * Example: "m (I[Ljava/lang/String;)Z.x" yields "boolean m(int, java.lang.String[])", with
	 * name "m" and return type "boolean".
	 */
	public FormattedMethod formatMethodSignature(String method_type) {
		String ret_args = "";
		String ret_rettype = "";
		String array_string = "";
		String comma = "";

		if (method_type.lastIndexOf('.') == -1) {
			// Not a method
			return new FormattedMethod(method_type, "", "");
		}

		// Trim off everything from the last '.' on
		method_type = method_type.substring(0, method_type
				.lastIndexOf('.'));

		// Extract the first part of the type, which will be
		// the method name
		int found = method_type.indexOf('(');
		if (found == -1) {
			return new FormattedMethod(method_type, "", "");
		}

		// The name also drops the one character just before '('.
		String function_name = method_type.substring(0, found - 1);
		String signature = method_type.substring(found);


		found = signature.indexOf(')');
		if (found == -1) {
			// Can't do anything without the closing parenthesis
			return new FormattedMethod(method_type, "", "");
		}

		String args = signature.substring(0, found + 1);
		String ret = signature.substring(found + 1);

		// found == 1 means the argument list is "()".
		if (found == 1) {
			ret_args = "";
		} else {
			// Ignore the first character
			args = args.substring(1);
			while (args.charAt(0) != ')') {
				// Figure out what kind of object this is
				String type = getType(args.charAt(0));

				// '[' only adds a "[]" to the suffix. The suffix is attached to the next element
				// type and then cleared.
				if (type.compareTo("[]") == 0) {
					array_string += "[]";
					// Get rid of the first character
					args = args.substring(1);
				} else if (type.compareTo("Object") == 0) {
					// An object type runs from 'L' up to ';', and '/' is turned into '.'.
					int match = args.indexOf(';');

					ret_args += comma
							+ args.substring(1, match).replace('/', '.')
							+ array_string;
					
					array_string = "";
					
					// Skip to the next object
					args = args.substring(match + 1);

					comma = ", ";
				} else {
					ret_args += comma + type + array_string;
					array_string = "";
					// Skip to the next object
					args = args.substring(1);

					comma = ", ";
				}
			} // while
		}

		// An array return type: each leading '[' adds a "[]" after the element type.
		while (ret.charAt(0) == '[') {
			array_string += "[]";
			ret = ret.substring(1);
		}

		String type = getType(ret.charAt(0));

		if (type.compareTo("Object") != 0) {
			ret_rettype = type + array_string;
		} else {
			ret_rettype = ret.substring(1, ret.indexOf(';')).replace('/', '.') + array_string;
		}

		String ret_string = ret_rettype + " " + function_name + "("
				+ ret_args + ")";

		return new FormattedMethod(ret_string, function_name, ret_rettype);
	}

	/**
	 * Maps one descriptor character to a type name. Unknown characters map to "", and the loop
	 * then just advances past them.
	 */
	String getType(char type_id) {
		switch (type_id) {
		case 'B':
			return "byte";
		case 'C':
			return "char";
		case 'L':
			return "Object";
		case 'S':
			return "short";
		case 'F':
			return "float";
		case 'D':
			return "double";
		case 'I':
			return "int";
		case 'J':
			return "long";
		case 'Z':
			return "boolean";
		case '[':
			return "[]";
		case 'V':
			return "void";
		}

		return "";
	}

	public String pointerPrefix() {
		return "";
	}

	public int getSizeofChar() {
		return Constants.SHORT_SIZE;
	}

	public char parseCharFromByteArray(byte[] data, int offset) {
		char j = 0;
		// Little-endian: the low byte is at offset and the high byte at offset+1. For example,
		// {0x41, 0x00} gives 0x0041.
		j |= (data[offset + 1] << 8) & (0xff00);
		j |= (data[offset + 0]) & (0x00ff);
		return j;		
	}

	/**
	 * These prefixes have no trailing dot, so "static.javax..." also counts as global.
	 */
	private static String[] globalPrefixes = { "static.java", "static.sun" };
	
	public boolean isGlobalType(String type) {
		for (String prefix: globalPrefixes) {
			if (type.startsWith(prefix))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Requires one argument, the signature string to format.
	 */
	public static void main(String[] argv) {
		Java obj = new Java();
		System.out.println(obj.formatMethodSignature(argv[0]).getPrettyName());
	}
}
