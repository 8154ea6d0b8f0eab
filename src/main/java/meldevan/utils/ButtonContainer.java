/*
 * Keeps a two-way association between Swing buttons and prefuse graph nodes as a list of pairs,
 * searched one by one in either direction. Lookups compare by reference, return the first matching
 * pair and give null when none matches; duplicate pairs are kept.
 */
package meldevan.utils;

import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;

import prefuse.data.Node;

public class ButtonContainer {
	
	/**
	 * A non-static inner class, so each Entry also holds a reference to its enclosing container.
	 */
	class Entry
	{
		JButton button;
		Node node;
		public Entry(JButton _button, Node _node)
		{
			button = _button;
			node = _node;
		}
	}
	
	LinkedList<Entry> list;
	public ButtonContainer() {
		list = new LinkedList<Entry>();
	}
	
	public void insert(JButton _button, Node _node)
	{
		Entry obj = new Entry(_button, _node);
		list.add(obj);
	}
	
	public Node getNode(JButton _button)
	{
		Iterator<Entry> it = list.iterator();
		while(it.hasNext()) {
			Entry obj = it.next();
			if(obj.button == _button) {
				return obj.node;
			}
		}
		return null;
	}
	
	public JButton getButton(Node _node)
	{
		Iterator<Entry> it = list.iterator();
		while(it.hasNext()) {
			Entry obj = it.next();
			if(obj.node == _node) {
				return obj.button;
			}
		}
		return null;
	}

	/**
	 * Removes only the first pair whose node is this same object and returns its button; with no
	 * match the list is left unchanged and null is returned.
	 */
	public JButton removeButton(Node _node)
	{
		Iterator<Entry> it = list.iterator();
		while(it.hasNext()) {
			Entry obj = it.next();
			if(obj.node == _node) {
				it.remove();
				return obj.button;
			}
		}
		return null;
	}
}
