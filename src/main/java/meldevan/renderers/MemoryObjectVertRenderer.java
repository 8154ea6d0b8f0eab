/*
 * Draws a memory object as a rounded box with a narrow left strip of stacked type blocks and, to
 * its right, one row per field showing the field name and a fixed value string. getRawShape
 * measures the item's font, builds or reuses a cached Layout for the item's fields and types
 * strings, and sizes the box from it. render must call getShape first, because that call sets
 * m_font, the cache entry and the shared single_width and single_height fields that the drawing
 * steps read.
 */
package meldevan.renderers;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.util.FontLib;
import prefuse.util.GraphicsLib;
import prefuse.visual.VisualItem;

public class MemoryObjectVertRenderer extends LabelRenderer {

	/**
	 * Parses the ';'-separated entries of a fields or types string, each written as
	 * name,offset,size; an entry missing a part or with a non-numeric offset or size makes the
	 * constructor throw.
	 */
	static class Layout {
		static class Field {
			String name;
			int offset, size;
			Field(String name, int offset, int size) {
				this.name = name;
				this.offset = offset;
				this.size = size;
			}
			public String toString() {
				return name + "," + offset + "," + size;
			}
		};
		double width, height;
		ArrayList<Field> fields = new ArrayList(), types = new ArrayList();
		Layout(String f, String t, double size, double single_width, double height) {
			String ff[] = f.split(";"); // split fields
			int nfields = ff.length;
			for (int i = 0; i < nfields; i++) {
				String o[] = ff[i].split(",");
				fields.add(new Field(o[0], Integer.parseInt(o[1]), Integer.parseInt(o[2]))); // field name, offset, size
			}
			
			String ff2[] = t.split(";"); // split types
			int nfields2 = ff2.length;
			for (int i = 0; i < nfields2; i++) {
				String o[] = ff2[i].split(",");
				types.add(new Field(o[0], Integer.parseInt(o[1]), Integer.parseInt(o[2]))); // type name, offset, size
			}
			
			// Fields stack vertically, so three fields at a per-field height of 40 give a total
			// height of 120, while the width stays one column wide.
			this.height =  nfields*height;
			width = single_width;
		}
		
		double getWidth(int orient) {
			return orient==0?width:height;
		}
		double getHeight(int orient) {
			return orient==0?height:width;
		}
	};

	private HashMap<String, Layout> layouts = new HashMap();

	/**
	 * width_offset is the width of the type strip; the box is drawn this much wider than the
	 * layout.
	 */
	protected double single_width, single_height, width_offset=17; 
	
	protected Layout layout;
	/**
	 * Create a new MemoryObjectVertRenderer.
	 */
	public MemoryObjectVertRenderer() {
		setRoundedCorner(8, 8); // use this to turn on rounded corners;
		
	}

	@Override
	protected String getText(VisualItem item) {
		/* PNET hack */
		boolean pnet = System.getProperty("pnet", "no").equals("yes");
		// Without the system property pnet set to yes, the label text comes from the superclass.
		if (!pnet)
		return super.getText(item);
		return item.getString("name") + "\n"
				+ item.getString("addr");
	}

	protected Shape getRawShape(VisualItem item) {
		String f = item.getString("fields");
		String t = item.getString("types");

		// get the orientation
		int orient = 0;

		// get the size
		double size = 1.0f;

			    // bound the item and return, applying border and aspect ratio
			    // (if necessary) so that a perfect fit is returned

			    // get a handle on the item's font, which may affect bounds
			    // calculations. the shape parameters are sensitive to the
			    // rendered font, so this can be important.
			    m_font = item.getFont();
			    if ( size != 1.0f ) {
			        m_font = FontLib.getFont(m_font.getName(), m_font.getStyle(), size*m_font.getSize());
			    }
			    // cached by fields and types together
			    Layout l = layouts.get(f + "|" + t);
			    if (l==null) {
			    	FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
			        // Each field row holds two text lines, a 5-pixel gap and the top and bottom
			        // borders.
			        single_height = 2*fm.getHeight() + 5 + 2*size*m_vertBorder;
				    // A column fits eight X characters plus left and right borders.
				    single_width = 2*size*m_horizBorder + fm.stringWidth("XXXXXXXX");
			    	layouts.put(f + "|" + t, l= new Layout(f, t, size, single_width, single_height));
			    }
			    double w = l.getWidth(orient);
			    double h = l.getHeight(orient);

			    getAlignedPoint(m_pt, item, w, h, m_xAlign, m_yAlign);
			    assert(m_bbox instanceof RoundRectangle2D):"";
			    ((RoundRectangle2D) m_bbox).setRoundRect(m_pt.getX(), m_pt.getY(), w+width_offset, h, size*m_arcWidth, size*m_arcHeight);
			    return m_bbox;
			}

	public void render(Graphics2D g, VisualItem item) {
		// Cleared so the assertion below can tell whether getShape set a font for this item.
		m_font = null;
		RoundRectangle2D shape = (RoundRectangle2D) getShape(item);
		if ( shape == null ) return;
		assert(m_font != null);
		int orient = 0;
		// getRawShape builds the box and font for size 1, so the text is placed for size 1 too
		double size = 1.0;
		// render text
		boolean useInt = 1.5 > Math.max(g.getTransform().getScaleX(),
				g.getTransform().getScaleY());
		double x = shape.getMinX() + size*m_horizBorder;
		double y = shape.getMinY() + size*m_vertBorder;
		
		// render the shape
		int type = getRenderType(item);
		if ( type == RENDER_TYPE_FILL || type == RENDER_TYPE_DRAW_AND_FILL )
			GraphicsLib.paint(g, item, shape, getStroke(item), RENDER_TYPE_FILL);
		
		Layout layout = layouts.get(item.getString("fields") + "|" + item.getString("types"));
		/* Height = #fields*height_of_field */
		double h = layout.getHeight(orient);
		assert(layout != null);
		int textColor = item.getTextColor();
		if ( ColorLib.alpha(textColor) > 0 ) {
			g.setPaint(ColorLib.getColor(textColor));
			g.setFont(m_font);
			FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);

			// Each type block is single_height times size over four tall, so a type of size 8 with
			// a field height of 40 fills 80 pixels; blocks stack downwards in the strip.
			for (Layout.Field f : layout.types) {
				RoundRectangle2D shape2 = ((RoundRectangle2D) getShape(item));
				// The shape's frame is saved here and restored after drawing, so reshaping it into
				// the block leaves the item's box unchanged.
				double x1 = shape2.getMinX(), y1 = shape2.getMinY(), w1 = shape2.getWidth(), h1 = shape2.getHeight();
				shape2.setFrame(shape2.getMinX(), y, width_offset, single_height*f.size/4);
				if ( type == RENDER_TYPE_FILL || type == RENDER_TYPE_DRAW_AND_FILL ) 
					GraphicsLib.paint(g, item, shape2, getStroke(item), RENDER_TYPE_FILL);
				g.setPaint(Color.green);
				g.fill(shape2);
				g.setPaint(Color.black);
				g.draw(shape2);
				shape2.setFrame(x1, y1, w1, h1);
				double y2 = y;
				y2 += fm.getAscent();
				if (useInt) 
					g.drawString(f.name, (int) x, (int) y2);
				else
					g.drawString(f.name, (float)x, (float)y2);
				y2 += h / 2;
				// Move by the height of this element
				y += single_height*f.size/4;
			}

			// Back to the top so field rows begin level with the first type block.
			y =  shape.getMinY()+ size*m_vertBorder;
			for (Layout.Field f : layout.fields) {
				double y2 = y;
				y2 += fm.getAscent();
				if (useInt) 
					g.drawString(f.name, (int) ((x+width_offset)), (int) y2);
				else
					g.drawString(f.name, (float)(x+width_offset), (float)y2);
				y2 += fm.getAscent();
				if (useInt) 
					g.drawString("80000010", (int) (x+width_offset), (int) y2);
				else
					g.drawString("80000010", (float)(x+width_offset), (float)y2);
				// Each row advances two ascents plus 10, and the divider is drawn 5 pixels above
				// the next row's top across the field column.
				y += 2*fm.getAscent() + 10;

				g.draw(new Line2D.Double(x+width_offset, y-5, x+single_width-5+width_offset, y-5));
			}
		}

		// render the shape
		if ( type == RENDER_TYPE_DRAW || type == RENDER_TYPE_DRAW_AND_FILL )
			GraphicsLib.paint(g, item, shape, getStroke(item), RENDER_TYPE_DRAW);
	}

}
