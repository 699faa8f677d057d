/*
 * Orders countries by sortLetters with String's case-sensitive compareTo. A null sortLetters on
 * either side throws.
 */
package com.allarel.country;

import java.util.Comparator;

public class CountryComparator implements Comparator<CountrySortModel> {

	@Override
	public int compare(CountrySortModel lhs, CountrySortModel rhs) {
		return lhs.sortLetters.compareTo(rhs.sortLetters);
	}
}
