package meldevan.renderers;

import meldevan.shadow.MemoryBlock;

import java.awt.Graphics2D;
import java.awt.Shape;

import prefuse.Constants;
import prefuse.render.ShapeRenderer;
import prefuse.util.GraphicsLib;
import prefuse.visual.VisualItem;

/**
 * The side length is m_baseSize times the item size, for example size 2 gives 20.
 */
public class MyShapeRenderer extends ShapeRenderer {
	 private int m_baseSize = 10;

	  protected Shape getRawShape(VisualItem item) {
		  double x, y;
		    int stype = item.getShape();
		    
		    // default to origin if NaN occurs
		    x = item.getX();
		    // NaN or infinite coordinates fall back to 0.
		    if ( Double.isNaN(x) || Double.isInfinite(x) ) x = 0;
		    y = item.getY();
		    if ( Double.isNaN(y) || Double.isInfinite(y) ) y = 0;
		    
		    // get shape width and height
		    double width = m_baseSize * item.getSize();
		    // The "value" column must hold a MemoryBlock or null, or the cast throws
		    // ClassCastException.
		    MemoryBlock mb = (MemoryBlock)item.get("value");
		    
		    // convert x, y coordinates to upper left corner
		    if ( width > 1 ) {
		    	
		        // Shifts from the centre to the top-left corner only when width exceeds 1, for
		        // example by 10 for width 20.
		        x -= width/2;
		        y -= width/2;
		    }
		    
		    switch ( stype ) {
		    case Constants.SHAPE_NONE:
		        // A null shape makes render return without painting.
		        return null;
		        
		    case Constants.SHAPE_RECTANGLE:
		        return rectangle(x, y, width, width);
		        
		    case Constants.SHAPE_ELLIPSE:
		        return ellipse(x, y, width, width);
		        
		    case Constants.SHAPE_DIAMOND:
		        return diamond((float)x, (float)y, (float)width);
		        
		    case Constants.SHAPE_CROSS:
		        return cross((float)x, (float)y, (float)width);
		        
		    case Constants.SHAPE_STAR:
		        return star((float)x, (float)y, (float)width);
		        
		    case Constants.SHAPE_TRIANGLE_UP:
		        return triangle_up((float)x, (float)y, (float)width);
		        
		    case Constants.SHAPE_TRIANGLE_DOWN:
		        return triangle_down((float)x, (float)y, (float)width);
		        
		    case Constants.SHAPE_TRIANGLE_LEFT:
		        return triangle_left((float)x, (float)y, (float)width);
		        
		    case Constants.SHAPE_TRIANGLE_RIGHT:
		        return triangle_right((float)x, (float)y, (float)width);
		        
		    case Constants.SHAPE_HEXAGON:
		        return hexagon((float)x, (float)y, (float)width);
		    } // end of switch
		    
		    // Any other shape code throws.
		    throw new IllegalStateException("Unknown shape type: "+stype);
	    }
public void render(Graphics2D g, VisualItem item) {
	// Prints to standard output on every render.
	System.out.println("Rendering...............");
    Shape shape = getShape(item);
    if ( shape == null ) return;
    
    drawShape(g, item, shape);
}

/**
 * Callback method directing the drawing of a shape. Paints the shape
 * using the rendering type of the item.
 * @param g the Graphics context in which to draw the shape
 * @param item the item to be rendered
 * @param shape the shape to render
 */
protected void drawShape(Graphics2D g, VisualItem item, Shape shape) {
	System.out.println("Drawing....");
    GraphicsLib.paint(g, item, shape, getStroke(item), getRenderType(item));
}
}
