/*
 * Implements prefuse's NodeItem interface with every method throwing an Error that has no message.
 * An object of this type can therefore stand where a NodeItem is required, while any method a
 * subclass does not override fails at once when called. It holds no state, so visual attributes,
 * tuple fields and graph links have no backing values. Because Error is not an Exception, a
 * surrounding catch of Exception does not stop these failures.
 */
package meldevan.utils;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Date;
import java.util.Iterator;

import prefuse.Visualization;
import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Schema;
import prefuse.data.Table;
import prefuse.data.Tuple;
import prefuse.data.tuple.TupleSet;
import prefuse.render.Renderer;
import prefuse.visual.NodeItem;

public class NodeItemAdapter implements NodeItem {
    /**
     * Group and visualization membership: no Visualization or source tuple is attached, so a
     * subclass that reports one must supply it itself.
     */
    public Visualization getVisualization(){ throw new Error(); }
    public String getGroup(){ throw new Error(); }
    public boolean isInGroup(String group){ throw new Error(); }
    public TupleSet getSourceData(){ throw new Error(); }
    public Tuple getSourceTuple(){ throw new Error(); }
    /**
     * The renderer lookup and the render call throw like the rest, so drawing such an item needs
     * overrides here and for bounds.
     */
    public void render(Graphics2D g){ throw new Error(); }
    public Renderer getRenderer(){ throw new Error(); }
    public Rectangle2D validateBounds(){ throw new Error(); }
    public boolean isValidated(){ throw new Error(); }
    public void setValidated(boolean value){ throw new Error(); }
    /**
     * Visibility and interaction flags come in getter and setter pairs; overriding only a setter
     * leaves the matching getter throwing, since nothing here stores the value.
     */
    public boolean isVisible(){ throw new Error(); }
    public void setVisible(boolean value){ throw new Error(); }
    /**
     * The start and end variants are separate methods and throw independently of the current-value
     * ones.
     */
    public boolean isStartVisible(){ throw new Error(); }
    public void setStartVisible(boolean value){ throw new Error(); }
    public boolean isEndVisible(){ throw new Error(); }
    public void setEndVisible(boolean value){ throw new Error(); }
    public boolean isInteractive(){ throw new Error(); }
    public void setInteractive(boolean value){ throw new Error(); }
    public boolean isExpanded(){ throw new Error(); }
    public void setExpanded(boolean value){ throw new Error(); }
    public boolean isFixed(){ throw new Error(); }
    public void setFixed(boolean value){ throw new Error(); }
    public boolean isHighlighted(){ throw new Error(); }
    public void setHighlighted(boolean value){ throw new Error(); }
    public boolean isHover(){ throw new Error(); }
    public void setHover(boolean value){ throw new Error(); }
    /**
     * Current, start and end coordinates each need their own override.
     */
    public double getX(){ throw new Error(); }
    public void setX(double x){ throw new Error(); }
    public double getY(){ throw new Error(); }
    public void setY(double y){ throw new Error(); }
    public double getStartX(){ throw new Error(); }
    public void setStartX(double x){ throw new Error(); }
    public double getStartY(){ throw new Error(); }
    public void setStartY(double y){ throw new Error(); }
    public double getEndX(){ throw new Error(); }
    public void setEndX(double x){ throw new Error(); }
    public double getEndY(){ throw new Error(); }
    public void setEndY(double y){ throw new Error(); }
    /**
     * setBounds takes x, y, width and height, and throws like getBounds.
     */
    public Rectangle2D getBounds(){ throw new Error(); }
    public void setBounds(double x, double y, double w, double h){ throw new Error(); }
    /**
     * Colors are int values; stroke, fill and text each have current, start and end forms, all
     * throwing.
     */
    public int getStrokeColor(){ throw new Error(); }
    public void setStrokeColor(int color){ throw new Error(); }
    public int getStartStrokeColor(){ throw new Error(); }
    public void setStartStrokeColor(int color){ throw new Error(); }
    public int getEndStrokeColor(){ throw new Error(); }
    public void setEndStrokeColor(int color){ throw new Error(); }
    public int getFillColor(){ throw new Error(); }
    public void setFillColor(int color){ throw new Error(); }
    public int getStartFillColor(){ throw new Error(); }
    public void setStartFillColor(int color){ throw new Error(); }
    public int getEndFillColor(){ throw new Error(); }
    public void setEndFillColor(int color){ throw new Error(); }
    public int getTextColor(){ throw new Error(); }
    public void setTextColor(int color){ throw new Error(); }
    public int getStartTextColor(){ throw new Error(); }
    public void setStartTextColor(int color){ throw new Error(); }
    public int getEndTextColor(){ throw new Error(); }
    public void setEndTextColor(int color){ throw new Error(); }
    /**
     * Size, shape, stroke and font follow the same current, start and end pattern where present.
     */
    public double getSize(){ throw new Error(); }
    public void setSize(double size){ throw new Error(); }
    public double getStartSize(){ throw new Error(); }
    public void setStartSize(double size){ throw new Error(); }
    public double getEndSize(){ throw new Error(); }
    public void setEndSize(double size){ throw new Error(); }
    public int getShape(){ throw new Error(); }
    public void setShape(int shape){ throw new Error(); }
    public BasicStroke getStroke(){ throw new Error(); }
    public void setStroke(BasicStroke stroke){ throw new Error(); }
    public Font getFont(){ throw new Error(); }
    public void setFont(Font font){ throw new Error(); }
    public Font getStartFont(){ throw new Error(); }
    public void setStartFont(Font font){ throw new Error(); }
    public Font getEndFont(){ throw new Error(); }
    public void setEndFont(Font font){ throw new Error(); }
    /**
     * The degree-of-interest value has no default either.
     */
    public double getDOI(){ throw new Error(); }
    public void setDOI(double doi){ throw new Error(); }
    /**
     * Tuple side: with no backing table, isValid throws too instead of returning false.
     */
    public Schema getSchema(){ throw new Error(); }
    public Table getTable(){ throw new Error(); }
    public int getRow(){ throw new Error(); }
    public boolean isValid(){ throw new Error(); }
    public Class getColumnType(String field){ throw new Error(); }
    public Class getColumnType(int col){ throw new Error(); }
    public int getColumnIndex(String field){ throw new Error(); }
    public int getColumnCount(){ throw new Error(); }
    public String getColumnName(int col){ throw new Error(); }
    public boolean canGet(String field, Class type){ throw new Error(); }
    public boolean canSet(String field, Class type){ throw new Error(); }
    /**
     * Access by field name and by column index are separate overloads; overriding one leaves the
     * other throwing.
     */
    public Object get(String field){ throw new Error(); }
    public void set(String field, Object value){ throw new Error(); }
    public Object get(int col){ throw new Error(); }
    public void set(int col, Object value){ throw new Error(); }
    public Object getDefault(String field){ throw new Error(); }
    public void revertToDefault(String field){ throw new Error(); }
    /**
     * The canGet and canSet checks throw as well, so code that tests a type before reading still
     * fails.
     */
    public boolean canGetInt(String field){ throw new Error(); }
    public boolean canSetInt(String field){ throw new Error(); }
    public int getInt(String field){ throw new Error(); }
    public void setInt(String field, int val){ throw new Error(); }
    public int getInt(int col){ throw new Error(); }
    public void setInt(int col, int val){ throw new Error(); }
    public boolean canGetLong(String field){ throw new Error(); }
    public boolean canSetLong(String field){ throw new Error(); }
    public long getLong(String field){ throw new Error(); }
    public void setLong(String field, long val){ throw new Error(); }
    public long getLong(int col){ throw new Error(); }
    public void setLong(int col, long val){ throw new Error(); }
    public boolean canGetFloat(String field){ throw new Error(); }
    public boolean canSetFloat(String field){ throw new Error(); }
    public float getFloat(String field){ throw new Error(); }
    public void setFloat(String field, float val){ throw new Error(); }
    public float getFloat(int col){ throw new Error(); }
    public void setFloat(int col, float val){ throw new Error(); }
    public boolean canGetDouble(String field){ throw new Error(); }
    public boolean canSetDouble(String field){ throw new Error(); }
    public double getDouble(String field){ throw new Error(); }
    public void setDouble(String field, double val){ throw new Error(); }
    public double getDouble(int col){ throw new Error(); }
    public void setDouble(int col, double val){ throw new Error(); }
    public boolean canGetBoolean(String field){ throw new Error(); }
    public boolean canSetBoolean(String field){ throw new Error(); }
    public boolean getBoolean(String field){ throw new Error(); }
    public void setBoolean(String field, boolean val){ throw new Error(); }
    public boolean getBoolean(int col){ throw new Error(); }
    public void setBoolean(int col, boolean val){ throw new Error(); }
    public boolean canGetString(String field){ throw new Error(); }
    public boolean canSetString(String field){ throw new Error(); }
    public String getString(String field){ throw new Error(); }
    public void setString(String field, String val){ throw new Error(); }
    public String getString(int col){ throw new Error(); }
    public void setString(int col, String val){ throw new Error(); }
    public boolean canGetDate(String field){ throw new Error(); }
    public boolean canSetDate(String field){ throw new Error(); }
    public Date getDate(String field){ throw new Error(); }
    public void setDate(String field, Date val){ throw new Error(); }
    public Date getDate(int col){ throw new Error(); }
    public void setDate(int col, Date val){ throw new Error(); }
    /**
     * Graph side: degree counts and the edge and neighbor iterators.
     */
    public Graph getGraph(){ throw new Error(); }
    public int getInDegree(){ throw new Error(); }
    public int getOutDegree(){ throw new Error(); }
    public int getDegree(){ throw new Error(); }
    public Iterator inEdges(){ throw new Error(); }
    public Iterator outEdges(){ throw new Error(); }
    public Iterator edges(){ throw new Error(); }
    public Iterator inNeighbors(){ throw new Error(); }
    public Iterator outNeighbors(){ throw new Error(); }
    public Iterator neighbors(){ throw new Error(); }
    /**
     * Tree navigation: parent, depth, children and siblings.
     */
    public Node getParent(){ throw new Error(); }
    public Edge getParentEdge(){ throw new Error(); }
    public int getDepth(){ throw new Error(); }
    public int getChildCount(){ throw new Error(); }
    public int getChildIndex(Node child){ throw new Error(); }
    public Node getChild(int idx){ throw new Error(); }
    public Node getFirstChild(){ throw new Error(); }
    public Node getLastChild(){ throw new Error(); }
    public Node getPreviousSibling(){ throw new Error(); }
    public Node getNextSibling(){ throw new Error(); }
    public Iterator children(){ throw new Error(); }
    public Iterator childEdges(){ throw new Error(); }
}
