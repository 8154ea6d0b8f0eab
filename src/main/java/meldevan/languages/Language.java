/*
 * Declares the operations each source language supplies: formatting method signatures and global
 * type names, pointer prefix, character size and decoding a character from raw bytes. Nested
 * classes hold formatted results, shared size constants and the globally selected implementation.
 */
package meldevan.languages;

public interface Language {
	class FormattedMethod {
		private String prettyName;
		private String typeName;
		private String retType;
		
		/**
		 * Package-private, so only implementations in this package create results.
		 */
		FormattedMethod(String prettyName, String typeName, String retType) {
			this.prettyName = prettyName;
			this.typeName = typeName;
			this.retType = retType;
		}
		
		public String getPrettyName() {
			return prettyName;
		}
		
		public String getTypeName() {
			return typeName;
		}
		
		public String getRetType() {
			return retType;
		}
	}
	
	
	class Constants {
		// Generic sizes used in various languages:
		public static int PTR_SIZE = 4;
		public static int BYTE_SIZE = 1;
		public static int CHAR_SIZE = 1;
		public static int SHORT_SIZE = 2;
		public static int INT_SIZE = 4;
		public static int LONG_SIZE = 8;
		public static int FLOAT_SIZE = 4;
		public static int DOUBLE_SIZE = 8;
	}
	
	class Settings {
		public static Language currentLanguage = null;
		/**
		 * Loads the class by simple name within this package through its no-argument constructor.
		 * Any failure becomes an Error, leaving the previous selection.
		 */
		public static void selectLanguage(String language) {
			try {
				currentLanguage = (Language)Class.forName("meldevan.languages." + language).newInstance();
				System.out.println(language + " language selected!");
			} catch (Exception e) {
				e.printStackTrace();
				throw new Error("Cannot select language " + language);
			}
		}
	}
	
	
	
	FormattedMethod formatMethodSignature(String method_type);
	String formatGlobalType(String type);
	String pointerPrefix();
	int getSizeofChar();	
	/**
	 * Reads getSizeofChar() bytes starting at offset.
	 */
	char parseCharFromByteArray(byte[] data, int offset);
	boolean isGlobalType(String type);
}
