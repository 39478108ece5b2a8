package com.apps.webreader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.apps.webreader.fragments.BrowseFragment;

/**
 * Hosts a BrowseFragment, which reads the extras "title", "path" and "query" itself.
 */
public class BrowseFragmentActivity extends AppCompatActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new BrowseFragment()).commit();
        }
    }
}
