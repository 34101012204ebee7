/*
 * Base for overlay fragments that redeclares update() abstract, so every subclass must implement
 * it.
 */
package com.ralvirex.driverapp.contents;

import com.ralvirex.driverapp.interfaces.FragmentContent;

abstract public class OverlayFragment extends FragmentContent {

	@Override
	public abstract void update();
}
