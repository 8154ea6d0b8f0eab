package meldevan.renderers;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import prefuse.Constants;
import prefuse.render.EdgeRenderer;
import prefuse.util.GraphicsLib;
import prefuse.visual.EdgeItem;
import prefuse.visual.VisualItem;

/**
 * @file_name: 	MemoryEdgeRenderer.java
 * @function: 	Special EdgeRenderer for memory objects
 */

public class MemoryEdgeRenderer extends EdgeRenderer {
	/**
	 * Edge ends attach to field slots inside each memory object, picked by the edge's
	 * "offset1"/"offset2" strings, not to node centres. The shape returned is the renderer's
	 * shared m_line or m_cubic, so the next call overwrites it.
	 */
	protected Shape getRawShape(VisualItem item) {
		int type = m_edgeType;
		EdgeItem edge = (EdgeItem) item;
		String offset1 = edge.getString("offset1");
		String offset2 = edge.getString("offset2");
		
		VisualItem item1 = edge.getSourceItem();
		String fields1 = item1.getString("fields");
		
		VisualItem item2 = edge.getTargetItem();
		String fields2 = item2.getString("fields");
		
		Rectangle2D rect1, rect2;
		rect1 = dim(offset1, item1, fields1);
		rect2 = dim(offset2, item2, fields2);
		
		getAlignedPoint(m_tmpPoints[0], rect1,
				m_xAlign1, m_yAlign1);
		getAlignedPoint(m_tmpPoints[1], rect2,
				m_xAlign2, m_yAlign2);
		m_curWidth = (float)(m_width * getLineWidth(item));
		
		// create the arrow head, if needed
		if ( edge.isDirected() && m_edgeArrow != Constants.EDGE_ARROW_NONE ) {
			// get starting and ending edge endpoints
			boolean forward = (m_edgeArrow == Constants.EDGE_ARROW_FORWARD);
			Point2D start = m_tmpPoints[forward ? 0 : 1];
			Point2D end = m_tmpPoints[forward ? 1 : 0];
			
			// compute the intersection with the target bounding box
			VisualItem dest = forward ? edge.getTargetItem() : edge.getSourceItem();
			// The line is clipped against the whole destination item's bounds, not its slot, so
			// the arrow tip lands on the object's outline. With no crossing, the tip stays at the
			// slot point.
			int i = GraphicsLib.intersectLineRectangle(start, end, dest.getBounds(), m_isctPoints);
			if ( i > 0 ) end = m_isctPoints[0];
			
			// create the arrow head shape
			AffineTransform at = getArrowTrans(start, end, m_curWidth);
			m_curArrow = at.createTransformedShape(m_arrowHead);
			
			// update the endpoints for the edge shape
			// need to bias this by arrow head size
			Point2D lineEnd = m_tmpPoints[forward ? 1 : 0];
			// Moves the line end one arrow height back from the tip in the arrow's own frame, so
			// the line stops at the arrow head's base.
			lineEnd.setLocation(0, -m_arrowHeight);
			at.transform(lineEnd, lineEnd);
		} else {
			m_curArrow = null;
		}
		
		Shape shape = null;
		double n1x = m_tmpPoints[0].getX();
		double n1y = m_tmpPoints[0].getY();
		double n2x = m_tmpPoints[1].getX();
		double n2y = m_tmpPoints[1].getY();
		switch ( type )
        {
            case Constants.EDGE_TYPE_LINE:
                m_line.setLine(n1x, n1y, n2x, n2y);
                shape = m_line;
                break;
            case Constants.EDGE_TYPE_CURVE:
                getCurveControlPoints(edge, m_ctrlPoints, n1x, n1y, n2x, n2y);
                m_cubic.setCurve(n1x, n1y,
                    m_ctrlPoints[0].getX(), m_ctrlPoints[0].getY(),
                    m_ctrlPoints[1].getX(), m_ctrlPoints[1].getY(),
                    n2x, n2y);
                shape = m_cubic;
                break;
            default:
                // Only line and curve edge types are handled.
                throw new IllegalStateException("Unknown edge type");
        }
		
		return shape;
	}
	
	// bounds of the field slot the edge attaches to inside the memory object
	private Rectangle2D dim(String offset1, VisualItem item1, String fields1) {
		int pos1 = pos(offset1, fields1);
		int size1 = fields(fields1);
		if ( item1.get("layout") == null || item1.get("layout").equals("horizontal")) {
			double width = item1.getBounds().getMaxX()-item1.getBounds().getMinX();
			double units = width/(size1+1);
			double startx = units*pos1;
			Rectangle2D rect1 = new Rectangle2D.Double(item1.getBounds().getMinX()+startx,
					item1.getBounds().getMinY(), units,
					item1.getBounds().getHeight());
			return rect1;
		}
		else {
			double height = item1.getBounds().getMaxY()-item1.getBounds().getMinY();
			double units = height/(size1+1);
			double starty = units*pos1;
			Rectangle2D rect1 = new Rectangle2D.Double(item1.getBounds().getMinX(),
					item1.getBounds().getMinY()+starty, item1.getBounds().getWidth(),
					units);
			return rect1;
		}
	} 
	
	// index of the ';'-separated entry in context that equals item
	private int pos(String item, String context) {
		int ref=0;

		for( int i=0; i<=context.length()-item.length(); i++) {
			if ( context.charAt(i) == ';' ) ref++;
			else if ( i == 0 || context.charAt(i-1) == ';' ) {
				// a whole entry only: it ends at the next ';' or at the end
				String sub = context.substring(i, i+item.length());
				int after = i+item.length();
				if ( sub.equals(item) && (after == context.length() || context.charAt(after) == ';') ) return ref;
			}
		}
		return 0;
	}
	
		
	// number of ';' separators in context
	private int fields(String context) {
		int ref=0;

		for( int i=0; i<context.length(); i++) {
			if ( context.charAt(i) == ';' ) ref++;
		}
		return ref;
	}
}
