/*
 * Shows story search results in a fragment that fills the activity's content view. The fragment
 * gets the launch query on create, and each later search query through onNewIntent.
 */
package com.apps.webreader;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.apps.webreader.fragments.SearchFragment;

/**
 * Hosts a SearchFragment. The "query" extra is the story search to run, and each new search
 * request runs in the same fragment.
 */
public class SearchFragmentActivity extends AppCompatActivity {

    private SearchFragment _fragment;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _fragment = (SearchFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (_fragment == null) {
            _fragment = new SearchFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, _fragment).commit();
        }
        _fragment._query = getIntent().getStringExtra(SearchManager.QUERY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents other than ACTION_SEARCH leave the query and the results as they are. A search
        // replaces _query and runs doSearch on the existing fragment, without creating a new one.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            _fragment._query = intent.getStringExtra(SearchManager.QUERY);
            _fragment.doSearch();
        }
    }
}
