/*
 * Contract for an indicator tied to a ViewFlow: it receives the flow through setViewFlow, scroll
 * offsets through onScrolled, and the view-switch callbacks inherited from
 * ViewFlow.ViewSwitchListener.
 */
package com.altelix.aikanbaobei.views.widgets;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	 * Set the current ViewFlow.
	 * 
	 */
	public void setViewFlow( ViewFlow view );

	/**
	 * 
	 * Called when the <code>ViewFlow</code> was scrolled.
	 * 
	 * @param h
	 *            the current horizontal offset
	 * @param v
	 *            the current vertical offset
	 * @param oldh
	 *            the previous horizontal offset
	 * @param oldv
	 *            the previous vertical offset
	 * 
	 */
	public void onScrolled( int h, int v, int oldh, int oldv );

}
