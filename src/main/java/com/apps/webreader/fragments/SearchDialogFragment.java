/*
 * Search form that opens a results screen: the search button reads the "search by" spinner and the
 * text field, then starts either the story or the author search activity with the text as a
 * "query" extra and the search action.
 */
package com.apps.webreader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.apps.webreader.AuthorSearchFragmentActivity;
import com.apps.webreader.R;
import com.apps.webreader.SearchFragmentActivity;

public class SearchDialogFragment extends Fragment {
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_dialog_fragment, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Button button = (Button) getActivity().findViewById(
				R.id.searchbutton);

		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				launchSearch();
			}
		});
	}

	/**
	 * Returns without doing anything when either view is missing from the activity layout.
	 * Position 0 opens story search and 1 opens author search; any other position starts nothing.
	 */
	protected void launchSearch() {
		Spinner searchBy = (Spinner) getActivity().findViewById(R.id.searchby);
		EditText searchtext = (EditText) getActivity().findViewById(R.id.search);

		if ((searchBy == null) || (searchtext == null))
			return;

		int selected = searchBy.getSelectedItemPosition();
		Intent intent;
		Bundle bundle;

		switch (selected) {
		case 0: // Stories
			intent = new Intent(getActivity(), SearchFragmentActivity.class);
			bundle = new Bundle();
			// The text is sent as typed, including when it is empty.
			bundle.putString("query", searchtext.getText().toString());
			intent.putExtras(bundle);
			intent.setAction(Intent.ACTION_SEARCH);
			startActivity(intent);
			break;
		case 1: // Authors
			intent = new Intent(getActivity(), AuthorSearchFragmentActivity.class);
			bundle = new Bundle();
			bundle.putString("query", searchtext.getText().toString());
			intent.putExtras(bundle);
			intent.setAction(Intent.ACTION_SEARCH);
			startActivity(intent);
			break;
		}

	}
}
