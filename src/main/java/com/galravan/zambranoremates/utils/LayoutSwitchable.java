package com.galravan.zambranoremates.utils;

import com.galravan.zambranoremates.dominio.LayoutType;

/**
 * Interfaz para cambiar el layout
 */
public interface LayoutSwitchable {
	
	/**
	 * Switches to the other layout, which the implementer keeps track of.
	 */
	public void switchLayout();
	
	public LayoutType getCurrentLayout();
	
}
