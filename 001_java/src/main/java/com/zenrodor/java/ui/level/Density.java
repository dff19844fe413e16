/*
 * Six levels whose declaration order gives their ordinal ranking.
 */
package com.zenrodor.java.ui.level;

/** Screen density levels, from lowest to highest */
public enum Density {

	LOW,
	
	MEDIUM,
	
	HIGH,
	
	X_HIGH,
	
	XX_HIGH,
	
	XXX_HIGH
	
}
