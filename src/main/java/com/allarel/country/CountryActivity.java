/*
 * onCreate loads and sorts the countries once into allCountries. After that, each edit of the
 * search box swaps the adapter's list for filter's result, which is allCountries itself when the
 * box is empty. loadCountries takes each country's sort key and section letter from spell. The
 * adapter heads a row with its letter wherever the letter differs from the row above, so each
 * letter shows once only while equal letters stay together. A row tap reads the country from the
 * adapter's current list, which may be a filtered one.
 */
package com.allarel.country;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.BaseActivity;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Country picker for RegisterActivity and AccountBindPhoneNumActivity (request code 12). The
 * countries come from the string-array country_code_list ("name*dialling code"), sorted by
 * CountryComparator and filtered by name, spelling or code as the user types. The chosen country
 * goes back as the extras "countryName" and "countryNumber" ("+" and the digits, e.g. "+86").
 */
public class CountryActivity extends BaseActivity {

	private EditText etSearch;
	private ListView lvCountry;
	private CountryAdapter adapter;
	/**
	 * Replaced in onCreate by the loaded list. It is never rebuilt after that, so each search
	 * filters the same sorted countries.
	 */
	private List<CountrySortModel> allCountries = new ArrayList<CountrySortModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_country);

		ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
		etSearch = (EditText) findViewById(R.id.et_search);
		lvCountry = (ListView) findViewById(R.id.lv_country);

		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Sorted in place before the adapter gets it; filter walks this list in order, so its
		// results keep the same order.
		allCountries = loadCountries();
		Collections.sort(allCountries, new CountryComparator());
		adapter = new CountryAdapter(allCountries);
		lvCountry.setAdapter(adapter);

		lvCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the adapter's current list, which after a search is the
				// filtered one, not allCountries.
				CountrySortModel country = (CountrySortModel) adapter.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("countryName", country.countryName);
				// The result carries simpleCountryNumber, while each row shows countryNumber; both
				// get the plus sign added here, not stored.
				intent.putExtra("countryNumber", "+" + country.simpleCountryNumber);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so each keystroke filters the whole of allCountries again
				// rather than narrowing the last result.
				adapter.setList(filter(s.toString()));
			}
		});
	}

	/**
	 * Reads "name*code" entries; an entry without "*" is skipped.
	 */
	private List<CountrySortModel> loadCountries() {
		List<CountrySortModel> list = new ArrayList<CountrySortModel>();
		String[] entries = getResources().getStringArray(R.array.country_code_list);
		for (String entry : entries) {
			// For an entry "Peru*51", star is 4, giving the name "Peru" and the code "51"; only
			// the first '*' splits the entry.
			int star = entry.indexOf('*');
			if (star < 0) {
				continue;
			}
			String name = entry.substring(0, star).trim();
			String number = entry.substring(star + 1).trim();
			CountrySortToken token = spell(name);
			CountrySortModel country = new CountrySortModel(name, number,
					token.wholeSpell.toUpperCase(Locale.US));
			country.sortToken = token;
			// A name with no letters, digits or Chinese characters gives an empty key and so an
			// empty first letter.
			String first = country.countrySortKey.length() > 0 ? country.countrySortKey.substring(0, 1) : "";
			// Keys that start with a digit or a letter outside A to Z, as well as empty keys, fall
			// under "#"; "PERU" gives "P".
			country.sortLetters = first.matches("[A-Z]") ? first : "#";
			list.add(country);
		}
		return list;
	}

	/**
	 * Spells a name: Chinese characters by their pinyin without tones, other letters and digits
	 * as they are, in lower case. simpleSpell holds the first letter of each word or character,
	 * chName the Chinese characters alone.
	 */
	private CountrySortToken spell(String name) {
		CountrySortToken token = new CountrySortToken();
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder whole = new StringBuilder();
		StringBuilder simple = new StringBuilder();
		StringBuilder chinese = new StringBuilder();
		boolean wordStart = true;
		for (char c : name.toCharArray()) {
			String[] pinyin = null;
			// Only this basic CJK range is looked up in pinyin4j; every other character goes to
			// the letter-or-digit branch or to the separator branch.
			if (Character.toString(c).matches("[\\u4E00-\\u9FA5]")) {
				try {
					// When no reading is found, the Chinese character is still a letter, so the
					// next branch appends it unchanged.
					pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}
			if (pinyin != null && pinyin.length > 0) {
				// A character with several readings uses only its first.
				whole.append(pinyin[0]);
				simple.append(pinyin[0].charAt(0));
				chinese.append(c);
				// Each Chinese character counts as a word of its own, so a Latin letter after it
				// starts a new initial.
				wordStart = true;
			} else if (Character.isLetterOrDigit(c)) {
				char lower = Character.toLowerCase(c);
				whole.append(lower);
				// Only the first letter or digit after a separator or a Chinese character goes
				// into simpleSpell: "United States" gives "unitedstates" and "us".
				if (wordStart) {
					simple.append(lower);
				}
				wordStart = false;
			} else {
				// Spaces, hyphens and other marks are left out of every spelling but start a new
				// word.
				wordStart = true;
			}
		}
		token.wholeSpell = whole.toString();
		token.simpleSpell = simple.toString();
		token.chName = chinese.toString();
		return token;
	}

	/**
	 * Countries whose name, spelling or dialling code holds the typed text; all when it is empty.
	 */
	private List<CountrySortModel> filter(String text) {
		// Lower-cased with Locale.US, so the match does not change with the device's language.
		String key = text.trim().toLowerCase(Locale.US);
		if (key.length() == 0) {
			return allCountries;
		}
		// Plus signs are dropped so "+51" matches the stored "51"; a key made only of plus signs
		// leaves digits empty, which skips the code test.
		String digits = key.replace("+", "");
		List<CountrySortModel> result = new ArrayList<CountrySortModel>();
		for (CountrySortModel country : allCountries) {
			// wholeSpell holds no spaces, so spaces are taken out of the key for that test only;
			// the other tests use the key as typed, in lower case.
			if (country.countryName.toLowerCase(Locale.US).contains(key)
					|| country.sortToken.wholeSpell.contains(key.replace(" ", ""))
					|| country.sortToken.simpleSpell.contains(key)
					|| country.sortToken.chName.contains(key)
					|| (digits.length() > 0 && country.simpleCountryNumber.contains(digits))) {
				result.add(country);
			}
		}
		return result;
	}

	class CountryAdapter extends BaseAdapter {
		private List<CountrySortModel> list;

		public CountryAdapter(List<CountrySortModel> list) {
			this.list = list;
		}

		/**
		 * Keeps the given list without copying it, so after an empty search the adapter holds
		 * allCountries itself.
		 */
		public void setList(List<CountrySortModel> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions in the current list, so they change whenever a search replaces it.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CountryHolder holder;
			if (convertView == null) {
				convertView = View.inflate(CountryActivity.this, R.layout.country_item, null);
				holder = new CountryHolder();
				holder.tvCatalog = (TextView) convertView.findViewById(R.id.tv_catalog);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_country_name);
				holder.tvNumber = (TextView) convertView.findViewById(R.id.tv_country_number);
				convertView.setTag(holder);
			} else {
				holder = (CountryHolder) convertView.getTag();
			}
			CountrySortModel country = list.get(position);
			// The section letter heads the first country of each letter.
			if (position == 0 || !list.get(position - 1).sortLetters.equals(country.sortLetters)) {
				holder.tvCatalog.setVisibility(View.VISIBLE);
				holder.tvCatalog.setText(country.sortLetters);
			} else {
				holder.tvCatalog.setVisibility(View.GONE);
			}
			holder.tvName.setText(country.countryName);
			holder.tvNumber.setText("+" + country.countryNumber);
			return convertView;
		}
	}

	/**
	 * Kept as each row's tag, so a recycled row skips its findViewById lookups.
	 */
	class CountryHolder {
		public TextView tvCatalog;
		public TextView tvName;
		public TextView tvNumber;
	}
}
