package com.apps.webreader.interfaces;

import com.apps.webreader.datastructs.StorySummary;

import java.util.Dictionary;
import java.util.Vector;

/**
 * Option lists for building a search form, plus the search itself, which takes a path and a
 * name-to-value option map.
 */
public interface SearchInterface {


	Vector<CharSequence> getCategoryOptions();

	Vector<CharSequence> getSortOptions();

	Vector<CharSequence> getGenreOptions();

	Vector<CharSequence> getLSelectOptions();

	Vector<CharSequence> getLengthOptions();

	Vector<CharSequence> getLanguageOptions();

	Vector<CharSequence> getStatusOptions();

	Vector<CharSequence> getRatingOptions();

	Vector<CharSequence> getChar1Options();

	Vector<CharSequence> getChar2Options();

	Vector<CharSequence> getVerseOptions();

	Vector<CharSequence> getSectionOptions();

	Vector<CharSequence> getWordOptions();

	Vector<StorySummary> search(String path,
			Dictionary<String, String> options);
	
	
	Vector<StorySummary> updated();
}
