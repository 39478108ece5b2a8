package com.apps.webreader.listeners;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows one fragment per action bar tab: the fragment is added under the tab's tag the first time
 * its tab is selected, then detached and attached again as the tabs change.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {

    private final AppCompatActivity _activity;
    private final String _tag;
    private final Class<T> _class;
    private Fragment _fragment;

    public TabListener(AppCompatActivity activity, String tag, Class<T> clz) {
        _activity = activity;
        _tag = tag;
        _class = clz;

        // A fragment restored under this tag (after a configuration change) is taken up instead of
        // adding a second one. It stays detached until its tab is selected.
        _fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (_fragment != null && !_fragment.isDetached()) {
            activity.getSupportFragmentManager().beginTransaction().detach(_fragment).commit();
        }
    }

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (_fragment == null) {
            _fragment = Fragment.instantiate(_activity, _class.getName());
            ft.add(android.R.id.content, _fragment, _tag);
        } else {
            ft.attach(_fragment);
        }
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (_fragment != null) {
            ft.detach(_fragment);
        }
    }

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
