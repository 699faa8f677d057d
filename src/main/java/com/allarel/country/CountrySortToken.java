/*
 * Three public strings that start as empty strings rather than null.
 */
package com.allarel.country;

public class CountrySortToken {
	public String simpleSpell = "";
	public String wholeSpell = "";
	public String chName = "";
}
