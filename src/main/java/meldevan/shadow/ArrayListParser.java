package meldevan.shadow;

import java.util.ArrayList;

import prefuse.data.parser.DataParser;

/**
 * Parses the string form of a list ("[a, b, c]") back into an
 * array list of strings.
 */
public class ArrayListParser {
	/**
	 * Reverses ArrayList.toString: "[a, b]" becomes ["a", "b"]. An element that itself contains a
	 * comma is split.
	 */
	static DataParser parser = new DataParser() {
		
		/* (non-Javadoc)
		 * @see prefuse.data.parser.DataParser#parse(java.lang.String)
		 * 
		 * Splits the input string at ", " separators into an array list.
		 **/
		@SuppressWarnings("unchecked")
		@Override
		public Object parse(String input) {
			// begin_index and end_index refer to the starting and ending index of
			// parts of the input string between successive commas
			int beg_index,end_index;
			beg_index = 1;//starting from 1 so as ignore [ character
			end_index = 0;
			int cnt = 0; //position of the next element in the list
			boolean is_end = false;
			ArrayList<String> list = new ArrayList<String>();
			
			 if (input.compareTo("[]")==0)
			  return list;
			
			while(true){
				// Each round takes one element and cuts input past the ", " that follows it. For
				// "[a, b]", sub is "a", input becomes "b]", then sub is "b".
				end_index = input.indexOf(',');

				//end_index is -1 when there's no ',' left,
				//so the last element ends at the ']'
				if(end_index == -1){
					end_index = input.indexOf(']');
					// If neither ',' nor ']' is left, end_index stays -1 and substring throws.
					if(end_index != -1){
						is_end = true;
					}
				}
				final String sub = input.substring(beg_index, end_index);
				list.add(cnt, sub);
				cnt++;
				if(is_end) break;
				//the '[' was already skipped with the first element,
				//so the following elements start at index 0
				input = input.substring(end_index+2);
				beg_index = 0;
			}
			return list;
		}
		
		/**
		 * Not implemented.
		 */
		public boolean canParse(String input) { throw new Error("canParse not implemented"); }
		
		public String format(Object o) {
			return o.toString();
		}
		
		/**
		 * Returns the object-type which is mapped to this parser.
		 */
		public Class getType() {
			return ArrayList.class;
		}
	};
	

}
