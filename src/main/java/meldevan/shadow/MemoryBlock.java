/*
 * A byte array paired with a BitSet that records which bytes have been written, so values in
 * never-written memory render as "?". writeByType stores boxed Java values little-endian at an
 * offset, and constructVal decodes a FieldType at an offset back into display strings, one per
 * array element. toString and parse convert to and from hex text with "??" for each unwritten
 * byte, and the static parser offers that conversion to prefuse.
 */
package meldevan.shadow;

import meldevan.languages.Language;
import meldevan.utils.UInteger;
import meldevan.utils.Utils;

import edu.vt.cs.meldevan.xml.Arrayof;
import edu.vt.cs.meldevan.xml.FieldType;

import java.util.BitSet;
import java.util.Formatter;

import prefuse.data.parser.DataParser;

public class MemoryBlock {
	
	/**
	 * data and initialized share indices: bit i set means data[i] has been written.
	 */
	private byte[] data;
	private BitSet initialized;
	
	/**
	 * Every byte starts unwritten.
	 */
	MemoryBlock(int length) {
		initialized = new BitSet(length);
		initialized.clear();
		data = new byte[length];
	}
	
	/**
	 * Copies the bytes and marks every one as written.
	 */
	MemoryBlock(byte[] data) {
		this(data.length);
		System.arraycopy(data, 0, this.data, 0, data.length);
		initialized.set(0, data.length);
	}
	
	/**
	 * Restores a block with a given pattern of written bits; parse uses it.
	 */
	private MemoryBlock(byte[] data, BitSet initialized) {
		this(data.length);
		System.arraycopy(data, 0, this.data, 0, data.length);
		this.initialized.clear();
		this.initialized.or(initialized);
	}
	
	
	
	
	@Override
	public String toString() {
		// Two uppercase hex digits per written byte and "??" per unwritten one, so a written 0x0A
		// followed by an unwritten byte gives "0A??". The & 0xff stops negative bytes from
		// printing sign-extended.
		StringBuffer b = new StringBuffer();
		Formatter f = new Formatter(b);
		for (int i = 0; i < data.length; i++) {
			if(initialized.get(i))
				f.format("%02X", data[i] & 0xff);
			else
				b.append("??");
		}
		return b.toString();
	}
	
	/**
	 * Reverses toString, two characters per byte: "0A??" gives a 2-byte block with data[0] = 10
	 * and only bit 0 set. A "??" pair leaves its byte zero and unmarked, and an odd trailing
	 * character is dropped by the division.
	 */
	static MemoryBlock parse(String input) {
		int len = input.length()/2;

		byte[] data = new byte[len];
		BitSet initialized = new BitSet(len);
		for (int i = 0; i < len; i++) {
			String byteStr = input.substring(2*i, 2*i+2);
			if(!"??".equals(byteStr)) {
				initialized.set(i);
				data[i] = (byte) Integer.parseInt(byteStr, 16);
			}
		}
		return new MemoryBlock(data,initialized);
	}
	
	static DataParser parser = new DataParser() {
		@Override
		public Object parse(String input) {
			return MemoryBlock.parse(input);
		}
		
		public boolean canParse(String input) { throw new Error("canParse not implemented"); }
		// format goes through toString, so its output can be read back by parse.
		public String format(Object o) {
			return o.toString();
		}
		public Class getType() {
			return MemoryBlock.class;
		}
	};
	
	/**
	 * Matches the 4 bytes constructVal reads for a pointer.
	 */
	static final int SIZEOFVOIDPTR = 4;
	/**
	 * 
	 * @param i - integer to write to memory.
	 * @param offset - offset
	 */
	private void writeInt(int i, int offset) {
		// Little-endian: 0x12345678 is stored as 78 56 34 12.
		data[offset + 0] = (byte) (i >> 0);
		data[offset + 1] = (byte) (i >> 8);
		data[offset + 2] = (byte) (i >> 16);
		data[offset + 3] = (byte) (i >> 24);
		initialized.set(offset,offset+4);
	}
	
	private void writeLong(long i, int offset) {
		for (int j = 0; j < 8; j++) {
			data[offset + j] = (byte) (i >> (8 * j));
		}
		initialized.set(offset,offset+8);
	}

	/**
	 * Stores the low 4 bytes of the long, which lets unsigned 32-bit values above
	 * Integer.MAX_VALUE be written.
	 */
	private void writeUInteger(long i, int offset) {
		for (int j = 0; j < 4; j++) {
			data[offset + j] = (byte) (i >> (8 * j));
		}
		initialized.set(offset,offset+4);
	}

	
	/**
	 * Chooses the width by boxed type: Byte and Boolean take 1 byte, Short and Character 2,
	 * Integer, Float and UInteger 4, Long and Double 8. Null writes 4 zero bytes, which decode as
	 * pointer "NULL". The caller must leave room from offset, and any other type raises an Error.
	 */
	void writeByType(Object o, int offset) {
		if(o == null) {
			writeInt(0, offset);
		} else if (o instanceof Byte) {
			data[offset] = (Byte) o;
			initialized.set(offset);
		} else if (o instanceof Integer ) {
			writeInt((Integer)o,offset);
		} else if (o instanceof Boolean) {
			data[offset] = (byte) (((Boolean) o) ? 1 : 0);
			initialized.set(offset);
		} else if (o instanceof Short) {
			short i = (Short) o;
			data[offset+0] = (byte) (i >> 0);
			data[offset+1] = (byte) (i >> 8);
			initialized.set(offset,offset+2);
		} else if (o instanceof Long) {
			writeLong((Long)o,offset);
		} else if (o instanceof Character) {
			char i = (Character) o;
			data[offset+0] = (byte) (i >> 0);
			data[offset+1] = (byte) (i >> 8);
			initialized.set(offset,offset+2);
		} else if (o instanceof Float) {
			// The raw bit conversions keep the exact bit pattern, NaN payloads included.
			writeInt(Float.floatToRawIntBits((Float)o),offset);
		} else if (o instanceof Double) {
			writeLong(Double.doubleToRawLongBits((Double)o),offset);
		} else if (o instanceof UInteger) {
			writeUInteger(((UInteger)o).getValue(),offset);
		} else throw new Error("cannot write type: " + o.getClass());
	}

	public int getLength() {
		return data.length;
	}

	public byte[] getData() {
		// Returns the internal array itself, so writes through it do not set the written bits.
		return data;
	}
	
	public String[] constructVal (FieldType type, int offset) {
		return constructVal(type,offset,-1);
	}
	
	/**
	 * One shared instance is returned for every unwritten value, so callers must not change it.
	 */
	static final String[] unInitialized = {"?"};
	
	// maxelems == -1 means no limit on the number of array elements.
	public String[] constructVal(FieldType type, int offset, int maxelems) {
		String ans = "?";
		
		// Only the first byte's bit is checked. For an array, an unwritten first byte gives this
		// single "?" rather than one entry per element.
		if(!initialized.get(offset)) 
			return unInitialized;
		if (type.getInt32() != null || type.getUint32() != null) {
			int j = 0;
			// The top byte needs no mask because the shift by 24 drops its sign-extension bits.
			// uint32 shares this path and prints unsigned, so FF FF FF FF prints as 4294967295.
			j |= (data[offset+3] << 24 ) ;
			// Lower bytes are masked because a byte promotes with sign extension: 0xFF becomes -1,
			// and & 0xFF restores 255.
			j |= (data[offset+2] << 16 ) & 0xFF0000;
			j |= (data[offset+1] << 8 ) & 0xFF00;
			j |= (data[offset + 0] ) & 0xFF;
			ans = type.getUint32() != null ? Integer.toUnsignedString(j) : Integer.toString(j);
		} else if ( type.getInt64() != null || type.getUint64() != null) {
			long j = 0L;
			// The top byte needs no mask, since the shift by 56 drops its sign-extension bits.
			j |= ((long)data[offset + 7]) << 56L;
			j |= ((long)(data[offset + 6]) & 0xFF) << 48L;
			j |= ((long)(data[offset + 5]) & 0xFF) << 40L;
			j |= ((long)(data[offset + 4]) & 0xFF) << 32L;
			j |= ((long)(data[offset + 3]) & 0xFF) << 24L;
			j |= ((long)(data[offset + 2]) & 0xFF) << 16L;
			j |= ((long)(data[offset + 1]) & 0xFF) << 8L;
			j |= ((long)(data[offset + 0]) & 0xFF);
				ans = type.getUint64() != null ? Long.toUnsignedString(j) : Long.toString(j);
		} else if (type.getPointerto() != null) {
			// pointers are read as 4 bytes
			long j = 0L;
			j |= ((long)(data[offset + 3]) & 0xFF) << 24;
			j |= ((long)(data[offset + 2]) & 0xFF) << 16;
			j |= ((long)(data[offset + 1]) & 0xFF) << 8;
			j |= ((long)(data[offset + 0]) & 0xFF);
			// A zero pointer prints "NULL"; otherwise the result is "0X" with lowercase hex, so
			// bytes 1F 00 00 00 give "0X1f".
			ans = "NULL";
			if (j != 0)
				ans = "0X" + Long.toString(j, 16);
		} else if (type.getFloat() != null) {
			// Assembled like int32, then reinterpreted as IEEE float bits.
			int j = data[offset + 3] << 24;
			j |= (data[offset + 2] << 16) & 0xFF0000;
			j |= (data[offset + 1] << 8) & 0xFF00;
			j |= (data[offset + 0]) & 0xFF;  
			Float f = Float.intBitsToFloat(j);
			ans = Float.toString(f);
		} else if (type.getDouble() != null) {
			long j = 0L;
			j |= ((long)(data[offset + 7]) << 56L);
			j |= ((long)(data[offset + 6]) & 0xFF) << 48L;
			j |= ((long)(data[offset + 5]) & 0xFF) << 40L;
			j |= ((long)(data[offset + 4]) & 0xFF) << 32L;
			j |= ((long)(data[offset + 3]) & 0xFF) << 24L;
			j |= ((long)(data[offset + 2]) & 0xFF) << 16L;
			j |= ((long)(data[offset + 1]) & 0xFF) << 8L;
			j |= ((long)(data[offset + 0]) & 0xFF);
			Double f = Double.longBitsToDouble(j);
			ans = Double.toString(f);
		} else if (type.getInt8() != null || type.getUint8() != null) {
			// int8 prints as a signed byte and uint8 as an unsigned one: FF prints "-1" or "255".
			ans = type.getUint8() != null ? Integer.toString(data[offset+0] & 0xFF) : Byte.toString(data[offset+0]);
		} else if (type.getChar() != null) {
			// Char decoding, including how many bytes it reads, is left to the current language.
			char j = Language.Settings.currentLanguage
					.parseCharFromByteArray(data, offset);
			ans = Character.toString(j);
		} else if (type.getInt16() != null || type.getUint16() != null) {
			short j = 0;
			j |= (data[offset + 1] << 8) & 0xFF00;
			j |= (data[offset + 0]) & 0xFF;
			// The & 0xFFFF makes uint16 unsigned, so FF FF prints "65535", while int16 prints
			// "-1".
			ans = type.getUint16() != null ? Integer.toString(j & 0xFFFF) : Short.toString(j);
		} else if (type.getArrayof() != null) {
			// Each element is decoded with its own field type at a stride of the element size, and
			// the count is capped at maxelems unless that is -1. Five int32 elements at offset 8
			// with maxelems 3 are read at 8, 12 and 16. An element that decodes to more than one
			// string raises an Error.
			Arrayof array = type.getArrayof();
			int initialized_value_cnt = array.getElementCount(); // FIXME: but
																// not all of
																// them are
																// initialized.
			FieldType elementType = array.getFieldType();
			int start_offset = offset;
			int incr = Utils.getFieldSize(elementType);
			if(maxelems != -1 && initialized_value_cnt > maxelems)
				initialized_value_cnt = maxelems;
			String[] ret = new String[initialized_value_cnt];
			for (int i = 0; i < initialized_value_cnt; i++) {

				String[] elem = constructVal(
						array.getElement(i).getFieldType(), start_offset);
				if (elem.length > 1)
					throw new Error("nested arrays are not supported: " + elem.length);
				ret[i] = elem[0];
				start_offset += incr;
			}
			return ret;
		} else {
			try {
			
				// An unknown type prints the type as XML and a stack trace, then ends the process.
				System.out.println("Unknown field type "
						+ Utils.renderAsXML(type) + " offset: " + offset);
				(new Throwable()).printStackTrace();
				System.out.println("Bug in Utils.getNewFieldType?");
				System.exit(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		return new String[] { ans };
	}
}
