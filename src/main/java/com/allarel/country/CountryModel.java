/*
 * Holds a country's name, number, sort key and photo as public fields.
 */
package com.allarel.country;

import android.graphics.drawable.Drawable;

public class CountryModel {
	public String countryName;
	public String countryNumber;
	public String countrySortKey;
	public String simpleCountryNumber;
	public Drawable contactPhoto;

	public CountryModel(String countryName, String countryNumber,
			String countrySortKey) {
		this.countryName = countryName;
		this.countryNumber = countryNumber;
		this.countrySortKey = countrySortKey;
		if (countryNumber != null) {
			// Removes hyphens and whitespace, so "+1 234-5" becomes "+12345". A null number leaves
			// the simple form null.
			this.simpleCountryNumber = countryNumber.replaceAll(
					"\\-|\\s", "");
		}
	}
}
