/*
 * Gives each visual item an integer rank from its kind and state, so edges and decorators sort
 * above plain items, and aggregates sort lowest.
 */
package meldevan.visualizer;

import prefuse.Visualization;
import prefuse.visual.AggregateItem;
import prefuse.visual.DecoratorItem;
import prefuse.visual.EdgeItem;
import prefuse.visual.VisualItem;
import prefuse.visual.sort.ItemSorter;

/**
 * ItemSorter that ranks edges and decorators above other items
 */
public class MyItemSorter extends ItemSorter
{
    public int score(VisualItem item) {
	      int type = 2; // the default type for other VisualItems
        if (item instanceof EdgeItem)
            type = 3;
        else if ( item instanceof AggregateItem )
            type = 0;
        else if ( item instanceof DecoratorItem)
            type = 3;
        // Kind sets one bit from 26 to 29, and the flags below add bits 25 down to 22, whose sum
        // stays under 1<<26, so kind always outranks state; a hovered edge scores (1<<29)+(1<<25).
        int score = (1 << (26 + type));
        if ( item.isHover() )
            score += (1 << (25));
        if ( item.isHighlighted() )
            score += (1 << (24));
        if ( item.isInGroup(Visualization.FOCUS_ITEMS) )
            score += (1 << (23));
        if ( item.isInGroup(Visualization.SEARCH_ITEMS) )
            score += (1 << (22));
        return score;
    }
}
