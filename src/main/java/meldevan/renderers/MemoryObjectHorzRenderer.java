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

/**
 * Draws a memory object as a rounded box: a row of coloured type cells with a row of field names
 * and values below it.
 */
public class MemoryObjectHorzRenderer extends LabelRenderer {

	/**
	 * Parses "name,offset,size" entries separated by ';'. An entry without three parts, or with a
	 * non-integer offset or size, throws while parsing. The width is one single_width per field,
	 * for example 4 fields at 70 gives 280.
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
			
			this.height = height;
			width = nfields * single_width;
		}
		
		/**
		 * orient 0 returns the natural size; any other value swaps width and height.
		 */
		double getWidth(int orient) {
			return orient==0?width:height;
		}
		double getHeight(int orient) {
			return orient==0?height:width;
		}
	};

	/**
	 * Layouts are cached by the "fields" string alone. Items with equal field strings share the
	 * first layout built, including its types and its font-based sizes.
	 */
	private HashMap<String, Layout> layouts = new HashMap();

	/**
	 * Overwritten each time a new layout is built, so render uses the most recently computed cell
	 * width.
	 */
	protected double single_width;
	
	protected Layout layout;
	/**
	 * Create a new MemoryObjectHorzRenderer.
	 */
	public MemoryObjectHorzRenderer() {
		setRoundedCorner(8, 8); // use this to turn on rounded corners;
		
	}

	@Override
	protected String getText(VisualItem item) {
		return item.getString("name") + "\n"
				+ item.getString("addr");
	}

	/**
	 * Both raw shape variants build the same box; this one uses getRawVertShape.
	 */
	protected Shape getRawShape(VisualItem item) {
		return getRawVertShape(item);
	}


	protected Shape getRawHorzShape(VisualItem item) {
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
			    Layout l = layouts.get(f);
			    if (l==null) {
			    	FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
			        double height = 2*fm.getHeight() + 2*size*m_vertBorder;
				    // Each field cell is wide enough for eight characters plus the horizontal
				    // borders.
				    single_width = 2*size*m_horizBorder + fm.stringWidth("XXXXXXXX");
			    	layouts.put(f, l= new Layout(f, t, size, single_width, height));
			    }
			    double w = l.getWidth(orient);
			    double h = l.getHeight(orient);

			    // The box is h*3/2 tall, for example 60 when h is 40.
			    getAlignedPoint(m_pt, item, w, h, m_xAlign, m_yAlign);
			    assert(m_bbox instanceof RoundRectangle2D):"";
			    ((RoundRectangle2D) m_bbox).setRoundRect(m_pt.getX(), m_pt.getY(), w, h*3/2, size*m_arcWidth, size*m_arcHeight);
			    return m_bbox;
			}

	protected Shape getRawVertShape(VisualItem item) {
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
			    Layout l = layouts.get(f);
			    if (l==null) {
			    	FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);
			        double height = 2*fm.getHeight() + 2*size*m_vertBorder;
				    single_width = 2*size*m_horizBorder + fm.stringWidth("XXXXXXXX");
			    	layouts.put(f, l= new Layout(f, t, size, single_width, height));
			    }
			    double w = l.getWidth(orient);
			    double h = l.getHeight(orient);

			    getAlignedPoint(m_pt, item, w, h, m_xAlign, m_yAlign);
			    assert(m_bbox instanceof RoundRectangle2D):"";
			    ((RoundRectangle2D) m_bbox).setRoundRect(m_pt.getX(), m_pt.getY(), w, h*3/2, size*m_arcWidth, size*m_arcHeight);
			    return m_bbox;
			}


	public void render(Graphics2D g, VisualItem item) {
		// m_font is cleared so the assert below confirms that getShape set it again.
		m_font = null;
		RoundRectangle2D shape = (RoundRectangle2D) getShape(item);
		if ( shape == null ) return;
		assert(m_font != null);
		int orient = 0;
		double size = item.getSize();
		// render text
		boolean useInt = 1.5 > Math.max(g.getTransform().getScaleX(),
				g.getTransform().getScaleY());
		double x = shape.getMinX() + size*m_horizBorder;
		double y = shape.getMinY() + size*m_vertBorder;
		// render the shape
		int type = getRenderType(item);
		// Fill comes first and the outline last, so the outline lies on top of the cells and text.
		if ( type == RENDER_TYPE_FILL || type == RENDER_TYPE_DRAW_AND_FILL )
			GraphicsLib.paint(g, item, shape, getStroke(item), RENDER_TYPE_FILL);
		
		// This is the layout getShape cached above under the same "fields" key.
		Layout layout = layouts.get(item.getString("fields"));
		double h = layout.getHeight(orient);
		assert(layout != null);
		int textColor = item.getTextColor();
		if ( ColorLib.alpha(textColor) > 0 ) {
			g.setPaint(ColorLib.getColor(textColor));
			g.setFont(m_font);
			FontMetrics fm = DEFAULT_GRAPHICS.getFontMetrics(m_font);

			for (Layout.Field f : layout.types) {
				// getShape returns the shared m_bbox. Its frame is borrowed to draw a type cell
				// and restored at once, so the final outline uses the full box.
				RoundRectangle2D shape2 = ((RoundRectangle2D) getShape(item));
				double x1 = shape2.getMinX(), y1 = shape2.getMinY(), w1 = shape2.getWidth(), h1 = shape2.getHeight();
				// A type cell is single_width*size/4 wide: size 4 spans one field cell, size 8
				// spans two.
				shape2.setFrame(x-2, shape2.getMinY(), single_width*f.size/4, h/2);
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
				x += single_width*f.size/4;

				GraphicsLib.paint(g, item, new Line2D.Double(x, y, x, y+h),
						getStroke(item), RENDER_TYPE_DRAW);
			}

			// The field row starts again at the left border and is drawn half a row lower than the
			// type row.
			x =  shape.getMinX()+ size*m_horizBorder;
			for (Layout.Field f : layout.fields) {
				double y2 = y;
				y2 += fm.getAscent();
				if (useInt) 
					g.drawString(f.name, (int) x, (int) (y2+h/2));
				else
					g.drawString(f.name, (float)x, (float)(y2+h/2));
				y2 += h / 2;
				if (useInt) 
					g.drawString("80000010", (int) x, (int) (y2+h/2));
				else
					g.drawString("80000010", (float)x, (float)(y2+h/2));
				x += single_width;

				g.draw(new Line2D.Double(x-5, y+h/2+5, x-5, y+h+h/2-5));
			}
		}

		// render the shape
		if ( type == RENDER_TYPE_DRAW || type == RENDER_TYPE_DRAW_AND_FILL )
			GraphicsLib.paint(g, item, shape, getStroke(item), RENDER_TYPE_DRAW);
	}

}
