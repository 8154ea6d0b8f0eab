/*
 * Draws prefuse graph nodes that stand for memory blocks as boxes split into one cell per field,
 * byte or array slot. processFields builds a RenderInfo for each item, sizing every cell as its
 * byte count times a pixel unit measured from font metrics, and caches it in itemHash under
 * Utils.getHashForItem. getRawShape turns that layout's totals into the bounding box, and render
 * picks a horizontal, vertical or array painter, which pairs each cell with the next string from
 * the item's "renderval" list. reRenderArray, reRenderPointer, reRenderForShowAs and
 * changeItemScale drop cache entries so the next layout pass rebuilds them. The static unit sizes
 * and myRendererRef are shared by every instance.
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

/**
 * The renderer for nodes.
 */
public class MyLabelRenderer extends LabelRenderer {
    
    // My lavout information for a field type
    class FieldInfo {
        /**
         * Label drawn in the cell; the painters replace it in place with its abbreviated form the
         * first time they draw it.
         */
        public String   fieldName;
        public String   fieldValue;
        /**
         * Only width is filled by the layout code; it is the cell's extent along the layout
         * direction, so horizontal painters use it as cell width and the vertical painter as cell
         * height.
         */
        public Dimension fieldDims;
        /**
         * Byte count of the cell, later multiplied by the orientation's unit to get pixels.
         */
        public int       fieldSize;   // in bytes
        /**
         * Set by handleGetKind for UNKNOWN-kind fields; the vertical painter draws no text for
         * such cells but still gives them their space.
         */
        boolean      padding;
        /**
         * Set by handleGetKind when the field kind is RETADDR, CALLEESAVEREG or OTHERREG.
         */
        boolean      register;
        /**
         * Becomes true once fieldName holds its abbreviated form, so abbreviation runs once per
         * FieldInfo and later draws reuse that text even if the shape's size changes.
         */
        boolean      if_abbrev;
        
        /**
         * All three flags start false; handleGetKind and the painters set them later.
         */
        public FieldInfo(String _fieldName, String _fieldValue, Dimension _fieldDims, int _fieldSize) {
            fieldName   = _fieldName;
            fieldValue  = _fieldValue;
            fieldDims   = _fieldDims;
            fieldSize   = _fieldSize;
            if_abbrev = false;
            padding     = false;
            register    = false;
        }
    };
    
    // My rendering information for a type
    class RenderInfo {
        String           typeName;
        /**
         * processFields stores a new Dimension here; the horizontal painters read its width to
         * offset the type name from the box's left side.
         */
        Dimension        typeDim;
        /**
         * ORIENT_HORIZ or ORIENT_VERT; it decides whether each field adds to totalWidth or to
         * totalHeight.
         */
        public int       orientation;
        public boolean   isSimpeType;
        Vector<FieldInfo> fieldInfo = new Vector<FieldInfo>();
        /**
         * Both totals start at 0 and only grow through addTotalWidth/addTotalHeight, except in
         * toggleOrientation, which assigns them directly.
         */
        double           totalWidth;
        double           totalHeight;
        
        public RenderInfo() {
        }
        
        public Vector<FieldInfo> getFields() {    return fieldInfo;    }
        public String getTypeName()           {     return typeName;   }
        public Dimension getTypeDim()         {     return typeDim;    }
        public double getTotalWidth()         {     return totalWidth; }
        public double getTotalHeight()        {     return totalHeight;}
        public int getOrientation()           {     return orientation;}           
       
        public void putTypeName(String _typeName)        {   typeName = _typeName;   }
        public void putTypeDim(Dimension _typeDim)       {   typeDim = _typeDim;     }
        public void putOrientation(int _orientation)     {   orientation = _orientation;}
        public void addTotalWidth(Double val)            {   totalWidth += val;      }
        public void addTotalHeight(Double val)           {   totalHeight += val;     }
        public void addField(FieldInfo info)             {   fieldInfo.add(info);    }
    };

    AffineTransform     m_transform = new AffineTransform();
    /**
     * Set by every constructor call, so getRenderer returns the most recently built renderer.
     */
    public static MyLabelRenderer myRendererRef = null;
    /**
     * Needed by abbreviateField to find the VisualItem for a plain Node; registerStateGraphView
     * must be called before that case occurs.
     */
    public StateGraphView sgvRef ;
    
    /**
     * Pixel width of one byte: the widest decimal string for -128..255 in m_font, computed lazily
     * by compute1U on the first processFields call.
     */
    public static double unit_width = 0;
    public static double unit_height = 0;
    /**
     * Unit used for cells laid out vertically; compute1U sets it to unit_width, and
     * changeItemScale overrides it.
     */
    public static double vertical_unit_height = 0;
    /**
     * Total width of the most recent layout, taken by getRawShape for its box width.
     */
    double value_width = 0;
    
    public final static int ORIENT_HORIZ        = 1;
    public final static int ORIENT_VERT         = 2;

    static final int HORIZ_FACTOR       = 3;
    static final int VERT_FACTOR        = 4;
    
    /**
     * Name of the item data field that holds the current orientation; render dispatches on it
     * rather than on RenderInfo.orientation.
     */
    public  static final String ORIENTATION  = "orientation";
    /**
     * Upper bound on cells for a collapsed heap array; see the arraycollapse handling in
     * processFields.
     */
    public final static int  MAX_ARRAY_LEN = 5;
    public final static String TOOLTIP = "tooltip";
    
    /**
     * Dash pattern for the separator stroke bs used by drawSeparator.
     */
    float[] dashPattern = { 5, 5, 5, 5, 5, 5 };
    BasicStroke bs = new BasicStroke(1, BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER, 1.0f, dashPattern, 0);
    BasicStroke bs4pt = new BasicStroke(2);
    BasicStroke bsSolid = new BasicStroke();
    
    Font m_sans = new Font("SansSerif", Font.BOLD, 8);
    /**
     * Layout cache keyed by Utils.getHashForItem; render throws if its item has no entry here, so
     * processFields must have run for that item first.
     */
    private HashMap<String, RenderInfo> itemHash = new HashMap<String, RenderInfo>();

    // constructor
    public MyLabelRenderer() {
        super();
        // Publishes this instance through the static reference read by getRenderer.
        myRendererRef = this;
    }

    public static MyLabelRenderer getRenderer() {
        return myRendererRef;
    }
  
    public void registerStateGraphView(StateGraphView sgv) {
        sgvRef = sgv;
    }

    /**
     * Measures text split on m_delim: each line's pixel width is taken with m_font, lines wider
     * than m_maxTextWidth (when that is above -1) are abbreviated, and m_textDim gets the widest
     * line and line height times line count. For "ab" + m_delim + "c" the loop runs once, nlines
     * ends at 2 and height is twice fm.getHeight(). The original string is returned unless some
     * line had to be shortened.
     */
    private String computeTextDimensions(String text, double size) {
        StringBuffer str = null;
        int nlines = 1; int w = 0; 
        int start = 0, end = text.indexOf(m_delim);

        // m_font is replaced on every call; compute1U, the painters and abbreviateField all
        // measure with it, so getRawShape must run before them.
        m_font = new Font("Lucida Sans Oblique", Font.BOLD, 13);
        // handle scaled text
        if ( size != 1 ) {
            m_font = FontLib.getFont(m_font.getName(), m_font.getStyle(),
                                     size * m_font.getSize());
        }
        
        FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
        String line;
        
        m_textDim.width = 0;
        while ( end >= 0 ) {
            w = fm.stringWidth(line=text.substring(start, end));
            if ( m_maxTextWidth > -1 && w > m_maxTextWidth ) {
                // The rebuild buffer is made only at the first too-wide line, seeded with all text
                // before it, so text with no wide lines is returned as the same object.
                if ( str == null ) {
                    str = new StringBuffer(text.substring(0, start));
                }
                str.append(StringLib.abbreviate(line, fm, m_maxTextWidth));
                str.append(m_delim);
                w = m_maxTextWidth;
            } else if ( str != null ) {
                str.append(line).append(m_delim);
            }
            m_textDim.width = Math.max(m_textDim.width, w);
            start = end + 1;
            end = text.indexOf(m_delim, start);
            // Counts one more line per delimiter found, starting from 1 for the text after the
            // last delimiter.
            nlines++;
        }
        // Handles the segment after the final delimiter, or the whole text when there is none.
        w = fm.stringWidth(line=text.substring(start));
        if ( m_maxTextWidth > -1 && w > m_maxTextWidth ) {
            if ( str == null ) {
                str = new StringBuffer(text.substring(0, start));
            }
            str.append(StringLib.abbreviate(line, fm, m_maxTextWidth));
            w = m_maxTextWidth;
        } else if ( str != null ) {
            str.append(line);
        }
        m_textDim.width = Math.max(m_textDim.width, w);
        m_textDim.height = fm.getHeight() * nlines;
        
        return (str == null ? text : str.toString());
    }

    /**
     * Same line-by-line measurement as computeTextDimensions but with the item's own font and
     * results written into dim. With my_maxTextWidth fixed at -1 no line is abbreviated, so only
     * dim changes and m_font and m_textDim stay as they are.
     */
    private void mycomputeTextDimensions(VisualItem item, String text, double size, Dimension dim) {
        StringBuffer str = null;
        int nlines = 1; int w = 0; 
        int start = 0, end = text.indexOf(m_delim);
        int my_maxTextWidth  = -1;
        Font my_font = item.getFont();
        // handle scaled text
        if ( size != 1 ) {
            my_font = FontLib.getFont(my_font.getName(), my_font.getStyle(),
                                     size * my_font.getSize());
        }
        FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(my_font);
        String line;
        
        dim.width = 0;
        while ( end >= 0 ) {
            w = fm.stringWidth(line=text.substring(start, end));
            if ( my_maxTextWidth > -1 && w > my_maxTextWidth ) {
                if ( str == null ) {
                    str = new StringBuffer(text.substring(0, start));
                }
                str.append(StringLib.abbreviate(line, fm, my_maxTextWidth));
                str.append(m_delim);
                w = my_maxTextWidth;
            } else if ( str != null ) {
                str.append(line).append(m_delim);
            }
            dim.width = Math.max(dim.width, w);
            start = end + 1;
            end = text.indexOf(m_delim, start);
            nlines++;
        }
        w = fm.stringWidth(line=text.substring(start));
        if ( my_maxTextWidth > -1 && w > my_maxTextWidth ) {
            if ( str == null ) {
                str = new StringBuffer(text.substring(0, start));
            }
            str.append(StringLib.abbreviate(line, fm, my_maxTextWidth));
            w = my_maxTextWidth;
        } else if ( str != null ) {
            str.append(line);
        }
        dim.width = Math.max(dim.width, w);
        dim.height = fm.getHeight() * nlines;
    }

    /**
     * Finds the pixel width of one byte cell by measuring every decimal string a signed or
     * unsigned byte can print as, -128 through 255, and keeping the widest. Height is the font's
     * line height. It measures with m_font, so it depends on computeTextDimensions having set that
     * font.
     */
    private void compute1U() {
        double width = 0;
        double height = 0;

        Dimension dim = new Dimension();
        for (int i = -128; i < 256; i++) {
            dim.width = 0;
            dim.height = 0;
            String s = Integer.toString(i);
            width = Math.max(width, DEFAULT_GRAPHICS.getFontMetrics(m_font).stringWidth(s));
            height = DEFAULT_GRAPHICS.getFontMetrics(m_font).getHeight();
        }
        unit_width = width;
        unit_height = height;
        // The vertical unit starts equal to the horizontal one until changeItemScale sets it.
        vertical_unit_height = width;
    }
     
  
    /**
     * Places the box's top-left corner at the item's own x and y, using 0 for any NaN or infinite
     * coordinate; the width, height and alignment arguments are not used, so boxes are never
     * centred on the item.
     */
    protected  static void getAlignedPoint(Point2D p, VisualItem item, 
            double w, double h, int xAlign, int yAlign)
    {
        double x = item.getX();
        double y = item.getY();
        x = ( Double.isNaN(x) || Double.isInfinite(x) ? 0 :  x );
        y = ( Double.isNaN(y) || Double.isInfinite(y) ? 0 : y );
        p.setLocation(x, y);
    }
    
    /**
     * Builds the node's bounding box from its cached or newly built layout: width is the layout's
     * total width plus a border on each side plus m_imageMargin when the total is positive, and
     * height is the total height plus two vertical borders. With size 1, total width 80,
     * horizontal border 3 and margin 2 the box is 80+6+2 = 88 wide. Returns null, which makes
     * render skip the item, when processFields finds no "type".
     */
    protected Shape getRawShape(VisualItem item) {
        // get the text to display
        m_text = getText(item);
        // compute default size
        double size = item.getSize();
        // Called for its side effects on m_font and m_textDim; the returned text is not used.
        computeTextDimensions(m_text, size);
        RenderInfo rinfo = processFields(item);
        if (rinfo == null) {
            System.out.println("Type cant be inferred! Serious error");
            return null;
        }
        value_width = rinfo.getTotalWidth();
        double w = 0, h = 0;
        w = value_width + 2*size*m_horizBorder + ((value_width > 0 ) ? m_imageMargin : 0);
        h = rinfo.getTotalHeight() + 2*size*m_vertBorder;
        
        // generate the bounding box
        getAlignedPoint(m_pt, item, w, h, m_xAlign, m_yAlign);
        
        // m_bbox is one shape reused across calls, so the returned object is overwritten by the
        // next item's call.
        if ( m_bbox instanceof RoundRectangle2D ) {
            RoundRectangle2D rr = (RoundRectangle2D)m_bbox;
            rr.setRoundRect(m_pt.getX(), m_pt.getY(), w, h, 
                            size*m_arcWidth, size*m_arcHeight);
        } else {
            m_bbox.setFrame(m_pt.getX(), m_pt.getY(), w, h);
        }
        
        return m_bbox;
    }
    
    /*
     * This function infers the rendering infor for a given vertex in order to
     * have a substantiated and beautiful rendering on the screen.
     */
    public RenderInfo processFields(VisualItem item) {
        // Builds or returns the cached layout for an item: a null "type" gives null, and otherwise
        // the RenderInfo is cached on first sight. "stack" items are laid out vertically with a
        // formatted type name, everything else horizontally. The cells come from one of four
        // cases: empty data gets a placeholder, a "[]" type with no typedef becomes array slots,
        // any other type with no typedef becomes a single cell, and a known typedef gives one cell
        // per field. Every cell is sized as bytes times getUnitWidth(orientation).
        RenderInfo rinfo = null;
        // unit_width is 0 until the first call; after that the unit sizes stay fixed except for
        // changeItemScale.
        if (unit_width == 0)
            compute1U();
        /*
         * What are the elements that determine the layout rendering?
         * - width
         * - height
         * - (x, y) coordinates of the rectangle
         * - width, height of each field
         * - The specific visual attributes of a field
         */
        String typeName = (String) item.get("type");
        if (typeName != null) {
            String hashKey = Utils.getHashForItem(item);
            rinfo = itemHash.get(hashKey);
            
            // Calculate this only once for an item 
            if (rinfo != null)
                return rinfo;
            
            rinfo = new RenderInfo();
            // The entry is cached before it is filled, so later calls get this same object, and
            // the fields added below are visible through the map.
            itemHash.put(hashKey, rinfo);
            
            // Records the item's type so toggleTypes can cycle back to it.
            manageTypeHistory((Node)item, typeName);
          
            /*
             * TotalWidth and TotalHeight are used to store the total height/width
             */
            if ("stack".compareTo(item.getString("kind")) == 0) {
                rinfo.putOrientation(ORIENT_VERT);
                item.setInt(ORIENTATION, ORIENT_VERT);
                rinfo.putTypeName(Language.Settings.currentLanguage.formatType(typeName).getPrettyName());
            } else {
                rinfo.putOrientation(ORIENT_HORIZ);
                item.setInt(ORIENTATION, ORIENT_HORIZ);
                rinfo.putTypeName(typeName);
            }
            Dimension dim = new Dimension();
            rinfo.putTypeDim(dim);
            /*
             * Now lay out fields one by one
             */
            Typedef type = ShadowState.name2typedef.get(typeName);
            if (type == null) {
                // if there is no data
                if (((MemoryBlock)item.get("value")).getData().length == 0) {
                    Dimension fielddim = new Dimension();
                    fielddim.width = (int) (4*unit_width);
                    FieldInfo finfo = new FieldInfo("[ ]", null, fielddim, 4);
                    rinfo.addField(finfo);
                    
                    switch (rinfo.orientation) {
                    case ORIENT_HORIZ:
                        rinfo.addTotalWidth((double)fielddim.width);
                        rinfo.addTotalHeight(unit_height*3);
                        break;
                    case ORIENT_VERT:
                        rinfo.addTotalHeight((double)fielddim.width);
                        rinfo.addTotalWidth(unit_width*4);
                        break;
                    }
                    
                    return rinfo;
                } else if (typeName.indexOf("[]") != -1) { // if this is an heap array
                    /*  
                     * create a new Field obj with no fieldvalue or name but
                     * (height, width) set to the width of entire array.
                     */
                    int array_size = item.getInt("arrlen");    // non-zero for arrays
                    
                    // We dont want to display more than MAX_ARRAY_LEN elements.
                    boolean shortenIt = false;
                    // Collapsing only applies when arraycollapse is already non-zero and there are
                    // more than MAX_ARRAY_LEN elements; it then marks the item with 1, which the
                    // array painter reads to choose its end marker.
                    if ((item.getInt("arraycollapse") != 0)) {
                        if (array_size > MAX_ARRAY_LEN) {
                            array_size = MAX_ARRAY_LEN;
                            shortenIt = true;
                            item.setInt("arraycollapse", 1);
                        }
                    }
                    String fieldValue = "";
                    int cnt = 0;
                    // Byte count of the shown part. A collapsed 40-byte array with arrlen 10 keeps
                    // (40/10)*5 = 20 bytes, giving five 4-byte cells.
                    int size = ((MemoryBlock)item.get("value")).getData().length;
                    if (shortenIt)
                        size = (size/item.getInt("arrlen"))* MAX_ARRAY_LEN;
                    while (cnt < array_size) {
                        Dimension fielddim = new Dimension();
                        // Only the height from this measurement of an empty string survives; the
                        // width is replaced on the next line.
                        mycomputeTextDimensions(item, fieldValue, item.getSize(), fielddim);
                        // Integer division runs before the multiplication by the truncated unit,
                        // so a cell is bytes-per-element times the whole-pixel unit.
                        fielddim.width = (size/array_size) * (int) getUnitWidth(rinfo.orientation);
                        String fieldName = "["+cnt+"]";  // UI ASSUMPTION: Horizontal World
                        FieldInfo finfo = new FieldInfo(fieldName, fieldValue, fielddim, size/array_size);
                        rinfo.addField(finfo);
                        rinfo.isSimpeType = true;
                        cnt = cnt+1;
                    }
                    // The total uses the untruncated unit times all shown bytes, so it can be
                    // slightly larger than the sum of the cell widths.
                    rinfo.addTotalWidth(getUnitWidth(rinfo.orientation) * size);
                    rinfo.addTotalHeight(unit_height*3);
                    
                    // We need a greater-than symbol in case we have more than 4 elements.
                    if (item.getInt("arrlen") > 4)
                        rinfo.addTotalWidth(15.0);
                    
                    return rinfo;
                } else {       
                    // if there is a type but no struct
                    processSimpleTypes(rinfo, typeName, item.getString("name"));
                    // processSimpleTypes adds its own height padding, so this early return skips
                    // the common padding below.
                    return rinfo;
                }
            } else {
                // Known typedef: each non-RETURN field becomes one or more cells in declaration
                // order.
                Field f[] = type.getField();
                // Clear the field records for re-inserting the new information
                if (rinfo.getFields().size() > 0) {
                    Vector<FieldInfo> temp = rinfo.getFields();
                    temp.removeAllElements();
                }
                // If there are NO fields
                if (f.length == 0) {
                    // A typedef with no fields still gets a four-unit "No fields" cell so the box
                    // has some width, and then goes on to the common padding.
                    System.out.println("compensating for a zero field struct with minimum size!");
                    Dimension fielddim = new Dimension();
                    fielddim.width = (int) (4 * getUnitWidth(rinfo.orientation));
                    FieldInfo finfo = new FieldInfo("No fields", null, fielddim, 4);
                    rinfo.addField(finfo);
    
                    switch (rinfo.orientation) {
                    case ORIENT_HORIZ:
                        rinfo.addTotalWidth((double)fielddim.width);
                        break;
                    case ORIENT_VERT:
                        rinfo.addTotalHeight((double)fielddim.width);
                        break;
                    }
                }
                
                for (int i = 0; i < f.length; i++) {
                    // this is the field name
                    String fieldName = f[i].getName();
                    // The language's pointer prefix goes only on pointer fields whose kind
                    // isStarNeeded accepts.
                    if ((f[i].getFieldType().getPointerto() != null) && isStarNeeded(f[i])) {
                        fieldName = Language.Settings.currentLanguage.pointerPrefix() + fieldName;
                    }
                    
                    String fieldValue = "";
                    // RETURN-kind fields get no cell at all and add nothing to the totals.
                    if (f[i].getKind() == FieldKindType.RETURN)
                        continue;
                    if (f[i].getFieldType().getStruct() != null) {
                        System.out.println("Its a struct needs special processing........" +
                                f[i].getFieldType().getStruct().getName());
                        // Struct-typed fields are flattened into one cell per member, named the
                        // way processFieldsForStruct builds them.
                        processFieldsForStruct(rinfo, f[i]);
                    } else if (f[i].getFieldType().getArrayof() != null) {
                        // we should do the entire length of the array as well as the maximum
                        // length of an element
                        System.out.println("Its a array, needs special processing...." + 
                                ShadowState.printType(f[i].getFieldType().getArrayof().getFieldType()));
                        // Arrays in stack frames get named cells in descending index order; arrays
                        // anywhere else get bare "[i]" cells in ascending order.
                        if ((item.getString("kind")).equals("stack")) {
                            processFieldsForArray(rinfo, f[i]);
                        } else {
                            processFieldsForHeapArray(rinfo, f[i]);
                        }
                    } else {
                        switch (rinfo.orientation) {
                        case ORIENT_HORIZ:
                            // A plain field adds its byte size times the unit along the layout
                            // axis; a 4-byte field with a 20-pixel unit adds 80 pixels.
                            rinfo.addTotalWidth((double)f[i].getSize() * getUnitWidth(rinfo.orientation));
                            break;
                        case ORIENT_VERT:
                            rinfo.addTotalHeight((double)f[i].getSize() * getUnitWidth(rinfo.orientation));
                            break;
                        }
                        /*
                         * Note: 
                         * FieldName and FieldValue are repesented together using Dimension. ONLY the width 
                         * of the node.
                         */
                        Dimension fielddim = new Dimension();
                        fielddim.width = (int) (f[i].getSize() * getUnitWidth(rinfo.orientation));
                        FieldInfo finfo = new FieldInfo(fieldName, fieldValue, fielddim, (int)f[i].getSize());
                        rinfo.addField(finfo);
                        rinfo.isSimpeType = false;
                        // Marks register-like and padding fields, which changes how the vertical
                        // painter treats them.
                        handleGetKind(finfo, f[i]);
                    }
                }
            }

            /*
             * Add some extra space for all the padding needed for the text. Otherwise it goes waaaaay over the border
             */
            switch (rinfo.orientation) {
            case ORIENT_HORIZ:
                // Horizontal boxes get three text rows in height (type name, field names, values);
                // vertical boxes get four units of width beside the stacked cells.
                rinfo.addTotalHeight(unit_height * 3);
                break;
            case ORIENT_VERT:
                rinfo.addTotalWidth(unit_width * 4);
                break;
            }
            return rinfo;
        }
        
        // Reached only when the item has no "type".
        return rinfo;
    }
    
    /**
     * Flattens a struct-typed field into one cell per member, walking the member typedef's fields
     * from last to first with the FieldIterator. Pointer members are named "var->member" and
     * others "var.member"; array members go to processFieldsForArray, whose cells carry the
     * member's own name without the struct prefix. A member that is itself a struct gets a single
     * cell sized by getSize.
     */
    void processFieldsForStruct(RenderInfo rinfo, Field _field) {
        String type = _field.getFieldType().getStruct().getName();
        String var_name = _field.getName();
        Typedef t = ShadowState.name2typedef.get(type);
        FieldIterator it = FieldIterator.getFieldIterator(t, false);
        while(it.hasPrevious()) {
            Field field = it.getPreviousField();
            String fieldName = "";
            if (field.getFieldType().getPointerto() != null) {
                fieldName = var_name+"->"+field.getName();
            } else {
                fieldName = var_name+"."+field.getName();
            }
            String fieldValue = "";
            
            /*
             * We treat a struct in a very interesting fashion. We print 
             * it the C way as : structname.structmembername
             */
            if (field.getFieldType().getArrayof() != null) {
                processFieldsForArray(rinfo, field);
            } else {
                switch (rinfo.orientation) {
                case ORIENT_HORIZ:
                    rinfo.addTotalWidth((double)field.getSize() * getUnitWidth(rinfo.orientation));
                    break;
                case ORIENT_VERT:
                    rinfo.addTotalHeight((double)field.getSize() * getUnitWidth(rinfo.orientation));
                    break;
                }
                Dimension fielddim = new Dimension();
                fielddim.width = (int) (field.getSize() *  getUnitWidth(rinfo.orientation));
                FieldInfo finfo = new FieldInfo(fieldName, fieldValue, fielddim, (int)field.getSize());
                rinfo.addField(finfo);
                rinfo.isSimpeType = false;
            }
        }
    }
    
    // Divide the field size by the element size to get the number of array
    // elements.
    void processFieldsForHeapArray(RenderInfo rinfo, Field field) {
        // Number of slots is the field's byte size over the element size: a 16-byte field of
        // 4-byte elements gives cells "[0]" to "[3]". Utils.getFieldSize must not return 0, or the
        // division throws.
        FieldType ftype = field.getFieldType().getArrayof().getFieldType();
        int size = (int) field.getSize();
        int field_size = Utils.getFieldSize(ftype);
        int array_size = size / field_size;
        System.out.println("Array size - " + array_size + "Field size - " + field_size);
        
        // Slots are added in ascending order, so "[0]" ends up leftmost (or topmost).
        int idx = (array_size -1);
        for(int i = 0; i <= idx; i++) {
            String fieldName = "["+i+"]";
            String fieldValue = "";
            
            // XXX: Make an optimization after discussion. Reuse the FieldInfo
            switch (rinfo.orientation) {
            case ORIENT_HORIZ:
                rinfo.addTotalWidth((double)field_size * getUnitWidth(rinfo.orientation));
                break;
            case ORIENT_VERT:
                rinfo.addTotalHeight((double)field_size * getUnitWidth(rinfo.orientation));
                break;
            }
            Dimension fielddim = new Dimension();
            fielddim.width = (int) (field_size *  getUnitWidth(rinfo.orientation));
            FieldInfo finfo = new FieldInfo(fieldName, fieldValue, fielddim, field_size);
            System.out.println("Field dim width is " + fielddim.width + "unit width " + unit_width);
            rinfo.addField(finfo);
            rinfo.isSimpeType = false;
        }
    }
    /**
     * Same slot count as processFieldsForHeapArray, but cells are named "var[idx]" and added from
     * the highest index down to 0.
     */
    void processFieldsForArray(RenderInfo rinfo, Field field) {
        FieldType ftype = field.getFieldType().getArrayof().getFieldType();
        int size = (int) field.getSize();
        String var_name = field.getName();
        int field_size = Utils.getFieldSize(ftype);
        int array_size = size / field_size;
        System.out.println("Array size - " + array_size + "Field size - " + field_size);
        
        for(int idx = (array_size -1); idx >= 0; idx--) {
            String fieldName = var_name+"["+idx+"]";
            String fieldValue = "";
            
            // XXX: Make an optimization after discussion. Reuse the FieldInfo
            switch (rinfo.orientation) {
            case ORIENT_HORIZ:
                rinfo.addTotalWidth((double)field_size * getUnitWidth(rinfo.orientation));
                break;
            case ORIENT_VERT:
                rinfo.addTotalHeight((double)field_size * getUnitWidth(rinfo.orientation));
                break;
            }
            Dimension fielddim = new Dimension();
            fielddim.width = (int) (field_size *  getUnitWidth(rinfo.orientation));
            FieldInfo finfo = new FieldInfo(fieldName, fieldValue, fielddim, field_size);
            rinfo.addField(finfo);
            rinfo.isSimpeType = false;
        }
    }
    
    /**
     * Lays out a value with no typedef as one cell of the type's byte size, labelled with the
     * item's name or "No Name". Width is always added whatever the orientation, plus three unit
     * heights, because processFields returns right after this call.
     */
    private void processSimpleTypes(RenderInfo rinfo, String ftype, String name) {
        int field_size = Utils.getFieldSize(ftype);
        System.out.println("Processing for rinfo " + rinfo + " Size " + field_size +
                "name " + name + "Type " + ftype);
        String fieldValue = "";
        if (name == null)
            name = "No Name";
        Dimension fielddim = new Dimension();
        // The unit is cast to int before multiplying, so the cell is a whole number of pixels per
        // byte.
        fielddim.width = field_size * (int)getUnitWidth(rinfo.orientation);
        FieldInfo finfo = new FieldInfo(name, 
                                        fieldValue, fielddim, 
                                        field_size);
        rinfo.addField(finfo);
        rinfo.isSimpeType = true;
        rinfo.addTotalWidth((double)fielddim.width);
        rinfo.addTotalHeight(unit_height*3);
    }
    
    /**
     * register is reset for every call from the kind; padding is only ever set to true here, never
     * cleared.
     */
    private void handleGetKind(FieldInfo finfo, Field field) {
        finfo.register = ((field.getKind() == FieldKindType.RETADDR) ||
                (field.getKind() == FieldKindType.CALLEESAVEREG) ||
                (field.getKind() == FieldKindType.OTHERREG));
                
    	if (field.getKind() == FieldKindType.UNKNOWN) {
    	    finfo.padding = true;
    	    return;
    	}
    }

    /**
     * @see prefuse.render.AbstractShapeRenderer#render(java.awt.Graphics2D, prefuse.visual.VisualItem)
     */
    public void render(Graphics2D g, VisualItem item) {
        // getShape supplies the box built by getRawShape; a null shape means the item had no type
        // and nothing is drawn. The cached RenderInfo must exist by now, otherwise an Error is
        // thrown.
        RectangularShape shape = (RectangularShape)getShape(item);
        if ( shape == null ) {
            return;
        }
         // Stroke colour is overwritten on every paint, so any colour assigned elsewhere is
         // replaced here.
         item.setStrokeColor(ColorLib.rgb(100, 50, 200));
        // fill the node shape and/or text label
        RenderInfo rinfo = itemHash.get(Utils.getHashForItem(item));
        if (rinfo == null) {
            Error e = new Error("Item not inited in render()");
            throw e;
        }
        int type = getRenderType(item);
        if ( type == Constants.RENDER_TYPE_FILL ||
             type == Constants.RENDER_TYPE_DRAW_AND_FILL )
        {
            // Fill is painted first so the text and the outline drawn later sit on top of it.
            GraphicsLib.paint(g, item, shape, getStroke(item), Constants.RENDER_TYPE_FILL);
        } 
        // The stroke set here is what the outline pass at the end of this method uses: 6 pixels
        // wide for a collapsed node with outgoing edges, otherwise the default width.
        if (item.getInt("collapseview") > 0 && ((Node)item).getOutDegree() > 0) {
            item.setStroke(new BasicStroke(6)); // BOLD OUTLINE if the node is collapsed.
        } else {
            item.setStroke(new BasicStroke());
        } 
        // Array boxes need both a positive arrlen and a "[]" in the type; everything else follows
        // the item's orientation attribute.
        if (item.getInt("arrlen") > 0 && item.getString("type").indexOf("[]") != -1) {
            renderTypeFieldAndValuesHorizontalArrays(g, item, rinfo);
        } else if (item.getInt(ORIENTATION) == ORIENT_HORIZ) {
            renderTypeFieldAndValuesHorizontal(g, item, rinfo);
        } else {
            renderTypeFieldAndValuesVertical(g, item, rinfo);
        }
       
        if ( type == Constants.RENDER_TYPE_DRAW ||
             type == Constants.RENDER_TYPE_DRAW_AND_FILL )
        {
           GraphicsLib.paint(g, item, shape, getStroke(item), Constants.RENDER_TYPE_DRAW);
        }
    }
 
    /*
     * Draw the strings with some artistic flavor.
     */
    private void renderTypeFieldAndValuesHorizontal(Graphics2D g, VisualItem item, RenderInfo rinfo) {
        // Draws a horizontal box: the abbreviated type name on the first row with a dashed line
        // under it, then the cells left to right, each tw pixels wide, with its name on the second
        // row and its value on the third. Values come from the item's "renderval" list, one per
        // FieldInfo in order. An expand box is added when the node has outgoing edges.
        RectangularShape shape = (RectangularShape)getShape(item);
        if ( shape == null ) {
            return;
        }

        double size = item.getSize();
        // Whole-pixel text positions are used unless the view is scaled by 1.5 or more.
        boolean useInt = 1.5 > Math.max(g.getTransform().getScaleX(),
                                        g.getTransform().getScaleY());
        double x = shape.getMinX() + size*m_horizBorder;
        double y = shape.getMinY() + size*m_vertBorder;
        
        // draw first the text for the type
        String typeName = rinfo.getTypeName();
        
        // Calculate elipsis and abbreviate
        typeName = abbreviateField((Node)item, typeName, (int)shape.getWidth());

        // A text colour of 0 is treated as unset and becomes opaque black.
        int textColor = item.getTextColor();
        if ( textColor == 0 ) {
            textColor = 0xFF000000;
        }
        if (typeName != null && ColorLib.alpha(textColor) > 0) {
             g.setPaint(ColorLib.getColor(textColor));
             g.setFont(m_font);
             FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
             double tw = rinfo.getTypeDim().getWidth();
             // center the TEXT
             x += (shape.getWidth() - tw)/2;
             y += fm.getAscent();
             drawString(g, fm, typeName, useInt, x, y, tw);
             drawSeparator(g, shape, ORIENT_VERT, 0, y+fm.getAscent()/4);
         }
    
        x = shape.getMinX() + size*m_horizBorder;
        Iterator<FieldInfo> it = rinfo.getFields().iterator();
        
        // if we need to obtain values from renderval for renderings.
        ArrayList<String> alist = (ArrayList<String>)item.get("renderval");
        Iterator<String> alist_it = alist.iterator();
        double nxtX = x;
        
        // Draw the field name and values
        while (it.hasNext()) {
            FieldInfo finfo = (FieldInfo)it.next();
            String fieldName = finfo.fieldName;
            String fieldValue = null;
            Dimension dim = (Dimension) finfo.fieldDims;

            // draw the text
            if ( ColorLib.alpha(textColor ) > 0){
                g.setPaint(ColorLib.getColor(textColor));
                g.setFont(m_font);
                FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
                double tw = dim.getWidth();
                int lh = fm.getHeight();
                y = shape.getMinY() + size*m_vertBorder;
                // Baseline of the field-name row: one line below the type name's baseline.
                y += fm.getAscent()+lh;
                x = nxtX;
                if (alist_it.hasNext())
                    fieldValue = alist_it.next();
                if (fieldName != null){
                    // Abbreviation happens only on the first draw of each cell, and the shortened
                    // name is saved back into the FieldInfo.
                    if (!finfo.if_abbrev) {
                        fieldName = abbreviateField((Node)item, fieldName, (int)tw);
                        finfo.fieldName = fieldName;
                        finfo.if_abbrev = true;
                    }
                    drawString(g, fm, fieldName, useInt, x, y, tw);
                    if (fieldValue != null) {
                        fieldValue = formatUnprintableChars(fieldValue);
                        drawString(g, fm, fieldValue, useInt, x, y+lh, tw);
                    }
                    // Draws the dashed divider at the cell's left edge, from one line below the
                    // top down to the bottom of the box.
                    drawSeparator(g, shape, ORIENT_HORIZ, lh, x - 2);
                    nxtX = x + tw;
                } else if (fieldValue != null) {
                    fieldValue = formatUnprintableChars(fieldValue);
                    drawString(g, fm, fieldValue, useInt, x, y+lh, shape.getWidth());
                }
            }
        }
        // if the object is collapsed then render the collapse pointer
        if (((Node)item).getOutDegree() > 0) {
            drawExpandBox(shape, g, item);
        }
    }
 
    /*
     * Draw the strings with some artistic flavor.
     */
    private void renderTypeFieldAndValuesVertical(Graphics2D g, VisualItem item, RenderInfo rinfo) {
        // Draws a vertical box: the type name is rotated along the left edge, and the cells are
        // stacked downward, each taking tw pixels of height. With nxtY 10, line height 12 and tw
        // 80, the name baseline is 10+12+40-12 = 50, the value is at 62, and the next cell starts
        // at 22+80-12 = 90, exactly tw lower. Padding cells still take their space and a
        // "renderval" entry but get no text.
        RectangularShape shape = (RectangularShape)getShape(item);
        if ( shape == null ) {
            return;
        }

        double size = item.getSize();
        boolean useInt = 1.5 > Math.max(g.getTransform().getScaleX(),
                                        g.getTransform().getScaleY());
        double x = shape.getMinX() + size*m_horizBorder;
        double y = shape.getMinY() + size*m_vertBorder;
        
        String typeName = rinfo.getTypeName();
        // Formats the type name again with the current language; for stack items processFields
        // already stored the formatted name.
        typeName = Language.Settings.currentLanguage.formatType(typeName).getPrettyName();
        // Calculate elipsis and abbreviate
        typeName = abbreviateField((Node)item, typeName, (int)shape.getHeight());

        // render the vertical type name
        renderVerticalText(g, shape, typeName);

        // draw the field names and values
        int textColor = item.getTextColor();
        if ( textColor == 0 ) {
            textColor = 0xFF000000;
        }
        x = shape.getMinX() + size*m_horizBorder;
        Iterator<FieldInfo> it = rinfo.getFields().iterator();
        
        // if we need to obtain values from renderval for renderings.
        ArrayList<String> alist = (ArrayList<String>)item.get("renderval");
        Iterator<String> alist_it = alist.iterator();
        double nxtY = y;
        while (it.hasNext()) {
            FieldInfo finfo = (FieldInfo)it.next();
            String fieldName = finfo.fieldName;
            String fieldValue = null;
            Dimension dim = (Dimension)finfo.fieldDims;

            double txt_y = 0;
            // draw the text
            if ( ColorLib.alpha(textColor ) > 0){
                g.setPaint(ColorLib.getColor(textColor));
                g.setFont(m_font);
                FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
                // setColor replaces the paint set two lines above, so field text in this layout is
                // drawn in white.
                g.setColor(Color.WHITE);
                double tw = dim.getWidth();
                int lh = fm.getHeight();
                x = shape.getMinX() + size*m_horizBorder;
                y = nxtY + lh;
                txt_y = y+tw/2-1*lh;
                if (alist_it.hasNext())
                    fieldValue = alist_it.next();
                if (fieldName != null && !finfo.padding){
                    if (!finfo.if_abbrev) {
                        // Size 0 makes abbreviateField use the box width as the limit.
                        fieldName = abbreviateField((Node)item, fieldName, 0);
                        finfo.fieldName = fieldName;
                        finfo.if_abbrev = true;
                    }
                    drawString(g, fm, fieldName, useInt, x, txt_y, shape.getWidth());
                }
                if (fieldValue != null && !finfo.padding) {
                    drawString(g, fm, fieldValue, useInt, x, txt_y+lh, shape.getWidth());
                }

                // Dashed dividers go only between cells, not after the last one.
                nxtY = y + tw - lh;
                if (it.hasNext())
                    drawSeparator(g, shape, ORIENT_VERT, 0, nxtY);
            }
        }
        // if the object is collapsed then render the collapse pointer
        if (((Node)item).getOutDegree() > 0)
            drawExpandBox(shape, g, item);
    } 

    /*
     * Draw the strings with some artistic flavor.
     */
    private void renderTypeFieldAndValuesHorizontalArrays(Graphics2D g, VisualItem item, RenderInfo rinfo) {
        // Same drawing as the horizontal painter, used for "[]" arrays, with font metrics taken
        // once outside the loop. After the cells, items with arrlen above 4 get an end marker
        // drawn in the 15 pixels that processFields reserved.
        RectangularShape shape = (RectangularShape)getShape(item);
        if ( shape == null ) {
            return;
        }

        double size = item.getSize();
        boolean useInt = 1.5 > Math.max(g.getTransform().getScaleX(),
                                        g.getTransform().getScaleY());
        double x = shape.getMinX() + size*m_horizBorder;
        double y = shape.getMinY() + size*m_vertBorder;
        
        // draw first the text for the type
        String typeName = rinfo.getTypeName();
        
        // Calculate elipsis and abbreviate
        typeName = abbreviateField((Node)item, typeName, (int)shape.getWidth());

        int textColor = item.getTextColor();
        if ( textColor == 0 ) {
            textColor = 0xFF000000;
        }
        if (typeName != null && ColorLib.alpha(textColor) > 0) {
             g.setPaint(ColorLib.getColor(textColor));
             g.setFont(m_font);
             FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
             double tw = rinfo.getTypeDim().getWidth();
             // center the TEXT
             x += (shape.getWidth() - tw)/2;
             y += fm.getAscent();
             drawString(g, fm, typeName, useInt, x, y, tw);
             drawSeparator(g, shape, ORIENT_VERT, 0, y+fm.getAscent()/4);
         }
    
        x = shape.getMinX() + size*m_horizBorder;
        Iterator<FieldInfo> it = rinfo.getFields().iterator();
        
        // if we need to obtain values from renderval for renderings.
        ArrayList<String> alist = (ArrayList<String>)item.get("renderval");
        Iterator<String> alist_it = alist.iterator();
        double nxtX = x;
        FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
        int lh = fm.getHeight();
        // Draw the field name and values
        while (it.hasNext()) {
            FieldInfo finfo = (FieldInfo)it.next();
            String fieldName = finfo.fieldName;
            String fieldValue = null;
            Dimension dim = (Dimension) finfo.fieldDims;

            // draw the text
            if ( ColorLib.alpha(textColor ) > 0){
                g.setPaint(ColorLib.getColor(textColor));
                g.setFont(m_font);
                double tw = dim.getWidth();
                y = shape.getMinY() + size*m_vertBorder;
                y += fm.getAscent()+lh;
                x = nxtX;
                if (alist_it.hasNext())
                    fieldValue = alist_it.next();
                if (fieldName != null){
                    if (!finfo.if_abbrev) {
                        fieldName = abbreviateField((Node)item, fieldName, (int)tw);
                        finfo.fieldName = fieldName;
                        finfo.if_abbrev = true;
                    }
                    drawString(g, fm, fieldName, useInt, x, y, tw);
                    if (fieldValue != null) {
                        fieldValue = formatUnprintableChars(fieldValue);
                        drawString(g, fm, fieldValue, useInt, x, y+lh, tw);
                    }
                    drawSeparator(g, shape, ORIENT_HORIZ, lh, x - 2);
                    nxtX = x + tw;
                } else if (fieldValue != null) {
                    drawString(g, fm, fieldValue, useInt, x, y+lh, shape.getWidth());
                }
            }
        }
        // XXX: put something to convey there are more elements.
        g.setFont(m_font);
        g.setPaint(ColorLib.getColor(textColor));
        if (item.getInt("arrlen") > 4) {
            // arraycollapse 1 means processFields capped the slots to MAX_ARRAY_LEN, shown as ">";
            // any other value gets "<".
            if (item.getInt("arraycollapse") == 1) {
                // Draw > denoting successive array slots
                drawSeparator(g, shape, ORIENT_HORIZ, lh, nxtX - 2);
                // y still holds the last cell's name baseline, so the marker sits 2 pixels below
                // that row.
                drawString(g, fm, ">", useInt, nxtX-3, y +2, getUnitWidth(rinfo.orientation));
            } else {
                // Dray < denoting the backward slot traversal
                drawSeparator(g, shape, ORIENT_HORIZ, lh, nxtX - 2);
                drawString(g, fm, "<", useInt, nxtX-3, y +2, getUnitWidth(rinfo.orientation));
            }
        }
    }

    private String formatUnprintableChars(String fieldValue) {
        if (fieldValue.equals(Character.toString((char)0)))
            return "\\0";
        else if (fieldValue.equals(Character.toString((char)1)))
            return "\\1";
        else
            return fieldValue;
        
    }

    /**
     * Positions text inside a box of width w by m_hTextAlign: LEFT ignores w, RIGHT aligns the
     * text's end to x+w, and CENTER with w 80 and a 30-pixel string starts at x+25. Any other
     * alignment throws. With useInt the coordinates are truncated to ints.
     */
    private final void drawString(Graphics2D g, FontMetrics fm,
                                  String text, boolean useInt,
                                  double x, double y, double w)
    {
        double tx;
        switch ( m_hTextAlign ) {
            case Constants.LEFT:
                tx = x;
                break;
            case Constants.RIGHT:
                tx = x + w - fm.stringWidth(text);
                break;
            case Constants.CENTER:
                tx = x + (w - fm.stringWidth(text))/2;
                break;
            default:
                throw new IllegalStateException(
                        "Unrecognized text alignment setting.");
        }
        
        if ( useInt ) {
            g.drawString(text, (int)tx, (int)y);
        } else {
            g.drawString(text, (float)tx, (float)y);                                                       
        }
    }
    
    /*
     * Draw a dashed separator line inside the node shape.
     */
    private void drawSeparator(Graphics2D g, RectangularShape shape, int orientation, 
            double start_offset, double end) {
        // ORIENT_HORIZ draws a vertical line at x = end, from start_offset below the top down to
        // the bottom; any other value draws a horizontal line across the full width at y = end.
        // The colour is restored afterwards, but the dashed stroke stays set on g.
        Color c = g.getColor();
        g.setColor(ColorLib.getColor(0, 0, 190));
        double startx, starty, endx, endy;

        if (orientation == ORIENT_HORIZ) {
            starty = start_offset + shape.getMinY();
            endy = starty + shape.getHeight() - start_offset;
            endx = end;
            startx = end;
        } else {
            startx = shape.getMinX();
            endx = startx + shape.getWidth();
            starty = endy = end;
        }
        g.setStroke(bs);
        g.drawLine((int)startx, (int)starty, (int)endx, (int)endy);
        g.setColor(c);
    }
    
    /**
     * Draws a 10×10 rounded square 12 pixels in from the right edge and 2 down from the top, on a
     * copy of g so its colour and stroke do not carry over.
     */
    private void drawExpandBox(RectangularShape shape, Graphics2D g, VisualItem item) {
        Graphics2D newg = (Graphics2D) g.create();
        newg.setColor(ColorLib.getColor(0, 0, 190));
        newg.setStroke(new BasicStroke());
        newg.drawRoundRect((int)(shape.getMaxX() - 12), (int)shape.getMinY() + 2, 10, 10, 5, 5);
        newg.dispose();
    }
    
    public void toggleOrientation(VisualItem item) {
        // Requires a cached RenderInfo for the item. Only the ORIENTATION attribute and the totals
        // change: the old main-axis length becomes the new one, and the cross size is reset to 4
        // unit widths or 3 unit heights. RenderInfo.orientation and the cell sizes stay as they
        // were.
        int orientation = item.getInt(ORIENTATION);
        String typeName = item.getString("type");
        RenderInfo rinfo = itemHash.get(Utils.getHashForItem(item));
        
        if (orientation == ORIENT_HORIZ) {
            item.setInt(ORIENTATION, ORIENT_VERT);
            
            rinfo.totalHeight = rinfo.totalWidth;
            rinfo.totalWidth = unit_width * 4;
        } else {
            item.setInt(ORIENTATION, ORIENT_HORIZ);
            
            rinfo.totalWidth = rinfo.totalHeight;
            rinfo.totalHeight = unit_height*3;
        }
    }
    
    /**
     * Trims characters from the end of value until value plus "..." fits in size pixels of m_font,
     * then appends "..." only if something was removed, so a string that already fits comes back
     * unchanged. A 0 size means the box width, which needs the item's shape; plain Nodes are
     * mapped to their VisualItem through sgvRef. If nothing fits, the result is just "...".
     */
    public String abbreviateField(Node node, String value, int size) {
        FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
        VisualItem item = null;
        boolean if_shortened = false;
        if (node instanceof VisualItem) {
            item = (VisualItem) node;
        } else if (node instanceof Node) {
            item = (VisualItem)sgvRef.getVisualGraph().getNode(node.getRow());
        }
        RectangularShape shape = (RectangularShape)getShape(item);
        if (size == 0)
            size = (int)shape.getWidth();
        // Both orientations apply the same width test; only the branch taken differs.
        if (node.getInt(ORIENTATION) == ORIENT_VERT) {
            while ((value.length() > 0) && (fm.stringWidth(value + "...")) > size) {
                value = value.substring(0, value.length() - 1);
                if_shortened = true;
            }
        } else {
            double width = size;
            while ((value.length() > 0) && fm.stringWidth(value + "...") > width) {
                value = value.substring(0, value.length() - 1);
                if_shortened = true;
            }
        }
        if (if_shortened) {
            value = value + "...";
        }
        
        return value;
    }
   
    /**
     * Draws str rotated a quarter turn counter-clockwise so it reads upward: the origin moves to
     * the box's bottom-left corner, and the x offset centres the text along the box height. The -3
     * offset puts the baseline 3 pixels outside the left edge. A copy of g keeps the transform
     * change local.
     */
    void renderVerticalText(Graphics2D g, RectangularShape shape, String str) {
        Graphics2D newg = (Graphics2D) g.create();
        newg.setColor(ColorLib.getColor(0, 0, 190));
        AffineTransform at = newg.getTransform();
        at.translate(shape.getMinX(), shape.getMaxY());
        at.rotate(-Math.PI/2);
        newg.setTransform(at);
        newg.setFont(m_font);
        newg.drawString(str, 
                ((int)shape.getHeight() - DEFAULT_GRAPHICS.getFontMetrics(m_font).stringWidth(str))/2
        , -3);
        newg.dispose();
    }
    
   
    /**
     * Vertical cells use vertical_unit_height so changeItemScale can stretch them; any other
     * orientation value falls back to unit_width.
     */
    public static double getUnitWidth(int orientation) {
        switch (orientation) {
        case ORIENT_HORIZ:
            return unit_width;
        case ORIENT_VERT:
            return vertical_unit_height;
        default:
            return unit_width;
        }
    }

    /**
     * Only drops the cached layout; the next getRawShape rebuilds it from the item's current data.
     */
    public void reRenderArray(VisualItem item) {
        String hashKey = Utils.getHashForItem(item);
        itemHash.remove(hashKey);
    }
    
    /**
     * Retypes a node: drops its layout, sets the new type, recomputes arrlen and refreshes the
     * tooltip and values. Unlike reRenderForShowAs it always resets arrlen and does not record the
     * type in the history.
     */
    public void reRenderPointer(Node node, String newType) {
        String hashKey = Utils.getHashForNode(node);
        itemHash.remove(hashKey);
        
        node.setString("type", newType);
        resetArrayLength(node, newType);
        TooltipSupport.setToolTip(node);
        reInterpretValues(node);
    }
    
    /**
     * Like reRenderPointer, but arrlen is recomputed only for "[]" types, and the new type is
     * added to the history that toggleTypes cycles through.
     */
    public void reRenderForShowAs(Node node, String newType) {
        String hashKey = Utils.getHashForNode(node);
        itemHash.remove(hashKey);
        
        node.setString("type", newType);
        // A memory location that stores more than 1 value
        if (newType.indexOf("[]") != -1)
            resetArrayLength(node, newType);
        
        manageTypeHistory(node, newType);
        TooltipSupport.setToolTip(node);
        reInterpretValues(node);
    }

    /**
     * Appends newType to the node's "typehistory" list only if it is not already there, so the
     * list keeps the order types were first seen, without repeats. The list must already exist on
     * the node.
     */
    private void manageTypeHistory(Node node, String newType) {
        ArrayList<String> history = 
            (ArrayList<String>)node.get("typehistory");
        
        Iterator<String> it = history.iterator();
        while (it.hasNext()) {
            String type = (String) it.next();
            if (type.equals(newType))
                return;
        }
        history.add(newType);
        node.set("typehistory", history);
    }

    /**
     * Moves to the entry after the current type in the history, wrapping to the first: with
     * history [int, char[], float] and current float the new type is int. Nothing happens when the
     * history holds one type or does not contain the current type.
     */
    public void toggleTypes(Node node) {
        String currentType = node.getString("type");
        ArrayList<String> history = 
            (ArrayList<String>) node.get("typehistory");
        // This type cant be shown any other way
        if (history.size() == 1)
            return;
        Iterator<String> it = history.iterator();
        String newType = null;
        while (it.hasNext()) {
            String type = (String) it.next();
            if (!type.equals(currentType))
                continue;
            if (it.hasNext())
                newType = it.next(); // There is another type in the history
            else
                // cycle back to the first
                newType = history.get(0);
            
            break;
        }
        
        if (newType == null)
            return;
        reRenderForShowAs(node, newType);
    }

    public void changeItemScale(double value) {
        // Keys are copied first and removed afterwards because removing from the map while
        // iterating its live key set would throw ConcurrentModificationException; the result is an
        // empty cache.
        Set<String> items = itemHash.keySet();
        Iterator<String> it = items.iterator();

        ArrayList<String> keyList = new ArrayList<String>();
        
        while (it.hasNext()) {
            String key = it.next();
            keyList.add(key);
        }
        Iterator<String> key_it = keyList.iterator();
        while (key_it.hasNext()) {
            String key = key_it.next();
            itemHash.remove(key);
        }
        // Only vertical cells use this unit, so the new scale affects vertical layouts when they
        // are rebuilt.
        vertical_unit_height = value;
    }

    /**
     * Arrays of a named typedef keep their arrlen; otherwise arrlen becomes the node's byte size
     * over the element size, for example 16 / 4 = 4.
     */
    private void resetArrayLength(Node node, String newType) {
        // There is no array length to set
        if (ShadowState.getTypedefByName(newType) != null)
            return;
        
        int field_size = Utils.getFieldSize(newType);
        int new_length = node.getInt("size")/field_size;
        node.setInt("arrlen", new_length);
    }

    /**
     * Recomputes the node's displayed values for its new type through RendererValueUpdater.
     */
    private void reInterpretValues(Node node) {
        // Get a class that interprets the latest type and updates the 
        // corresponding renderings.
        RendererValueUpdater.updateRenderer(node);
    }
    
    // Register and padding fields get no pointer prefix before their name.
    private boolean isStarNeeded(Field field) {
        FieldKindType kind = field.getKind();
        return (kind != FieldKindType.UNKNOWN && 
                kind != FieldKindType.CALLEESAVEREG &&
                kind != FieldKindType.RETADDR &&
                !(kind == FieldKindType.OTHERREG));
        
    }
}
