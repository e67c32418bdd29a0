/*
 * Holds two protected fields: mode starts at 0 and level at -100.
 */
package seltato;

public class ParamHolder {
	
	protected int mode = 0;
	protected int level = -100;
	
}
