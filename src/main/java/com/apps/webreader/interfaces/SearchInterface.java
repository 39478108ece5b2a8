package com.apps.webreader.interfaces;

import com.apps.webreader.datastructs.StorySummary;

import java.util.Dictionary;
import java.util.Vector;

/**
 * Option lists for building a search form, plus the search itself, which takes a query and a
 * name-to-value option map.
 */
public interface SearchInterface {


	Vector<String> getCategoryOptions();

	Vector<String> getSortOptions();

	Vector<String> getGenreOptions();

	Vector<String> getLSelectOptions();

	Vector<String> getLengthOptions();

	Vector<String> getLanguageOptions();

	Vector<String> getStatusOptions();

	Vector<String> getRatingOptions();

	Vector<String> getChar1Options();

	Vector<String> getChar2Options();

	Vector<String> getVerseOptions();

	Vector<String> getSectionOptions();

	Vector<String> getWordOptions();

	Vector<StorySummary> search(String query,
			Dictionary<String, String> options);
	
	
	Vector<StorySummary> updated();
}
