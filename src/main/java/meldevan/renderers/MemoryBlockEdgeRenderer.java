package meldevan.renderers;

import meldevan.shadow.MemoryBlock;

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
 * Edge renderer that ends arrowed edges at byte offsets inside the source and target memory blocks
 * rather than at the aligned box points.
 */
public class MemoryBlockEdgeRenderer extends EdgeRenderer {

// -- Methods -----------------------------------------------------------

 /**
  * Returns the Java 2D Shape representing the edge, with its endpoints
  * relocated to the offsets inside the source and target memory blocks.
  * @param item the edge to process
  * @return the Shape of the edge
  */
 protected Shape getRawShape(VisualItem item) {
     EdgeItem edge = (EdgeItem)item;
     VisualItem item1 = edge.getSourceItem();
     VisualItem item2 = edge.getTargetItem();
     
     // Both visibility checks only print a warning; the edge is still shaped and drawn.
     if ( edge.isVisible() && ! item1.isVisible() ) {
       System.out.println("MemoryBlockEdgeRenderer: warning: drawing edge, but source is invisible: " +
                          item1.getString("addr") + " -> " + item2.getString("addr"));
     }

     if ( edge.isVisible() && ! item2.isVisible() ) {
       System.out.println("MemoryBlockEdgeRenderer: warning: drawing edge, but target is invisible: " +
                          item1.getString("addr") + " -> " + item2.getString("addr"));
     }

     
     int type = m_edgeType;
     // These aligned points are the defaults. Only edges with an arrow get relocated, so
     // undirected or arrowless edges keep them.
     getAlignedPoint(m_tmpPoints[0], item1.getBounds(), m_xAlign1, m_yAlign1);
     getAlignedPoint(m_tmpPoints[1], item2.getBounds(), m_xAlign2, m_yAlign2);
     m_curWidth = (float)(m_width*getLineWidth(item));

     if(edge.isDirected() && m_edgeArrow != Constants.EDGE_ARROW_NONE) {
       boolean forward = (m_edgeArrow == Constants.EDGE_ARROW_FORWARD);
       // start and end are the m_tmpPoints objects themselves, so relocateEdge writes into
       // m_tmpPoints and the n1x..n2y reads below see the moved points.
       Point2D start = m_tmpPoints[forward? 0 : 1];
       Point2D end   = m_tmpPoints[forward? 1 : 0];
       
       // move the endpoints to the referenced offsets within the blocks: the source's point is
       // m_tmpPoints[0] and the target's m_tmpPoints[1], whichever way the arrow points
       relocateEdge(edge, item1, item2, m_tmpPoints[0], m_tmpPoints[1]);

       // compute the intersection with the target bounding box
       VisualItem dest = forward ? edge.getTargetItem() : edge.getSourceItem(); 
       // When the line misses the destination box, end stays at the relocated offset point.
       int i = GraphicsLib.intersectLineRectangle(start, end,
               dest.getBounds(), m_isctPoints);
       if ( i > 0 ) { end = m_isctPoints[0]; }
       
       // create the arrow head, if needed
       AffineTransform at = getArrowTrans(start, end, m_curWidth);
       m_curArrow = at.createTransformedShape(m_arrowHead);

       // update the endpoints for the edge, so it stops at the join
       // of the arrowhead
       Point2D lineEnd = m_tmpPoints[forward ? 1 : 0];
       // The line is pulled back by the arrow height along the arrow direction, so it stops at the
       // base of the head.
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
     
     switch ( type ) {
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
         // Only line and curve edge types are supported; any other type throws.
         default:
             throw new IllegalStateException("Unknown edge type");
     }
     
     return shape;

 } // getRawShape() overriding ends here

 /**
  * Unlike the standard edges, memory block edges need their endpoints
  * recomputed from the source position and destination offset stored on
  * the edge, depending on the orientation of each block.
  * @param edge The edge in question
  * @param node1 The source node
  * @param node2 The target node
  * @param start The start point of the edge
  * @param end   The end point of the edge
  */
 private void relocateEdge(VisualItem edge, VisualItem node1, VisualItem node2, Point2D start, Point2D end) {
   // srcposition is a position in the source block and dstoffset an offset in the target block,
   // both in units scaled by MemoryBlockRenderer.getUnitWidth.
   long curr_offset = edge.getLong("srcposition");
   long dst_offset = edge.getLong("dstoffset");

   Rectangle2D bound = node1.getBounds();
   Rectangle2D dstbound = node2.getBounds(); 

   double x = 0L, y = 0L; // OK to initialize to zero - updated later 
   MemoryBlock mb = (MemoryBlock) node1.get("value");
   int mb_len = mb.getLength();

   // Code to deal with start
   if (node1.getString("kind").compareTo("stack") ==0) {
       curr_offset = mb_len - curr_offset;
       if(curr_offset < 0) curr_offset = 0L;
   }


   // ORIENT_VERT lays the block vertically with offsets growing downward from the top;
   // ORIENT_HORIZ lays it horizontally from the left. Any other value leaves the point where it
   // was.
   if(node1.getInt("orientation") ==  MemoryBlockRenderer.ORIENT_VERT){
       x = bound.getX() + bound.getWidth()/2; // Vertical so use center along width
       y = bound.getY() + (curr_offset) * MemoryBlockRenderer.getUnitWidth(MemoryBlockRenderer.ORIENT_VERT);
       start.setLocation(x,y);
   }
   else if(node1.getInt("orientation") ==  MemoryBlockRenderer.ORIENT_HORIZ){
       x = bound.getX() + (curr_offset) * MemoryBlockRenderer.getUnitWidth(MemoryBlockRenderer.ORIENT_HORIZ);
       y = bound.getY() + bound.getHeight()/2; // Horizontal so use center along height
       start.setLocation(x,y);
   } else {
       System.out.println("MemoryBlockEdgeRenderer: node1 orientation ill-defined");
   }       

   if(node2.getInt("orientation") == MemoryBlockRenderer.ORIENT_HORIZ){
       // Horizontal target
       x = dstbound.getX() + dst_offset * MemoryBlockRenderer.getUnitWidth(MemoryBlockRenderer.ORIENT_HORIZ);
       y = dstbound.getY() + (dstbound.getHeight()/2);
       end.setLocation(x,y);
   } else if(node2.getInt("orientation") == MemoryBlockRenderer.ORIENT_VERT) {
       // Vertical target: a stack frame counts offsets up from the bottom, as the start above
       // does, and any other block down from the top
       if (node2.getString("kind").compareTo("stack") == 0)
           y = dstbound.getMaxY() - (dst_offset) * MemoryBlockRenderer.getUnitWidth(MemoryBlockRenderer.ORIENT_VERT);
       else
           y = dstbound.getY() + (dst_offset) * MemoryBlockRenderer.getUnitWidth(MemoryBlockRenderer.ORIENT_VERT);
       x = dstbound.getX() + (dstbound.getWidth()/2);
       end.setLocation(x,y);
   } else {
       System.out.println("MemoryBlockEdgeRenderer: node2 orientation ill-defined");
   }       
 }

 /**
  * Get a location along the boundary of the given rectangle at which to
  * start or end an edge line.
  * @param p the point to set to the aligned location
  * @param r the bounding rectangle to align against
  * @param xAlign the horizontal alignment
  * @param yAlign the vertical alignment
  */
 protected static void getAlignedPoint(Point2D p, Rectangle2D r, int xAlign, int yAlign)
 {
     // Any alignment other than CENTER/RIGHT or CENTER/BOTTOM keeps the rectangle's left or top
     // edge.
     double x = r.getX(), y = r.getY(), w = r.getWidth(), h = r.getHeight();

     if (xAlign == Constants.CENTER) {
         x = x + w/2;
     } else if (xAlign == Constants.RIGHT) {
         x = x + w;
     }

     if (yAlign == Constants.CENTER) {
         y = y + h/2;
     } else if (yAlign == Constants.BOTTOM) {
         y = y + h;
     }

     p.setLocation(x,y);
 } // getAlignedPoint

}
