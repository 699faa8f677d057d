package com.allarel.country;

/**
 * A country of the picker with what the list is sorted and searched by: sortLetters is the
 * section letter ("A" to "Z", "#" for anything else) and sortToken the spellings of the name.
 */
public class CountrySortModel extends CountryModel {
	public String sortLetters = "#";
	public CountrySortToken sortToken = new CountrySortToken();

	public CountrySortModel(String countryName, String countryNumber,
			String countrySortKey) {
		super(countryName, countryNumber, countrySortKey);
	}
}
