/*
 * Lays out and paints prefuse graph nodes that stand for memory blocks (items of kind "stack",
 * structs, arrays and single values) as boxes split into one cell per field. getRawShape asks
 * processFields for a RenderInfo that holds the cell labels, the cell extents in byte units and
 * the box totals, and caches it in itemHash under the key from Utils.getHashForItem. render reads
 * that cache back and picks a horizontal, vertical or array painter; each painter takes cell
 * values from the item's "renderval" list in field order. Byte-cell sizes live in static fields
 * shared by every instance and are measured once by compute1U. The reRender methods and
 * changeItemScale drop cache entries so the next shape request rebuilds them, and a per-node type
 * history lets toggleTypes cycle a node through the types it has been shown as.
 */
package meldevan.renderers;

import meldevan.languages.Language;
import meldevan.shadow.MemoryBlock;
import meldevan.shadow.ShadowState;
import meldevan.utils.FieldIterator;
import meldevan.utils.Utils;
import meldevan.visualizer.StateGraphView;

import edu.vt.cs.meldevan.xml.Field;
import edu.vt.cs.meldevan.xml.FieldType;
import edu.vt.cs.meldevan.xml.Typedef;
import edu.vt.cs.meldevan.xml.types.FieldKindType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import prefuse.Constants;
import prefuse.data.Node;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.util.FontLib;
import prefuse.util.GraphicsLib;
import prefuse.util.StringLib;
import prefuse.visual.VisualItem;

public class MemoryBlockRenderer extends LabelRenderer
{
	AffineTransform m_transform = new AffineTransform();
	
	/**
	 * Each constructor call overwrites this, so getRenderer returns the most recently constructed
	 * renderer.
	 */
	public static MemoryBlockRenderer myRendererRef;
	
	/*My main storage structures*/
	public StateGraphView sgvRef;
	/**
	 * Pixel width of the widest decimal string from -128 to 255 in m_font. It stays 0.0 until
	 * compute1U runs, and processFields uses that zero to detect first use.
	 */
	public static double unit_width = 0.0;
	public static double unit_height = 0.0;
	/**
	 * Pixels per byte along the vertical axis. compute1U starts it equal to unit_width, and
	 * changeItemScale overwrites it.
	 */
	public static double vertical_unit_height = 0.0;
	/**
	 * Total value width from the last RenderInfo handled by getRawShape; it feeds that call's box
	 * width.
	 */
	double value_width = 0.0;	
	/**
	 * Values stored in each item's "orientation" column and in RenderInfo.orientation.
	 */
	public static final int ORIENT_HORIZ = 1;
	public static final int ORIENT_VERT = 2;
	/**
	 * A horizontal box is unit_height times 3 tall: one row for the type name, one for field names
	 * and one for values.
	 */
	static final int HORIZ_FACTOR = 3;
	/**
	 * A vertical box is unit_width times 4 wide, whatever its fields.
	 */
	static final int VERT_FACTOR = 4;
	
	public static final String ORIENTATION = "orientation";
	/**
	 * Number of cells shown when a long array is collapsed.
	 */
	public static final int MAX_ARRAY_LEN = 5;


	public static final String TOOLTIP = "tooltip";
	
	/*Add for dashed lines */
	float[] dashPattern = { 5.0f,5.0f,5.0f,5.0f,5.0f,5.0f};
	/**
	 * Dashed 1 px stroke that drawSeparator uses for every cell divider; the pattern alternates 5
	 * px drawn and 5 px gap.
	 */
	BasicStroke bs = new BasicStroke(1.0f,BasicStroke.CAP_BUTT,BasicStroke.CAP_ROUND,1.0f,dashPattern,0.0f);
	BasicStroke bs4pt = new BasicStroke(2.0f);
	BasicStroke bsSolid = new BasicStroke();
	Font m_sans = new Font("SansSerif",Font.BOLD, 8);
	
	/**
	 * Layout cache per item key. Entries are created in processFields and removed by
	 * reRenderArray, reRenderPointer, reRenderForShowAs and changeItemScale. render throws an
	 * Error when the entry is missing, so the shape must be built first.
	 */
	private HashMap<String,RenderInfo> itemHash = 
		new HashMap<String,RenderInfo>(); 

	 /*A class for bunding up info about a field*/
	class FieldInfo{
		public String fieldName;
		public String fieldValue;
		public Dimension fieldDims;
		public int fieldSize;
		/**
		 * Set for UNKNOWN-kind fields; the vertical painter then draws neither the name nor the
		 * value, though the cell still takes its space and a value from the list.
		 */
		boolean padding;
		/**
		 * Set for RETADDR, CALLEESAVEREG and OTHERREG fields by handleGetKind.
		 */
		boolean register;
		/**
		 * Marks the label as already shortened. The painters store the shortened name back into
		 * fieldName, so later frames reuse it until the entry is rebuilt.
		 */
		boolean if_abbrev;
		
		public FieldInfo(String _fieldName, String _fieldValue,
				Dimension _fieldDims, int _fieldSize){
			this.fieldName = _fieldName;
			this.fieldValue = _fieldValue;
			this.fieldDims = _fieldDims;
			this.fieldSize = _fieldSize;
			this.if_abbrev = false;
			padding = false;
			register = false;
		}		
	}
	
	/*A class for storing all the info about an item such 
	 * as the fields, their orientations and all
	 */
	class RenderInfo{
		String typeName;
		Dimension typeDim;
		public int orientation;
		/**
		 * True for array and single-value layouts and false for struct layouts; the last
		 * assignment during a build wins.
		 */
		public boolean isSimpeType;
		Vector<FieldInfo> fieldInfo = new Vector<FieldInfo>();
		double totalWidth;
		double totalHeight;

		
		public RenderInfo(){
		}
		
		/*Getter and setter methods*/
		public Vector<FieldInfo> getFields(){
			return fieldInfo;			
		}
		
		public String getTypeName(){
			return this.typeName;
		}
		
		public Dimension getTypeDim(){
			return this.typeDim;
		}
		
		public double getTotalWidth(){
			return this.totalWidth;
		}
		
		public double getTotalHeight(){
			return this.totalHeight;
		}
		
		public int getOrientation(){
			return this.orientation;
		}
		
		public void putTypeName(String _typeName){
			this.typeName = _typeName;
		}
		
		public void putTypeDim(Dimension _typeDim){
			this.typeDim = _typeDim;
		}
		
		public void putOrientation(int _orientation){
			this.orientation = _orientation;
		}
		
		public void addTotalWidth(Double val){
			this.totalWidth += val;
		}
		
		public void addTotalHeight(Double val){
			this.totalHeight += val;
		}
		
		public void addField(FieldInfo info){
			this.fieldInfo.add(info);
		}
	}
	
	public MemoryBlockRenderer() {
		myRendererRef = this;
	}
	

	public static MemoryBlockRenderer getRenderer(){
		return myRendererRef;
	}
	
	public void registerStateGraphView(StateGraphView sgv){
		sgvRef = sgv;
	}
	
	/**
	 * Resets m_font to a fixed bold 13 pt face on every call and scales it by size when size is
	 * not 1. It then measures text split on m_delim: m_textDim.width becomes the widest line and
	 * m_textDim.height the font height times the line count, so "ab" + delim + "cd" gives 2 lines.
	 * A line wider than m_maxTextWidth (unless that is -1) is abbreviated. sb is created only at
	 * the first abbreviation, so the input is returned unchanged when nothing was shortened.
	 * m_font set here is the font that compute1U, abbreviateField and the painters later use.
	 */
	private String computeTextDimensions(String text, double size) {
		m_font = new Font("Lucida Sans Oblique", Font.BOLD, 13);
		
		if ( size != 1 ) {
			m_font = FontLib.getFont(m_font.getName(),
									m_font.getStyle(),
									size*m_font.getSize());
		}
		
		FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
		
		StringBuffer sb = null;
		int nlines = 1, w;
		int start = 0, end = text.indexOf(m_delim);
		m_textDim.width = 0;
		while ( end >= 0 ) {
			String line = text.substring(start, end);
			w = fm.stringWidth(line);
			if ( m_maxTextWidth>-1 && w>m_maxTextWidth ) {
				// Copies the lines before this one, which were left unchanged, so the rebuilt
				// string stays complete.
				if ( sb == null ) { sb = new StringBuffer(text.substring(0,start)); }
				sb.append(StringLib.abbreviate(line,fm,m_maxTextWidth));
				sb.append(m_delim);
				w = m_maxTextWidth;
			} else if ( sb != null ) {
				sb.append(line).append(m_delim);
			}
			m_textDim.width = Math.max(m_textDim.width, w);
			start = end + 1;
			end = text.indexOf(m_delim, start);
			// Each delimiter adds a line; the text after the last delimiter is handled below the
			// loop.
			++nlines;
		}
		String line = text.substring(start);
		w = fm.stringWidth(line);
		if ( m_maxTextWidth > -1 && w > m_maxTextWidth ) {
			if ( sb == null ) { sb = new StringBuffer(text.substring(0,start)); }
			sb.append(StringLib.abbreviate(line,fm,m_maxTextWidth));
			w = m_maxTextWidth;
		} else if ( sb != null ) {
			sb.append(line);
		}
		
		m_textDim.width  = Math.max(m_textDim.width, w);
		m_textDim.height = fm.getHeight() * nlines;
				
		return ( sb==null ? text : sb.toString() );
	}
	 
	/**
	 * Measures the same way as computeTextDimensions, but with the item's own font and writing
	 * into the given Dimension instead of m_textDim. my_maxTextWidth is fixed at -1, so the
	 * abbreviation branch never runs and only dim's width and height are filled.
	 */
	private void mycomputeTextDimensions(VisualItem item,String text, double size, Dimension dim) {
		int my_maxTextWidth = -1;
		
		Font my_font = item.getFont();
		if ( size != 1 ) {
			my_font = FontLib.getFont(my_font.getName(),
									my_font.getStyle(),
									size*my_font.getSize());
		}
		
		FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(my_font);
		
		StringBuffer sb = null;
		int nlines = 1, w;
		int start = 0, end = text.indexOf(m_delim);

		dim.width = 0;
		while ( end >= 0 ) {
			String line = text.substring(start, end);
			w = fm.stringWidth(line);
			if ( my_maxTextWidth>-1 && w>my_maxTextWidth ) {
				if ( sb == null ) { sb = new StringBuffer(text.substring(0,start)); }
				sb.append(StringLib.abbreviate(line,fm,my_maxTextWidth));
				sb.append(m_delim);
				w = my_maxTextWidth;
			} else if ( sb != null ) {
				sb.append(line).append(m_delim);
			}
			dim.width = Math.max(dim.width, w);
			start = end + 1;
			end = text.indexOf(m_delim, start);
			++nlines;
		}
		String line = text.substring(start);
		w = fm.stringWidth(line);
		if ( my_maxTextWidth > -1 && w > my_maxTextWidth ) {
			if ( sb == null ) { sb = new StringBuffer(text.substring(0,start)); }
			sb.append(StringLib.abbreviate(line,fm,my_maxTextWidth));
			w = my_maxTextWidth;
		} else if ( sb != null ) {
			sb.append(line);
		}
		
		dim.width  = Math.max(dim.width, w);
		dim.height = fm.getHeight() * nlines;
				
		return;
	}

	/*Calculate the dimension for writing a byte in the given font
	 *Should be called when the font or the visual items scale changes*/
	private void compute1U(){
		/*We render from -128 to 255*/
		double width = 0.0;
		double height = 0.0; 
		
		for(int i = -128; i < 256 ; i ++){
			String s = Integer.toString(i);
			width = Math.max(width,DEFAULT_GRAPHICS.getFontMetrics(m_font).stringWidth(s));
			height = DEFAULT_GRAPHICS.getFontMetrics(m_font).getHeight();
		}
		
		unit_width = width;
		unit_height = height;
		vertical_unit_height = width;
	}

	/*The item position is used as the top-left corner, alignment is ignored*/
	protected static void getAlignedPoint(Point2D p, 
			VisualItem item, double w, double h, int xAlign, int yAlign) {
		double x = item.getX();
		double y = item.getY();
		if ( Double.isNaN(x) || Double.isInfinite(x) ) x=0;
		if ( Double.isNaN(y) || Double.isInfinite(y) ) y=0;
		p.setLocation(x,y);
	}
	
	/**
	 * Runs computeTextDimensions before processFields so that m_font is set when compute1U
	 * measures on first use. Width is the value width plus 2*size*m_horizBorder, plus
	 * m_imageMargin when the value width is positive; height is the total height plus
	 * 2*size*m_vertBorder. For example, a total width of 120 with size 1, a border of 2 and a
	 * margin of 2 gives 126 px. Returns null when the item has no text or no type.
	 */
	protected Shape getRawShape(VisualItem item) {
		m_text = getText(item);
		
		if ( m_text == null ) {
			System.out.println("MemoryBlockRenderer.getRawShape: getText() returned null for "+item);
			return null;
		}
		
		double size = item.getSize();

		// get the width and height of the text string
		computeTextDimensions(m_text,size);
		
		RenderInfo rinfo = processFields(item);
		
		if(rinfo == null) {
			System.out.println("Type cant be inferred! Serious error");
			return null;
		}
		
		value_width = rinfo.getTotalWidth();
		double w = 0, h = 0;
		w = value_width + size*2*m_horizBorder+(value_width>0? m_imageMargin:0);
		h = rinfo.getTotalHeight() + size*2*m_vertBorder;
		
		getAlignedPoint(m_pt, item, w, h, m_xAlign, m_yAlign);
		// m_bbox is one shared object, so the returned shape is overwritten by the next call for
		// any item.
		if ( m_bbox instanceof RoundRectangle2D ) {
			((RoundRectangle2D)m_bbox).setRoundRect(
					m_pt.getX(), m_pt.getY(), w, h, 
					size*m_arcWidth, size*m_arcHeight);
		} else {
			m_bbox.setFrame(m_pt.getX(), m_pt.getY(), w, h);
		}
		return m_bbox;
	}

	/**
	 * Returns the cached RenderInfo when the item's key is already present, and null when the item
	 * has no "type". Otherwise it builds a new one by case: a type with no typedef and empty data
	 * gets a 4-byte "[ ]" placeholder; a type name containing "[]" gets one cell per shown
	 * element; any other type with no typedef gets one simple cell; a typedef gets one cell per
	 * field, with nested structs and arrays expanded.
	 */
	public RenderInfo processFields(VisualItem item){
		
		//one-time initialization
		RenderInfo rinfo = null;
		// Lazy one-time measurement of the byte cell; it is skipped again once unit_width is
		// non-zero.
		if(unit_width == 0.0) compute1U();
		
		String typeName = (String) item.get("type");
		if(typeName != null){
			String hashKey = Utils.getHashForItem(item);
			rinfo = itemHash.get(hashKey);
			/*Check if I have already initialized the item info*/
			if(rinfo != null){
				return rinfo;
			}
		}
		else{
			//This can occur when we are interpreting NULL field of pointer
			return rinfo;
		}
		
	
		// The entry goes into the cache before it is filled, so every later lookup sees this same
		// object.
		rinfo = new RenderInfo();
		String hashKey = Utils.getHashForItem(item);
		itemHash.put(hashKey, rinfo);
        // Adds the type to the node's history so that toggleTypes can cycle back to it.
        manageTypeHistory((Node) item, typeName);
		
		// Items of kind "stack" are laid out vertically and labelled with the current language's
		// pretty method signature; every other kind is horizontal and keeps the raw type name.
		if("stack".compareTo(item.getString("kind")) == 0){
			rinfo.putOrientation(ORIENT_VERT);
			item.setInt("orientation",ORIENT_VERT);
			rinfo.putTypeName(Language.Settings.currentLanguage.formatMethodSignature(typeName).getPrettyName());
		}
		else{
			rinfo.putOrientation(ORIENT_HORIZ);
			item.setInt("orientation",ORIENT_HORIZ);
			rinfo.putTypeName(typeName);
		}

		Dimension dim = new Dimension();
		rinfo.putTypeDim(dim);
		Typedef type = ShadowState.name2typedef.get(typeName);
		if(type == null){
			/*This can occur in case the type is char * or a pointer to something
			 * In that case the size is still 4, but it has no types 
			 */
			
			/*Empty case*/
			if(((MemoryBlock)item.get("value")).getData().length == 0){
				Dimension fielddim = new Dimension();
				/*Adding space for pointer , it might be still null , so this thing has to change, TODO FIXME*/
				/*NOTE for pointers the dimension is realtive to an item*/
				fielddim.width = (int)(4*unit_width);  
				FieldInfo finfo = new FieldInfo("[ ]",null,fielddim,4);
				rinfo.addField(finfo);
				switch(rinfo.orientation){
				case ORIENT_HORIZ:
					rinfo.addTotalWidth((double)fielddim.width);
					rinfo.addTotalHeight(unit_height*HORIZ_FACTOR);
					break;
				case ORIENT_VERT:
					rinfo.addTotalHeight((double)fielddim.width);
					rinfo.addTotalWidth(unit_width*VERT_FACTOR);
				}
				return rinfo;
			}
				
			// Array names are recognised by "[]" in the type. This branch adds width and three
			// rows of height whatever the orientation.
			if(typeName.indexOf("[]") != -1){
				int array_size = item.getInt("arrlen");
				
				boolean shortenIt = false;
                // Collapses when arraycollapse is non-zero and there are more than 5 elements. The
                // byte total is then scaled to five elements' worth: 40 bytes with arrlen 10 gives
                // (40/10)*5 = 20 bytes spread over 5 cells.
                if(item.getInt("arraycollapse") != 0 && array_size > MAX_ARRAY_LEN){
					array_size = MAX_ARRAY_LEN;
					shortenIt = true;	
					item.setInt("arraycollapse",1);
				}                

				String fieldValue = "";
				int cnt = 0;
				int size = ((MemoryBlock)item.get("value")).getData().length;
				/*TODO FIXME - Consider the case there array is already initted and there 
				 * are messages in the array already there. Devise ways to handle them
				 * later
				 */
				if(shortenIt)
				    size = (size/item.getInt("arrlen"))*MAX_ARRAY_LEN;

				while(cnt < array_size){
					Dimension fielddim = new Dimension();
					/*Might be resusing the size, TODO FIXME*/
					mycomputeTextDimensions(item,fieldValue,item.getSize(),fielddim);
					// Replaces the measured text width: each cell is its bytes per element times
					// the truncated unit width. For example, 20 bytes over 5 cells with a unit of
					// 21 px gives 4*21 = 84 px.
					fielddim.width = (size/array_size)*(int)getUnitWidth(rinfo.orientation);
					
					String fieldName = "[" + cnt + "]";
					FieldInfo finfo = new FieldInfo(fieldName,fieldValue,fielddim,size/array_size);
					rinfo.addField(finfo);
					rinfo.isSimpeType = true;
					cnt++;
				}

				// The total width uses the unrounded unit width times all shown bytes.
				rinfo.addTotalWidth(getUnitWidth(rinfo.orientation)*size);
				rinfo.addTotalHeight(unit_height*HORIZ_FACTOR);
				
				/*Leave room for the collapse/expand marker*/
				if(item.getInt("arrlen") > 4){
					rinfo.addTotalWidth(15.0);
				}
				return rinfo;
			}

			/*This should be list of simple types including char * */
			processSimpleTypes(rinfo,typeName,item.getString("name"));
			return rinfo;			
		}


		/*This is struct type*/		
		Field []f = type.getField();
		if(rinfo.getFields().size() > 0){
			rinfo.getFields().removeAllElements();
		}
		
		// A struct with no fields gets a 4-byte "No fields" cell so its box still has a visible
		// extent.
		if (f.length == 0){
			System.out.println("compensating for a zero field struct with minimum size!");
			Dimension fielddim = new Dimension();
			fielddim.width = (int)(4*getUnitWidth(rinfo.orientation));
			FieldInfo finfo = new FieldInfo("No fields",null,fielddim,4);
			rinfo.addField(finfo);
			switch(rinfo.orientation){
			case ORIENT_HORIZ:
				rinfo.addTotalWidth((double)fielddim.width);
				break;
			case ORIENT_VERT:
				rinfo.addTotalHeight((double)fielddim.width);
			}
		}
		
		// RETURN-kind fields are skipped entirely. Struct members are flattened through
		// processFieldsForStruct. Array members go to processFieldsForArray when the item's kind
		// is "stack" (descending indices, prefixed names) and to processFieldsForHeapArray
		// otherwise (ascending bare indices).
		for(int i = 0; i < f.length ; i++){
			String fieldName = f[i].getName();
			/* show the pointer prefix for struct pointer fields */

			if (f[i].getFieldType().getPointerto() != null &&
					isStarNeeded(f[i]))
				fieldName = Language.Settings.currentLanguage.pointerPrefix() + fieldName;

			String fieldValue = "";
			if(f[i].getKind() != FieldKindType.RETURN){
				if(f[i].getFieldType().getStruct() != null){
					System.out.println("Its a struct needs special processing........" + f[i].getFieldType().getStruct().getName());
					processFieldsForStruct(rinfo , f[i]);
				}
				else if(f[i].getFieldType().getArrayof() != null){
					System.out.println("Its a array, needs special processing...." + ShadowState.printType(f[i].getFieldType().getArrayof().getFieldType()));
					if(item.getString("kind").equals("stack"))
						processFieldsForArray(rinfo,f[i]);
					else
						processFieldsForHeapArray(rinfo,f[i]);
				}
				/*Big assumption - that they can be only 1,2, or 4 bytes char/byte, short and int*/
				else{
					// A field's extent along the layout axis is its byte size times the unit for
					// that orientation: a 4-byte int with a 21 px unit takes 84 px.
					switch(rinfo.orientation){
					case ORIENT_HORIZ:
						rinfo.addTotalWidth((double)f[i].getSize()*getUnitWidth(rinfo.orientation));
						break;
					case ORIENT_VERT:
						rinfo.addTotalHeight((double)f[i].getSize()*getUnitWidth(rinfo.orientation));
					}	
				
					Dimension fielddim = new Dimension();
					fielddim.width = (int)((double)f[i].getSize()*getUnitWidth(rinfo.orientation));
					
					FieldInfo finfo = new FieldInfo(fieldName,fieldValue,fielddim,(int)f[i].getSize());
					rinfo.addField(finfo);
					rinfo.isSimpeType = false;
			/*Only if the fields are those, actually set them */
					handleGetKind(finfo,f[i]);
				}
			}
		}
		/*Increase total height for horiz and width for vertical*/	
		switch(rinfo.orientation){
		case ORIENT_HORIZ:
			rinfo.addTotalHeight(unit_height*HORIZ_FACTOR);
			break;
		case ORIENT_VERT:
			rinfo.addTotalWidth(unit_width*VERT_FACTOR);
		}

		return rinfo;
	}

	/**
	 * Flattens one struct level into the parent's cells by walking the member struct's typedef
	 * fields backward. Pointer members are named "var->f" and all others "var.f". Array members
	 * expand through processFieldsForArray; every other member, including a nested struct, becomes
	 * a single cell of its byte size.
	 */
	void processFieldsForStruct(RenderInfo rinfo , Field _field){
		String type = _field.getFieldType().getStruct().getName();
		String var_name = _field.getName();
		Typedef t = ShadowState.name2typedef.get(type);
		FieldIterator it = FieldIterator.getFieldIterator(t, FieldIterator.Direction.BACKWARD);
		while(it.hasPrevious()){
			Field f = it.getPreviousField();
			String fieldName = "";
			if(f.getFieldType().getPointerto() != null){
				fieldName = var_name + "->" + f.getName();
			}
			else {
			    fieldName = var_name + "." + f.getName();
			}
				
			   
			String fieldValue = "";
			if ((f.getFieldType().getArrayof() != null))
				processFieldsForArray(rinfo,f);
			else{
				switch(rinfo.orientation){
				case ORIENT_HORIZ:
					rinfo.addTotalWidth((double)f.getSize()*getUnitWidth(rinfo.orientation));
					break;
				case ORIENT_VERT:
					rinfo.addTotalHeight((double)f.getSize()*getUnitWidth(rinfo.orientation));
				}	
				Dimension fielddim = new Dimension();
				fielddim.width = (int)((double)f.getSize()*getUnitWidth(rinfo.orientation));
				FieldInfo finfo = new FieldInfo(fieldName,fieldValue,fielddim,(int)f.getSize());
				rinfo.addField(finfo);
				rinfo.isSimpeType = false;
			}
		}
	}
	
	/**
	 * Splits an array field into element cells named by bare index, counting up from 0. The
	 * element count is the field's byte size divided by the element size: a 16-byte field of
	 * 4-byte elements gives [0] to [3], each 4 units long.
	 */
	void processFieldsForHeapArray(RenderInfo rinfo , Field field){
		// TODO FIXME - we should handle this better
		FieldType ftype = field.getFieldType().getArrayof().getFieldType();
		int size = (int)field.getSize();		
		int field_size = Utils.getFieldSize(ftype);
		int array_size = size/field_size;
		
		System.out.println("Array size - " + array_size + "Field size - " + field_size);
		int idx = array_size - 1;
		
		for(int i = 0; i <= idx; i++){
			String fieldName = "[" + i + "]";
			/*This should be the value of field_size bytes at some addresss ,TODO FIXME*/
			String fieldValue = "";
			switch(rinfo.orientation){
			case ORIENT_HORIZ:
				rinfo.addTotalWidth((double)field_size*getUnitWidth(rinfo.orientation));
				break;
			case ORIENT_VERT:
				rinfo.addTotalHeight((double)field_size*getUnitWidth(rinfo.orientation));
			}	
			Dimension fielddim = new Dimension();
			fielddim.width = (int)((double)field_size*getUnitWidth(rinfo.orientation));
			FieldInfo finfo = new FieldInfo(fieldName,fieldValue,fielddim,field_size);
			System.out.println("Field dim width is " + fielddim.width + "unit width " + unit_width);
			rinfo.addField(finfo);
			rinfo.isSimpeType = false;
		}
	}

	/**
	 * Uses the same sizing as processFieldsForHeapArray, but names each cell after the variable
	 * and adds the cells from the highest index down. A 12-byte field "a" of 4-byte elements
	 * yields a[2], a[1], a[0].
	 */
	void processFieldsForArray(RenderInfo rinfo , Field field){
		// TODO FIXME - we should handle this better
		FieldType ftype = field.getFieldType().getArrayof().getFieldType();
		int size = (int)field.getSize();		
		String var_name = field.getName();
		int field_size = Utils.getFieldSize(ftype);
		int array_size = size/field_size;
		
		System.out.println("Array size - " + array_size + "Field size - " + field_size);
		int idx;
		
		/*Elements are added from the highest index down to 0*/
		for(idx = (array_size - 1); idx >= 0; idx--){
			String fieldName = var_name + "[" + idx + "]";
			/*This should be the value of field_size bytes at some addresss ,TODO FIXME*/
			String fieldValue = "";
			switch(rinfo.orientation){
			case ORIENT_HORIZ:
				rinfo.addTotalWidth((double)field_size*getUnitWidth(rinfo.orientation));
				break;
			case ORIENT_VERT:
				rinfo.addTotalHeight((double)field_size*getUnitWidth(rinfo.orientation));
			}	
			Dimension fielddim = new Dimension();
			fielddim.width = (int)((double)field_size*getUnitWidth(rinfo.orientation));
			FieldInfo finfo = new FieldInfo(fieldName,fieldValue,fielddim,field_size);
			rinfo.addField(finfo);
			rinfo.isSimpeType = false;
		}
	}

	/**
	 * Builds a single cell named after the item, or "No Name" when the item has none, that is the
	 * type's byte size times the truncated unit width. Like the array branch, it always adds width
	 * and three rows of height whatever the orientation.
	 */
	private void processSimpleTypes(RenderInfo rinfo , String ftype, String name){
		int field_size = Utils.getFieldSize(ftype);

		System.out.println("Processing for rinfo " + rinfo + " Size " + field_size + "name " + name + "Type " + ftype);
		String fieldValue = "";
		if(name == null)
			name = "No Name";
		
		Dimension fielddim = new Dimension();
		fielddim.width = field_size*(int)getUnitWidth(rinfo.orientation);
		FieldInfo finfo = new FieldInfo(name,fieldValue,fielddim,field_size);
		rinfo.addField(finfo);
		rinfo.isSimpeType = true;
		rinfo.addTotalWidth((double)fielddim.width);
		rinfo.addTotalHeight(unit_height*HORIZ_FACTOR);
	}
	
	/**
	 * The register flag covers return addresses and saved or other registers; UNKNOWN fields
	 * become padding.
	 */
	private void handleGetKind(FieldInfo finfo,Field field){
		finfo.register = (field.getKind() == FieldKindType.RETADDR ||
				field.getKind()==FieldKindType.CALLEESAVEREG||
				field.getKind()==FieldKindType.OTHERREG);		
		if(field.getKind() == FieldKindType.UNKNOWN){
			finfo.padding = true;
			return;
		}
	}

	/**
	 * getShape builds the layout through getRawShape, so the cache lookup after it is expected to
	 * succeed. The fill is painted first, then the cell contents, then the border, so the contents
	 * never cover the border.
	 */
	public void render(Graphics2D g, VisualItem item) {
		
		RectangularShape shape = (RectangularShape)getShape(item);
		if ( shape == null ) return;
		
		item.setStrokeColor(ColorLib.rgb(100, 50, 200));
			
		/*Now its safe to render the item*/		
		RenderInfo rinfo = itemHash.get(Utils.getHashForItem(item));
		if(rinfo == null)
			throw new Error("Item not inited in render()");
		
		/*Render the item border and fill	*/
		int type = getRenderType(item);
		if ( type == RENDER_TYPE_FILL || type == RENDER_TYPE_DRAW_AND_FILL ) {
			GraphicsLib.paint(g, item, shape, getStroke(item), RENDER_TYPE_FILL);
		}
		// Collapsed items that have children get a 6 px stroke, which the border drawn at the end
		// picks up through getStroke.
		if(item.getInt("collapseview")>0 && ((Node)item).getOutDegree() > 0){
			item.setStroke(new BasicStroke(6.0f));
		}else{
			item.setStroke(new BasicStroke());
		}
		
		/*Now there are a few things to consider
		 * 1. If its an array of simple types, then we want to render it differently
		 * 2. If the orientation of the item is horizontal or vertical
		 */
		
		
		if(item.getInt("arrlen") <= 0 || item.getString("type").indexOf("[]") == -1){
			if(item.getInt("orientation") == ORIENT_HORIZ){
				renderTypeFieldAndValuesHorizontal(g, item,rinfo);
			}
			else 
				renderTypeFieldAndValuesVertical(g, item,rinfo);
		}
		else
			/*Since its an array - render accordingly*/
			renderTypeFieldAndValuesHorizontalArrays(g, item,rinfo);
		
		   
		/*Border is drawn at last, so they dont ever get overwritten.*/
		if (type == RENDER_TYPE_DRAW || type == RENDER_TYPE_DRAW_AND_FILL) {
			GraphicsLib.paint(g, item, shape, getStroke(item), RENDER_TYPE_DRAW);
		}
	}

	/**
	 * Paints the header row, with the type name shortened to the box width and a dashed line below
	 * it, then the cells from left to right. Each cell starts where the previous one ended (x +
	 * tw); its name is drawn on the second text row and its value on the third, with a dashed
	 * divider 2 px left of the cell. Values are taken from "renderval" one per field, so that
	 * list's order must match the field order.
	 */
	private void renderTypeFieldAndValuesHorizontal(Graphics2D g,
			VisualItem item, RenderInfo rinfo){

		RectangularShape shape = (RectangularShape)getShape(item);
		if ( shape == null ) return;
		
		double size = item.getSize();

		// fast rounding, faster than using Math.floor()
		boolean useInt = (1.5 > Math.max(g.getTransform().getScaleX(),
				g.getTransform().getScaleY()));
		
		// get the origin for the text
		double x = (shape.getMinX() + size*m_horizBorder);
		double y = (shape.getMinY() + size*m_vertBorder);
		
		//Now render the type
		String typeName = rinfo.getTypeName();
		
		typeName = abbreviateField((Node) item,typeName,(int)shape.getWidth());
		
		int textColor = item.getTextColor();
		// A text colour of 0 is fully transparent in ARGB, so it is replaced by opaque black.
		if ( textColor == 0 ) textColor = Color.black.getRGB();
		if ( typeName != null && ColorLib.alpha(textColor) > 0 ) {
			g.setPaint(ColorLib.getColor(textColor));
			g.setFont(m_font);
			FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
			double tw = rinfo.getTypeDim().getWidth() ;
			x += (shape.getWidth()-tw)/2;
			y += fm.getAscent();
			
			drawString(g, fm, typeName, useInt, x, y, tw);
			
			// Ascent/4 below the baseline keeps the divider just under the type name's glyphs.
			drawSeparator(g, shape, ORIENT_VERT, 0, (y+(fm.getAscent())/4));//Fontmetrics get ascent returns 6 for font size 8
		}
		
		//Now render the fields
		x = shape.getMinX() + size*m_horizBorder;		
		Iterator<FieldInfo> it = rinfo.getFields().iterator();
		@SuppressWarnings("unchecked")
		ArrayList<String> alist = (ArrayList<String>) item.get("renderval");
		Iterator<String> alist_it = alist.iterator();
		double nxtX = x;
		while(it.hasNext()){			
			FieldInfo finfo = it.next();
			String fieldName = finfo.fieldName;
			String fieldValue = null;
			Dimension dim = finfo.fieldDims;
			if ( ColorLib.alpha(textColor) > 0 ) {
				g.setPaint(ColorLib.getColor(textColor));
				g.setFont(m_font);
				FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
				
				double tw = dim.getWidth();
				int lh = fm.getHeight();
				
				//TODO - doesn't work for rendering pages	
				y = shape.getMinY() + size*m_vertBorder;
				y += (fm.getAscent()+lh);
				x = nxtX ;
				if(alist_it.hasNext()){
					fieldValue = alist_it.next();
				}
				
			    if(fieldName != null){
			    	// The name is shortened to the cell width once, then stored back for later
			    	// frames.
			    	if(!finfo.if_abbrev){
			    		fieldName = abbreviateField((Node) item,fieldName,(int)tw);
			    		finfo.fieldName = fieldName;
			    		finfo.if_abbrev = true;
			    	}
					drawString(g, fm, fieldName, useInt, x, y, tw);
					/*We have value in this method only for simple types*/
					if(fieldValue != null){
						fieldValue = formatUnprintableChars(fieldValue);
						drawString(g, fm, fieldValue, useInt, x , y+lh, tw);
					}
					drawSeparator(g,shape,ORIENT_HORIZ,lh,x-2);
					nxtX = x+tw;
				}
				else{
					// A value with no name is drawn across the full box width, and x does not
					// advance for that cell.
					if(fieldValue != null){
						fieldValue = formatUnprintableChars(fieldValue);
						drawString(g, fm, fieldValue, useInt, x , y+lh, shape.getWidth());
					}
				}
			}
		}
		
		if(((Node)item).getOutDegree() > 0)
			drawExpandBox(shape,g,item); 
		
	}
	
	/**
	 * Paints the type name rotated along the left edge and stacks the cells from top to bottom,
	 * using each cell's width as its height. Text sits at the middle of the cell, moved up one
	 * line: with nxtY 10, lh 12 and tw 84, y is 22, the name is drawn at 22+42-12 = 52 and the
	 * next cell starts at 94, which is 10 + 84. Dividers are drawn only between cells.
	 */
	private void renderTypeFieldAndValuesVertical(Graphics2D g, VisualItem item, RenderInfo rinfo) {
		RectangularShape shape = (RectangularShape)getShape(item);
		if ( shape == null ) return;
		
		double size = item.getSize();

		// fast rounding, faster than using Math.floor()
		boolean useInt = (1.5 > Math.max(g.getTransform().getScaleX(),
				g.getTransform().getScaleY()));
		
		// get the origin for the text
		double x = (shape.getMinX() + size*m_horizBorder);
		double y = (shape.getMinY() + size*m_vertBorder);

		//Now render the type
		String typeName = rinfo.getTypeName();
		// Stack items were already pretty-formatted in processFields; here the same formatting
		// runs on the stored name again before the name is shortened to the box height.
		typeName = Language.Settings.currentLanguage.formatMethodSignature(typeName).getPrettyName();
		typeName = abbreviateField((Node) item,typeName,(int)shape.getHeight());
		renderVerticalText(g,shape,typeName);
		
		int textColor = item.getTextColor();
		
		//Now render the fields
		x = shape.getMinX() + size*m_horizBorder;		
		
		Iterator<FieldInfo> it = rinfo.getFields().iterator();
		@SuppressWarnings("unchecked")
		ArrayList<String> alist = (ArrayList<String>) item.get("renderval");
		Iterator<String> alist_it = alist.iterator();
		
		//Fields are stacked one below the other

		double nxtY = y;
		while(it.hasNext()){
			FieldInfo finfo = it.next();
			String fieldName = finfo.fieldName;
			String fieldValue = null;
			Dimension dim = finfo.fieldDims;
						
			if ( textColor == 0 ) textColor = Color.black.getRGB();
			if ( ColorLib.alpha(textColor) > 0 ) {
				g.setPaint(ColorLib.getColor(textColor));
				g.setFont(m_font);
				FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
				//Added for adding white colour for dashed lines
				g.setColor(Color.WHITE);
				
				double tw = dim.getWidth();
				int lh = fm.getHeight();
				x = shape.getMinX() + size*m_horizBorder;
				y = nxtY + (lh) ;
				
				//Centre the text in the field, shifted up by one line
				double txt_y = y + (tw/2) - 1*lh;
				
				if(alist_it.hasNext()){
					fieldValue = alist_it.next();
				}
				if(fieldName != null && !finfo.padding){
					if(!finfo.if_abbrev){
						// A size of 0 makes abbreviateField use the box width.
						fieldName = abbreviateField((Node)item,fieldName,0);
						finfo.fieldName = fieldName;
						finfo.if_abbrev = true;
					}
					drawString(g, fm, fieldName, useInt, x , txt_y, shape.getWidth());
				}
				
				if(fieldValue != null && !finfo.padding){
					drawString(g, fm, fieldValue, useInt, x , txt_y+lh, shape.getWidth());
				}

				nxtY = y + tw - lh;
				
				if(it.hasNext())
					drawSeparator(g,shape,ORIENT_VERT,0,nxtY);
			}			
		}
		
		if(((Node)item).getOutDegree() > 0)
			drawExpandBox(shape,g,item);
		
	}

	/**
	 * Same header and cell layout as the horizontal painter, plus a marker after the last cell for
	 * arrays longer than 4. The marker is ">" when arraycollapse is 1 and "<" otherwise, and is
	 * drawn at the y left by the last cell. Values with no name are drawn without
	 * formatUnprintableChars.
	 */
	private void renderTypeFieldAndValuesHorizontalArrays(Graphics2D g,
			VisualItem item, RenderInfo rinfo){

		RectangularShape shape = (RectangularShape)getShape(item);
		if ( shape == null ) return;
		
		double size = item.getSize();

		// fast rounding, faster than using Math.floor()
		boolean useInt = (1.5 > Math.max(g.getTransform().getScaleX(),
				g.getTransform().getScaleY()));
		
		// get the origin for the text
		double x = (shape.getMinX() + size*m_horizBorder);
		double y = (shape.getMinY() + size*m_vertBorder);
		
		//Now render the type
		String typeName = rinfo.getTypeName();
		
		typeName = abbreviateField((Node)item,typeName,(int)shape.getWidth());
		
		int textColor = item.getTextColor();
		if ( textColor == 0 ) textColor = Color.black.getRGB();
		if ( typeName != null && ColorLib.alpha(textColor) > 0 ) {
			g.setPaint(ColorLib.getColor(textColor));
			g.setFont(m_font);
			FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
			double tw = rinfo.getTypeDim().getWidth() ;
			x += (shape.getWidth()-tw)/2;
			y += fm.getAscent();
			
			drawString(g, fm, typeName, useInt, x, y, tw);
			
			drawSeparator(g, shape, ORIENT_VERT, 0, (y+(fm.getAscent())/4));//Fontmetrics get ascent returns 6 for font size 8
		}
		
		//Now render the fields
		x = shape.getMinX() + size*m_horizBorder;		
		Iterator<FieldInfo> it = rinfo.getFields().iterator();
		@SuppressWarnings("unchecked")
		ArrayList<String> alist = (ArrayList<String>) item.get("renderval");
		Iterator<String> alist_it = alist.iterator();
		double nxtX = x;
		//Needed later
		FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
		int lh = fm.getHeight();
		
		while(it.hasNext()){			
			FieldInfo finfo = it.next();
			String fieldName = finfo.fieldName;
			String fieldValue = null;
			Dimension dim = finfo.fieldDims;
			if ( ColorLib.alpha(textColor) > 0 ) {
				g.setPaint(ColorLib.getColor(textColor));
				g.setFont(m_font);
				
				double tw = dim.getWidth();
				
				//TODO - doesn't work for rendering pages	
				y = shape.getMinY() + size*m_vertBorder;
				y += (fm.getAscent()+lh);
				x = nxtX ;
				if(alist_it.hasNext()){
					fieldValue = alist_it.next();
				}
				
			    if(fieldName != null){
			    	if(!finfo.if_abbrev){
			    		fieldName = abbreviateField((Node) item,fieldName,(int)tw);
			    		finfo.fieldName = fieldName;
			    		finfo.if_abbrev = true;
			    	}
					drawString(g, fm, fieldName, useInt, x, y, tw);
					/*We have value in this method only for simple types*/
					if(fieldValue != null){
						fieldValue = formatUnprintableChars(fieldValue);
						drawString(g, fm, fieldValue, useInt, x , y+lh, tw);
					}
					drawSeparator(g,shape,ORIENT_HORIZ,lh,x-2);
					nxtX = x+tw;
				}
				else{
					if(fieldValue != null){
						drawString(g, fm, fieldValue, useInt, x , y+lh, shape.getWidth());
					}
				}
			} //end if
		}//end while
		/*Draw the collapse/expand marker for long arrays*/
		g.setFont(m_font);
		g.setPaint(ColorLib.getColor(textColor));
		if(item.getInt("arrlen") > 4){
			if(item.getInt("arraycollapse") == 1){
				drawSeparator(g,shape,ORIENT_HORIZ,lh,nxtX-2);
				drawString(g, fm, ">", useInt , nxtX-3 , y+2 , getUnitWidth(rinfo.orientation));
			}
			else{
				drawSeparator(g,shape,ORIENT_HORIZ,lh,nxtX-2);
				drawString(g, fm, "<", useInt , nxtX-3 , y+2 , getUnitWidth(rinfo.orientation));
			}
		}
		
	}

	/**
	 * Only a value that is exactly the single character 0 or 1 is replaced by the visible text
	 * "\0" or "\1"; longer strings pass through as they are.
	 */
	private String formatUnprintableChars(String fieldValue){
		if(fieldValue.equals(Character.toString((char)0)))
			return "\\0";
		if(fieldValue.equals(Character.toString((char)1)))
			return "\\1";
		/*TODO Add rest too*/
		return fieldValue;
	}
	
	/**
	 * Places the text within [x, x+w] according to m_hTextAlign. With CENTER and w narrower than
	 * the text, the text starts left of x. An alignment other than LEFT, RIGHT or CENTER throws
	 * IllegalStateException.
	 */
	private final void drawString(Graphics2D g, FontMetrics fm, String text,
			boolean useInt, double x, double y, double w)
	{
		double tx;
		switch ( m_hTextAlign ) {
		case Constants.LEFT:
			tx = x; break;
		case Constants.RIGHT:
			tx = x + w - fm.stringWidth(text); break;
		case Constants.CENTER:
			tx = x + (w - fm.stringWidth(text))/2; break;
		default:
			throw new IllegalStateException(
					"Unrecognized text alignment setting.");
		}
		if ( useInt )
			g.drawString(text, (int)tx, (int)y);
		else
			g.drawString(text, (float)tx, (float)y);
	}

	/**
	 * ORIENT_HORIZ draws a vertical line at x = end, from start_offset below the top down to the
	 * bottom; any other value draws a horizontal line across the box width at y = end. The colour
	 * is restored afterwards, but g keeps the dashed stroke.
	 */
	private void drawSeparator(Graphics2D g,RectangularShape shape,int orientation,
			double start_offset,double end){
		Color c = g.getColor();
		g.setColor(ColorLib.getColor(0,0,190));


		double starty , endy , endx, startx;
		if(orientation == ORIENT_HORIZ){
			starty = start_offset + shape.getMinY();
			endy = starty + shape.getHeight() - start_offset;
			endx = end;
			startx = end;
		}
		else{
			startx =  shape.getMinX();
			endx = startx + shape.getWidth();
			endy = end;
			starty = end;
		}
		//Added to make the separator dashed
		g.setStroke(bs);
		g.drawLine((int)startx, (int)starty,(int)endx,(int)endy);
		g.setColor(c);
	}

	/**
	 * Draws a 10 px rounded square 12 px in from the right edge and 2 px below the top, on a copy
	 * of g so that its colour and stroke do not carry over.
	 */
	private void drawExpandBox(RectangularShape shape,Graphics2D g, VisualItem item){
		Graphics2D newg = (Graphics2D) g.create();
		newg.setColor(ColorLib.getColor(0,0,190));
		newg.setStroke(new BasicStroke());
		newg.drawRoundRect((int)(shape.getMaxX()-12), (int)shape.getMinY()+2, 10, 10, 5, 5);
		newg.dispose();
	}
	
	//Toggle orientation for the item and render it
	public void toggleOrientation(VisualItem item){
		int orientation = item.getInt("orientation");
		String typeName = item.getString("type");
		RenderInfo rinfo = itemHash.get(Utils.getHashForItem(item));
		
		if(orientation == ORIENT_HORIZ){
			item.setInt("orientation",ORIENT_VERT);
			rinfo.totalHeight = rinfo.totalWidth;
			rinfo.totalWidth = unit_width * VERT_FACTOR ;
		}
		else{
			item.setInt("orientation",ORIENT_HORIZ);
			rinfo.totalWidth = rinfo.totalHeight;
			rinfo.totalHeight = unit_height * HORIZ_FACTOR;
		}
	}
	
	/**
	 * A plain Node is mapped to its VisualItem through the registered view's visual graph, so
	 * registerStateGraphView must have run first. Characters are dropped from the end one at a
	 * time until the value plus "..." fits within size pixels, and "..." is appended only if
	 * anything was dropped. If even "..." does not fit, the result is "..." alone.
	 */
	public String abbreviateField(Node node,String value,int size){
		FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
		VisualItem item = null;
		boolean if_shortened = false;
		
		if(node instanceof VisualItem)
			item = (VisualItem) node;
		else if(node instanceof Node)
			item = (VisualItem) sgvRef.getVisualGraph().getNode(node.getRow());
		
		RectangularShape shape = (RectangularShape)getShape(item);
		double width;
		
		if(size == 0){
			//Has to be the Case of vertical items
			size = (int)shape.getWidth();
		}
		
		/*value - the field name
		 * size - the available width
		 * All in pixels
		 */
		if(node.getInt(ORIENTATION) == ORIENT_VERT){
			while( value.length() > 0 && 
					fm.stringWidth(value+"...") > size ){
				value = value.substring(0,value.length()-1);
				if_shortened = true;
			}
		}
		else{
			width = size;
				
			while( value.length() > 0 && fm.stringWidth(value+"...") > width ){
				value = value.substring(0,value.length()-1);
				if_shortened = true;
			}
		}
		if(if_shortened)
			value += "...";
		return value;
	}

	/*ROTATE THE STRING AND RENDER IT*/
	void renderVerticalText(Graphics2D g,RectangularShape shape,String str){
		Graphics2D newg = (Graphics2D) g.create();
		newg.setColor(ColorLib.getColor(0,0,190));

		AffineTransform at = newg.getTransform();
		at.translate(shape.getMinX() , shape.getMaxY());
		at.rotate(-Math.PI / 2);
		newg.setTransform(at);
		newg.setFont(m_font);
		newg.drawString(str, (((int)shape.getHeight()-DEFAULT_GRAPHICS.getFontMetrics(m_font).stringWidth(str))/2), -3);
		newg.dispose();
	}
	
	/**
	 * Dropping the entry makes the next shape request rebuild the layout, for example after
	 * "arraycollapse" changes.
	 */
	public void reRenderArray(VisualItem item){
		String hashKey = Utils.getHashForItem(item);
		itemHash.remove(hashKey);
	}
	
	/**
	 * The cache key is taken before the type column changes. processFields adds the new type to
	 * the history when it rebuilds the entry.
	 */
	public void reRenderPointer(Node node, String newType){
		String hashKey = Utils.getHashForNode(node);
		itemHash.remove(hashKey);
		
		node.setString("type",newType);
		
		resetArrayLength(node,newType);

		TooltipSupport.setToolTip(node);		
		reInterpretValues(node);
	}
	
	/**
	 * The array length is recomputed only when the new type name contains "[]".
	 */
	public void reRenderForShowAs(Node node, String newType){
		String hashKey = Utils.getHashForNode(node);
		itemHash.remove(hashKey);

		node.setString("type",newType);

		if(newType.indexOf("[]") != -1)
			resetArrayLength(node,newType);

		manageTypeHistory(node,newType);
		
		TooltipSupport.setToolTip(node);
		reInterpretValues(node);
	}
	
	/*
	 * Record-keeping for file * and void *
	 */
	private void manageTypeHistory(Node node, String newType) {

		@SuppressWarnings("unchecked")
		ArrayList<String> history = (ArrayList<String>) node.get("typehistory");

		for (Iterator<String> it = history.iterator(); it.hasNext(); ) {
			String type = it.next();
			if (type.equals(newType))
				return;
		}
		history.add(newType);

		node.set("typehistory",history);
	}

	/*
	 * Toggle to the next type in the node's type history
	 */
	public void toggleTypes(Node node) {
		String currentType = node.getString("type");

		@SuppressWarnings("unchecked")
		ArrayList<String> history = (ArrayList<String>) node.get("typehistory");
		
		if (history.size() == 1)
			return;

		Iterator<String> it = history.iterator();
		String newType = null;

		while (it.hasNext()) {
			String type = it.next();

			if (!type.equals(currentType))
				continue;
			
			if (it.hasNext())
				newType = it.next();
			else
				newType = history.get(0);
			
			break;
		}

		if (newType == null)
			return;

		reRenderForShowAs(node,newType);
	}
	
	/*Should be only used for zooming, we dont probably want to re-render for pan*/
	public void changeItemScale(double value){
		
		Set<String> items = itemHash.keySet();
		Iterator<String> it = items.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		
		/*Backup all keys*/
		while(it.hasNext()){
			String key = it.next();				
			keyList.add(key);
		}
		
		/*remove all the items from map*/
		Iterator<String> key_it = keyList.iterator();
		while(key_it.hasNext()){
			String key = key_it.next();
			itemHash.remove(key);
		}
		
		this.vertical_unit_height = value;
	}

	/**
	 * Orientation values other than the two constants fall back to unit_width.
	 */
	public static double getUnitWidth(int orientation){		
		switch(orientation){
		case ORIENT_HORIZ:
			return unit_width; 
		case ORIENT_VERT:
			return vertical_unit_height;
		}
		return unit_width;
	}
	
	/*
	 * If we traverse out of a pointer(void * or whatever)  we create a new node 
	 * and as a part of TreeBuilder or as a part of drill down stuff - 
	 * if we try to find an array within a pointer - we wont know its len (if added later
	 * the problem will be solved) , so calculate its length and set its value
	 */
	private void resetArrayLength(Node node, String newType) {
		/*need to calculate if we have a size, if its array, then calc the length
		 * following code, sets the correct array length.*/
		if(ShadowState.getTypedefByName(newType) != null){
			return;
		}
		
		int field_size = Utils.getFieldSize(newType);
		int new_length = node.getInt("size")/field_size;
		node.setInt("arrlen",new_length);		
	}		
	
	/*
	 * Ask renderAllValues to re intepret the values for this node
	 */
	private void reInterpretValues(Node node){
		// RendererValueUpdater refills the node's values for the new type.
		RendererValueUpdater.updateRenderer(node);
	}

	/**
	 * True except for padding and register slots, the same kinds that handleGetKind flags.
	 */
	private boolean isStarNeeded(Field field)

	{
		FieldKindType kind = field.getKind();
		
		return (kind != FieldKindType.UNKNOWN &&
			   kind != FieldKindType.CALLEESAVEREG	&&
		       kind != FieldKindType.RETADDR &&
		       kind != FieldKindType.OTHERREG);
	}

}//end class MemoryBlockRenderer
