package meldevan.shadow;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import prefuse.data.Graph;
import prefuse.data.io.AbstractGraphReader;
import prefuse.data.io.DataIOException;
import prefuse.data.parser.DataParseException;
import prefuse.data.parser.DataParser;

/**
 * Reads GraphML as prefuse's reader does, and also columns of the custom types given to the
 * constructor: a key whose attr.type is a custom type's name gets that type's class, and its
 * values are read through that type's parser.
 */
public class GraphMLReader extends AbstractGraphReader {

	/** A column class, the GraphML type name it is written under, and the parser that reads it. */
	public static class CustomType {
		final String name;
		final Class type;
		final DataParser parser;

		public CustomType(String name, Class type, DataParser parser) {
			this.name = name;
			this.type = type;
			this.parser = parser;
		}
	}

	private Map<String,CustomType> byName = new HashMap<String,CustomType>();
	private Map<Class,CustomType> byClass = new HashMap<Class,CustomType>();

	public GraphMLReader(Set<CustomType> types) {
		for (CustomType t : types) {
			byName.put(t.name, t);
			byClass.put(t.type, t);
		}
	}

	public Graph readGraph(InputStream is) throws DataIOException {
		try {
			Handler handler = new Handler();
			SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
			return handler.getGraph();
		} catch (Exception e) {
			throw new DataIOException(e);
		}
	}

	private class Handler extends prefuse.data.io.GraphMLReader.GraphMLHandler {
		@Override
		protected Class parseType(String type) {
			CustomType t = byName.get(type);
			return t != null ? t.type : super.parseType(type);
		}

		@Override
		protected Object parse(String s, Class type) throws DataParseException {
			CustomType t = byClass.get(type);
			// the custom parsers cannot answer canParse, so they are called directly
			return t != null ? t.parser.parse(s) : super.parse(s, type);
		}
	}
}
