/*
 * Runs the tabbed home screen and the app's Google sign-in. onCreate builds the sign-in client and
 * five action-bar tabs, each wired to a fragment through a TabListener. It hands off to MainMenu
 * when the "defaultlayout" preference reads "old", which is also its default when unset. updateUI
 * keeps _account, the title and the sign-in or sign-out menu item in step, whether the account
 * comes from onStart, onActivityResult or signOut. The menu resumes the current story through
 * read, loadContent and launchStory, or refreshes every cached story with an UpdateAllTask.
 */
package com.apps.webreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StoryDownloadRequest;
import com.apps.webreader.fragments.BrowseFragment;
import com.apps.webreader.fragments.DownloadsFragment;
import com.apps.webreader.fragments.LibraryFragment;
import com.apps.webreader.fragments.SearchDialogFragment;
import com.apps.webreader.fragments.SearchMarkFragment;
import com.apps.webreader.listeners.RefreshListener;
import com.apps.webreader.listeners.TabListener;
import com.apps.webreader.tasks.UpdateAllTask;
import com.apps.webreader.util.DBHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Enumeration;
import java.util.Vector;

public class Main2 extends AppCompatActivity {

    // State
    private DBHelper _db;
    /**
     * Null while signed out; onCreateOptionsMenu reads it to choose which of the sign-in and
     * sign-out items shows.
     */
    private GoogleSignInAccount _account = null;

    // Misc.
    private SharedPreferences _pref;
    private ProgressDialog _progressDialog;
    private GoogleSignInClient _googleSignInClient;
    /**
     * Tags the sign-in intent so that onActivityResult can pick out its result from other activity
     * results.
     */
    private final static int RC_SIGN_IN = 99;
    private final static String TAG = "MAIN2";

    /**
     * Reads the account Google Sign-In remembers from an earlier session, so the title and menu
     * match it at each start without prompting.
     */
    @Override
    protected void onStart() {
        super.onStart();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        updateUI(account);
    }

    /**
     * Every sign-in state change ends here: a null account shows the sign-in prompt as the title,
     * any other shows its display name. invalidateOptionsMenu makes onCreateOptionsMenu run again
     * with the new _account.
     */
    private void updateUI(GoogleSignInAccount account) {
        ActionBar bar = getSupportActionBar();

        if (account == null) {
            bar.setTitle("Please Sign-in");
        } else {
            bar.setTitle("Hi, " + account.getDisplayName());
        }

        this._account = account;
        invalidateOptionsMenu();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One client serves both signIn and signOut; it asks for the default profile plus an ID
        // token, a server auth code and the email address.
        _googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.
                Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build());

        // StoryCache gets this activity as its context before any tab is added below.
        StoryCache.setContext(this);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayShowHomeEnabled(false);
        // Tab navigation puts the addTab calls below on the action bar as a tab strip.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle("");

        // The library string passed here is the same string that onRequestPermissionsResult and
        // checkAllStories later pass to findFragmentByTag, so the two have to stay equal.
        bar.addTab(bar.newTab().setText(R.string.library)
                .setTabListener(new TabListener<LibraryFragment>(this, getString(R.string.library), LibraryFragment.class)));

        bar.addTab(bar.newTab().setText(R.string.browse)
                .setTabListener(new TabListener<BrowseFragment>(this, getString(R.string.browse), BrowseFragment.class)));

        bar.addTab(bar.newTab().setText(R.string.bookmarked)
                .setTabListener(new TabListener<SearchMarkFragment>(this, getString(R.string.bookmarked), SearchMarkFragment.class)));

        bar.addTab(bar.newTab().setText(R.string.search)
                .setTabListener(new TabListener<SearchDialogFragment>(this, getString(R.string.search), SearchDialogFragment.class)));

        bar.addTab(bar.newTab().setText(R.string.downloads)
                .setTabListener(new TabListener<DownloadsFragment>(this, getString(R.string.downloads), DownloadsFragment.class)));

        setContentView(R.layout.main2);

        _pref = PreferenceManager.getDefaultSharedPreferences(this);

        // An unset preference reads as "old": it is written back as "old", and MainMenu, whose own
        // default is "new", then reads "old" and stays, so the two activities do not keep
        // redirecting to each other.
        if (_pref.getString("defaultlayout", "old").equals("old")) {
            SharedPreferences.Editor tempEditor = _pref.edit();
            tempEditor.putString("defaultlayout", "old");
            tempEditor.commit();

            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishing and returning here means _db is never assigned on an instance that is
            // being redirected.
            finish();

            return;
        }

        // Access or query the database.
        _db = DBHelper.instance(this);
    }

    /**
     * Only a grant under these two request codes reopens the database. Other permission results
     * are ignored, as is a request made while another was pending, which comes back empty at once.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode != DBHelper.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
                && requestCode != DBHelper.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            return;
        }
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        _db = DBHelper.instance(this);
        // The library tab was built without the database: attaching it again loads the library.
        Fragment library = getSupportFragmentManager().findFragmentByTag(getString(R.string.library));
        // The reload is skipped when there is no library fragment or it is detached.
        if (library != null && !library.isDetached()) {
            getSupportFragmentManager().beginTransaction().detach(library).attach(library).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Resumes the story whose id is in "currentstoryid". The cache is first filled from the
     * database if it holds no stories. A missing or non-positive id, or an id with no cached
     * story, ends in an alert and nothing is launched. Otherwise the story becomes current and a
     * worker thread loads its chapters if needed and starts the viewer.
     */
    protected void read() {
        if (StoryCache.getNumStories() == 0) {
            StoryCache.insertStories(_db.selectAllStories());
        }

        // The default of -1 stands for no saved story, so both -1 and 0 take the "No current
        // story" path.
        long id = _pref.getLong("currentstoryid", -1);
        if (id <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("No current story").setCancelable(
                    true).setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        // A saved id whose story has been removed from the cache gives null here.
        Story s = StoryCache.getStory(id);
        if (s == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Current Story has been removed and cannot be found.").setCancelable(
                    true).setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        StoryCache.setCurrentStory(s, this);

        _progressDialog = ProgressDialog.show(this, "",
                "Loading. Please wait...", true);
        Runnable runnable = new Runnable() {
            public void run() {
                // The worker reads the story back from StoryCache rather than capturing s, so it
                // uses whatever setCurrentStory stored.
                Story s = StoryCache.getCurrentStory();

                // A story whose chapter list is already filled keeps it; only an empty list is
                // built by loadContent.
                if (s.chapters.isEmpty()) {
                    loadContent(s);
                }

                launchStory();
                _progressDialog.dismiss();
            }
        };

        Thread checkThread = new Thread(runnable);
        checkThread.start();
    }

    // ------------------------------------------------------------------------
    // Helper function to load chapters from the store. It loads the bookmarked
    // chapter from the database and, if that is not available, the first
    // chapter. The remaining chapters are filled in as blank placeholders.
    // ------------------------------------------------------------------------
    private void loadContent(Story s) {
        loadContent(s, false);
    }

    /**
     * Builds s.chapters from the bookmarked chapter, or from chapter 1 when there is no bookmark,
     * its chapter cannot be found, or forceLoadCurrentChapterNumber is true. If chapter 1 is also
     * missing, it returns and leaves the list as it was. For example, with a summary count of "5",
     * a bookmark on chapter 3 and ispreview 0, the list becomes blank 1, blank 2, real 3, blank 4,
     * blank 5. With ispreview not 0, only real 3 is kept.
     */
    private void loadContent(Story s, boolean forceLoadCurrentChapterNumber) {
        Bookmark b = _db.getBookmarkForStory(s.summary.id);

        Chapter reqChapter = null;

        if (!forceLoadCurrentChapterNumber && b != null) {
            reqChapter = _db.getChapter(b.chapter_id);
        }

        // A bookmark whose chapter lookup gave null falls through here too, so the fallback covers
        // both cases.
        if (b == null || reqChapter == null) {
            reqChapter = _db.getChapter(1L, s.summary.id);
        }

        if (reqChapter == null) {
            return;
        }

        int numChapters = 1;
        try {
            // The chapter count is stored as text; anything unparsable, such as "abc", is
            // rewritten to "1" and treated as a one-chapter story.
            numChapters = Integer.parseInt(s.summary.chapters);
        } catch (NumberFormatException e) {
            s.summary.chapters = "1";
            numChapters = 1;
        }

        // Clearing first keeps repeated calls from appending a second set of chapters.
        s.chapters.clear();
        for (long i = 1; i <= numChapters; i++) {
            // A loaded chapter numbered above the summary count never matches here and is left out
            // of the list.
            if (i == reqChapter.number) {
                // We got a actual chapter !
                s.chapters.add(reqChapter);
            } else if (s.summary.ispreview == 0) {
                // We have to load a blank chapter
                Chapter c = new Chapter();
                c.number = i;
                s.chapters.add(c);
            }
        }
    }

    private void launchStory() {
        // "Scrolling" selects the scrolling viewer and "Text" the text reader. Any other value
        // selects the paging viewer.
        String method = _pref.getString("scrollingmethodpref", "Scrolling");

        if (method.equals("Scrolling")) {
            startActivity(new Intent(this, WebStoryView.class));
        } else if (method.equals("Text")) {
            startActivity(new Intent(this, StoryView.class));
        } else {
            startActivity(new Intent(this, PagingWebStoryView.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main2_menu, menu);
        // Only the sign-in item that fits the current account shows.
        menu.findItem(R.id.menu_signin).setVisible(_account == null);
        menu.findItem(R.id.menu_signout).setVisible(_account != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled item returns true; any other id goes to the superclass.
        switch (id) {
            case R.id.menu_resume:
                read();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, LibraryPreference.class));
                return true;
            case R.id.menu_refresh:
                checkAllStories();
                return true;
            // The preference is set to "old" before MainMenu starts, so its onCreate reads "old"
            // and does not send the user back here.
            case R.id.menu_classic:
                SharedPreferences.Editor tempEditor = _pref.edit();
                tempEditor.putString("defaultlayout", "old");
                tempEditor.commit();

                Intent intent = new Intent(this, MainMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                return true;
            case R.id.menu_signin:
                signIn();
                return true;
            case R.id.menu_signout:
                signOut();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Queues one StoryDownloadRequest for each cached story, and each request takes its own
     * reference on the shared DBHelper through addRef. When the library tab exists, it becomes the
     * task's RefreshListener. The task is registered with StoryCache and executed only when at
     * least one request was built.
     */
    private void checkAllStories() {
        Enumeration<Long> storyIdEnumeration = StoryCache.getStoryIds();
        Vector<StoryDownloadRequest> requestList = new Vector<StoryDownloadRequest>();
        while (storyIdEnumeration.hasMoreElements()) {
            Story story = StoryCache.getStory(storyIdEnumeration.nextElement().longValue());
            // An id that no longer resolves to a cached story is skipped without a request.
            if (story == null) continue;

            StoryDownloadRequest req = new StoryDownloadRequest();
            _db.addRef();
            req.db = _db;
            req.summary = story.summary;
            requestList.add(req);
        }

        UpdateAllTask task = new UpdateAllTask(this);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.library));
        // The instanceof test also rejects null; the cast needs LibraryFragment to implement
        // RefreshListener.
        if (fragment != null && fragment instanceof LibraryFragment) {
            task.listener = (RefreshListener) fragment;
        }

        // With no stories the task is built but never registered or executed.
        if (requestList.isEmpty()) {
            return;
        }

        StoryCache.addTask(task);

        // The requests are copied into an array because execute takes varargs.
        StoryDownloadRequest[] requests = new StoryDownloadRequest[requestList.size()];
        for (int i = 0; i < requests.length; i++) {
            requests[i] = requestList.get(i);
        }

        task.execute(requests);
    }

    /**
     * The chosen account arrives later in onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = _googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * onComplete runs whether the sign-out succeeded or failed, and in both cases the screen
     * switches to the signed-out state.
     */
    private void signOut() {
        _googleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        invalidateOptionsMenu();
                        updateUI(null);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes go only to the superclass.
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult rethrows a failed sign-in, a cancelled one included, as ApiException. That path
     * logs the status code and shows the signed-out state, as a success path does with the
     * account.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            updateUI(account);
            // Signed in successfully, show authenticated UI.
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            updateUI(null);
        }
    }
}
