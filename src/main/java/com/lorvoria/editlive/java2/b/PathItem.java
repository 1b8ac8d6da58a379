/*
 * Immutable pair of a display label and a nesting depth; toString returns the label.
 */
package com.lorvoria.editlive.java2.b;

public class PathItem {
	
	private String label;
	private int depth;
	
	public PathItem(String label, int depth) {
		this.label = label;
		this.depth = depth;
	}
	
	public String toString() {
		return label;
	}
	
	public int getDepth() {
		return depth;
	}
	
	public String getLabel() {
		return label;
	}
	
}
