package com.dorvira.kaleido.rosen.interfaces;

/**
 * OnTouch general purpose proxy. This is used outside kandroid + generic algorithm to shape gesture and 
 * to redirect it to kandroid
 *
 */
public interface RosenOnTouchProxy {
	/**
	 * No coordinates are passed: an implementation is only told the phase of the gesture, that is
	 * down, move or up.
	 */
	public void onTouchDown();
	public void onTouchMove();
	public void onTouchUp();

}
