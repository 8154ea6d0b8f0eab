/*
 * Static helpers for sizing and building Castor-bound field type descriptions, for keying prefuse
 * items, and for converting literals and objects to text. FieldType trees are built from type-name
 * strings by getNewFieldType and sized by getFieldSize. Struct sizes come from
 * ShadowState.name2typedef, so any struct's typedef must already be registered there before it is
 * sized. Literal escaping goes through java.util.Properties in both directions, and renderAsXML
 * marshals objects with Castor.
 */
package meldevan.utils;

import meldevan.languages.Language;
import meldevan.shadow.ShadowState;

import edu.vt.cs.meldevan.xml.Arrayof;
import edu.vt.cs.meldevan.xml.Char;
import edu.vt.cs.meldevan.xml.Element;
import edu.vt.cs.meldevan.xml.FieldType;
import edu.vt.cs.meldevan.xml.Int16;
import edu.vt.cs.meldevan.xml.Int32;
import edu.vt.cs.meldevan.xml.Int8;
import edu.vt.cs.meldevan.xml.Pointerto;
import edu.vt.cs.meldevan.xml.Struct;
import edu.vt.cs.meldevan.xml.Typedef;
import edu.vt.cs.meldevan.xml.Uint16;
import edu.vt.cs.meldevan.xml.Uint32;
import edu.vt.cs.meldevan.xml.Uint8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

import prefuse.data.Node;
import prefuse.visual.VisualItem;

public class Utils {
	/**
	 * <p>
	 * returns hash key for a given item
	 */
	public static String getHashForItem(VisualItem item) {
		// The two parts are joined with no separator, so type "a" with size 12 and type "a1" with
		// size 2 both give "a12".
		return item.getString("type") + item.getInt("size");
	}

	/**
	 * <p>
	 * returns hash key for a given node
	 */
	public static String getHashForNode(Node node) {
		return node.getString("type") + node.getInt("size");
	}
	
	/**
	 * <p>
	 * returns size of the field in bytes
	 */
	public static int getFieldSize(String field) {
		// Matching is by substring, so "uint32" also contains "int32"; both give INT_SIZE. A "*"
		// is checked first, so "char*" is a pointer. Names matching none of these return 0.
		if(field.indexOf("*") != -1)
			return Language.Constants.PTR_SIZE;
		if(field.indexOf("uint32") != -1)
			return Language.Constants.INT_SIZE; 		// int32
		if(field.indexOf("int32") != -1)
			return Language.Constants.INT_SIZE;
		if(field.indexOf("float") != -1)
			return Language.Constants.FLOAT_SIZE;
		if(field.indexOf("double") != -1)
			return Language.Constants.DOUBLE_SIZE;
		if(field.indexOf("char") != -1)
			return Language.Constants.CHAR_SIZE;
		if(field.indexOf("uint8") != -1)
			return Language.Constants.BYTE_SIZE;
		if(field.indexOf("int8") != -1)
			return Language.Constants.BYTE_SIZE;
		if(field.indexOf("uint16") != -1)
			return Language.Constants.SHORT_SIZE;			// int16
		if(field.indexOf("int16") != -1)
			return Language.Constants.SHORT_SIZE;
		return 0;
	}
	
	/**
	 * <p>
	 * returns size of the field in bytes
	 */
	public static int getFieldSize(FieldType t) {
		// The first set member decides the size. An array counts as a pointer, not as its length
		// times its element size.
		if (t.getArrayof() != null) {
			return Language.Constants.PTR_SIZE;
		}
		if (t.getStruct() != null) {
			// A struct is sized by looking up its name among the registered typedefs; an unknown
			// name raises an Error rather than returning 0.
			Typedef type = ShadowState.name2typedef.get(t.getStruct().getName());
			if (type == null)
				throw new Error("Undefined typedef: " + t.getStruct().getName());
			return (int)type.getSize();
		}
		if (t.getPointerto() != null) {
			return Language.Constants.PTR_SIZE;
		}
		if (t.getChar() != null) {
			// Unlike the String overload, which uses CHAR_SIZE, this size comes from the language
			// currently selected in Language.Settings.
			return Language.Settings.currentLanguage.getSizeofChar();
		}
		if (t.getFloat() != null) {
			return Language.Constants.FLOAT_SIZE;
		}
		if (t.getDouble() != null) {
			return Language.Constants.DOUBLE_SIZE;
		}
		if (t.getUint8() != null) {
			return Language.Constants.BYTE_SIZE;
		}
		if (t.getUint16() != null) {
			return Language.Constants.SHORT_SIZE;
		}
		if (t.getUint32() != null) {
			return Language.Constants.INT_SIZE;
		}
		if (t.getUint64() != null) {
			return Language.Constants.LONG_SIZE;
		}
		if (t.getInt8() != null) {
			return Language.Constants.BYTE_SIZE;
		}
		if (t.getInt16() != null) {
			return Language.Constants.SHORT_SIZE;
		}
		if (t.getInt32() != null) {
			return Language.Constants.INT_SIZE;
		}
		if (t.getInt64() != null) {
			return Language.Constants.LONG_SIZE;
		}
		// A FieldType with none of these members set raises an Error.
		throw new Error("unprintable field type: " + t);
	}
	
	/**
	 * Type names are tried in order: exact primitive names, then a "[]" suffix, then any "*", and
	 * every other name becomes a Struct reference. For example, "int32*" gives a Pointerto
	 * wrapping an Int32 type, and "char[]" with arrlen 3 gives an Arrayof holding three char
	 * Elements with length 3.
	 */
	public static FieldType getNewFieldType(String type, int arrlen) {
		FieldType ftype = new FieldType();
		if(type.equals("double")) {
			ftype.setDouble(new edu.vt.cs.meldevan.xml.Double());
		} else if (type.equals("float")) {
			ftype.setFloat(new edu.vt.cs.meldevan.xml.Float());
		} else if (type.equals("uint32")) {
			ftype.setUint32(new Uint32());
		} else if (type.equals("int32")) {
			ftype.setInt32(new Int32());
		} else if (type.equals("uint16")) {
			ftype.setUint16(new Uint16());
		} else if (type.equals("int16")) {
			ftype.setInt16(new Int16());
		} else if (type.equals("uint8")) {
			ftype.setUint8(new Uint8());
		} else if (type.equals("int8")) {
			ftype.setInt8(new Int8());
		} else if (type.equals("char")) {
			ftype.setChar(new Char());
		} else if (type.endsWith("[]")) {
			String basic_type = type.substring(0, type.length() - 2);
			Arrayof array = new Arrayof();
			// An arrlen of zero or less adds no elements, though the length is still recorded as
			// given.
			for(int i = 0; i < arrlen; i++) {
				Element e = new Element();
				// Nested types are built with length 0, so in "int8[][]" each inner array gets no
				// elements.
				e.setFieldType(Utils.getNewFieldType(basic_type, 0));
				array.addElement(e);
			}
			array.setLength(arrlen);
			// A separate FieldType records the element type, so it is present even when the array
			// has no elements.
			array.setFieldType(Utils.getNewFieldType(basic_type, 0));
			ftype.setArrayof(array);
		} else if (type.indexOf("*") != -1) {
			Pointerto ptr = new Pointerto();
			ftype.setPointerto(ptr);
			ptr.setFieldType(Utils.getNewFieldType(type.substring(0, type.length() - 1), 0));
		} else {
			Struct struct = new Struct();
			struct.setName(type);
			ftype.setStruct(struct);
		}
		return ftype;
	}
	
	/**
	 * Integer members return their stored value directly. Pointer and array values are hex
	 * strings: "ff" gives 255, and the long is cast to int. When no value is set, or the member is
	 * some other type, the result is -1.
	 */
	public static int getPointerValue(FieldType ft) {
		if(ft.getInt8() != null) {						// int8
			return ft.getInt8().getValue();
		} else if (ft.getUint8() != null) {				// uint8
			return ft.getUint8().getValue();
		} else if (ft.getInt16() != null) {			// int16
			return ft.getInt16().getValue();
		} else if (ft.getUint16() != null) {			// uint16
			return ft.getUint16().getValue();
		} else if (ft.getInt32() != null) {				// int32
			return ft.getInt32().getValue();
		} else if (ft.getUint32() != null) {				// uint32
			return ft.getUint32().getValue();
		} else if (ft.getPointerto() != null) {			// pointer
			if(ft.getPointerto().getValue() != null)
				return (int) Long.parseLong(ft.getPointerto().getValue(), 16);
			else
				return -1;
		} else if (ft.getArrayof() != null) {			// array
			if(ft.getArrayof().getValue() != null)
				return (int) Long.parseLong(ft.getArrayof().getValue(), 16);
			else
				return -1;
		}
		return -1;
	}

	public static String unescapeLiteral(String literal) {
		Properties p = new Properties();
		try {
			p.load(new StringReader("X=" + literal));
		} catch (IOException ioe){ return ioe.getMessage(); }
		return p.getProperty("X");
	}
	
	/**
	 * Properties.store first writes a comment line, then the "X=" line, and group 1 captures the
	 * escaped value after "X=".
	 */
	static Pattern propFile = Pattern.compile("#.*\\r?\\nX=(.*)$", Pattern.CASE_INSENSITIVE);
	public static String escapeLiteral(String s) {
		Properties p = new Properties();
		// store escapes special characters such as leading spaces, '=', ':', '#' and non-ASCII
		// characters. The result therefore reads back unchanged through unescapeLiteral.
		p.put("X", s);
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		try {
			p.store(sb, null);
			Matcher m = propFile.matcher(sb.toString());
			m.find();
			return m.group(1);
		} catch (IOException ioe){ return ioe.getMessage();	}
	}
	
	public static StringBuffer renderAsXML(Object type)
			throws IOException, MarshalException, ValidationException {
		StringWriter xmlwriter = new StringWriter();
		Marshaller marshaller = new Marshaller(xmlwriter);
		marshaller.marshal(type);
		// The StringWriter's own underlying buffer is returned, holding the whole marshalled XML
		// document.
		return xmlwriter.getBuffer();
	}
}
