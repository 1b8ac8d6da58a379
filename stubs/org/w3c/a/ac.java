/*
 * Stand-in for the shared id counter of the modified tidy (org.w3c.a.ac) that no registry serves.
 */
package org.w3c.a;

/**
 * Numbers the keys under which the parser and the editor keep custom tags in the settings map
 * ("elCustomTag" + byte_, then byte_ is incremented), so ids from both never meet.
 */
public class ac {

	public static int byte_ = 0;
}
