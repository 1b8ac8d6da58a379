/*
 * Stand-in for webeq3.app.EquationOptions of a commercial equation editor, which no registry
 * serves. The editor only creates it with its defaults and hands it to DEquationFactory; the
 * stand-in has no options of its own.
 */
package webeq3.app;

public class EquationOptions {

	public EquationOptions() {
	}
}
