/*
 * Layout action whose run does nothing, leaving item positions unchanged.
 */
package meldevan.renderers;

import prefuse.action.layout.Layout;

public class MyDistortion extends Layout{
	@Override
	public void run(double frac) {}
}
