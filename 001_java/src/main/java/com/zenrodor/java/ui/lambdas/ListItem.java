package com.zenrodor.java.ui.lambdas;

/**
 * base item for list items
 */
public interface ListItem {
	
}
