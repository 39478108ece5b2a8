/*
 * Shows the classic home screen, a plain list menu that opens the app's other screens. onCreate
 * hands off to Main2 when "defaultlayout" reads "new", its default when unset. Otherwise it opens
 * the database, fills the list, shows the version and an ad banner, and can show a message once. A
 * tapped item maps its position to an action: resume reading through read, loadContent and
 * launchStory, fetch a story by id through getStory, or export or import the database. The export
 * and import tasks close the shared DBHelper, copy stories.db to or from external storage, and
 * reopen it into _db.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Bookmark;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.util.DBHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Vector;

public class MainMenu extends Activity {

    // Misc.
    private SharedPreferences _pref;

    // State
    private DBHelper _db;
    /**
     * Holds the requested orientation saved by disableOrientationChange until
     * enableOrientationChange restores it.
     */
    private int _prevOrientation;

    // Scrolling Menu
    class MainMenuAdapter extends BaseAdapter {
        public Vector<String> items = new Vector<String>();

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.elementAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the view it is given and inflates item_main_menu only when none is passed; the
         * label is set only if the layout has a text view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) MainMenu.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_main_menu, null);
            }

            TextView text = (TextView) convertView.findViewById(R.id.text);
            if (text != null) {
                text.setText(items.elementAt(position));
            }

            return convertView;
        }
    }

    private MainMenuAdapter adapter = new MainMenuAdapter();

    // Misc.
    private ProgressDialog _progressDialog;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StoryCache.setContext(this);

        this.setContentView(R.layout.main);

        _pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The ads SDK is initialised before the banner request at the end of onCreate.
        MobileAds.initialize(getApplicationContext(),
                "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // An unset preference reads as "new" and is written back as "new", so Main2, whose own
        // default is "old", reads "new" and stays.
        if (_pref.getString("defaultlayout", "new").equals("new")) {
            SharedPreferences.Editor tempEditor = _pref.edit();
            tempEditor.putString("defaultlayout", "new");
            tempEditor.commit();

            Intent intent = new Intent(this, Main2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

            // Returning here skips opening the database, the menu, the version text and the ad.
            return;
        }

        // Access or query the database.
        _db = DBHelper.instance(this);

        addListContent();

        TextView v = (TextView) findViewById(R.id.versionText);
        try {
            PackageManager manager = getPackageManager();
            // The version comes from the package's own versionName; if the lookup fails, the stack
            // trace is printed and the text view keeps its layout value.
            PackageInfo info = manager.getPackageInfo("com.apps.webreader", 0);

            v.setText("Version " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // ------------------------------------
        // One-time message information
        // ------------------------------------
        if (_pref.getString("showmessage", "yes").equals("yes")) {
            // The flag is turned to "no" before the dialog opens, so the message appears on one
            // launch only, however the dialog is closed.
            SharedPreferences.Editor editor = _pref.edit();
            editor.putString("showmessage", "no");
            editor.commit();

            launchMessageDialog();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    private void addListContent() {
        // Add the main list of items.
        adapter.items.add(getString(R.string.new_layout));
        adapter.items.add(getString(R.string.resumereading));
        adapter.items.add(getString(R.string.library));
        adapter.items.add(getString(R.string.search));
        adapter.items.add(getString(R.string.updates));
        adapter.items.add(getString(R.string.byid));
        adapter.items.add(getString(R.string.search_by_author));
        adapter.items.add(getString(R.string.fanfiction_browse));
        adapter.items.add(getString(R.string.bookmarked));
        adapter.items.add(getString(R.string.settings));
        adapter.items.add(getString(R.string.exportstories));
        adapter.items.add(getString(R.string.importstories));
        adapter.items.add(getString(R.string.exit));

        ListView list = (ListView) findViewById(R.id.main_menu_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cases run one behind the list positions: position 0, the new-layout entry,
                // is case -1, and position 12, exit, is case 11. The cases must stay in step with
                // the order of addListContent.
                switch (position - 1) {
                    case -1:
                        SharedPreferences.Editor tempEditor = _pref.edit();
                        tempEditor.putString("defaultlayout", "new");
                        tempEditor.commit();

                        Intent intent = new Intent(view.getContext(), Main2.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                    case 0:
                        read();
                        break;
                    case 1:
                        Intent activity = new Intent(view.getContext(), Library.class);
                        startActivity(activity);
                        break;
                    case 2:
                        Intent ssearch = new Intent(view.getContext(), StorySearch.class);
                        startActivity(ssearch);
                        break;
                    case 3:
                        Intent updatedActivity = new Intent(view.getContext(), Updated.class);
                        startActivity(updatedActivity);
                        break;
                    case 4:
                        launchIdPrompt();
                        break;
                    case 5:
                        Intent searchAuthor = new Intent(view.getContext(), AuthorSearch.class);
                        startActivity(searchAuthor);
                        break;
                    case 6:
                        Intent browse = new Intent(view.getContext(), FanfictionBrowse.class);
                        startActivity(browse);
                        break;
                    case 7:
                        Intent b = new Intent(view.getContext(), SearchmarkActivity.class);
                        startActivity(b);
                        break;
                    case 8:
                        Intent i = new Intent(view.getContext(), LibraryPreference.class);
                        startActivity(i);
                        break;
                    case 9:
                        // The cache context is reset to the tapped view's context before the
                        // export starts.
                        StoryCache.setContext(view.getContext());
                        (new ExportDatabaseFileTask()).execute("");
                        break;
                    case 10:
                        StoryCache.setContext(view.getContext());
                        // The import asks for confirmation first, because it replaces the database
                        // file.
                        new AlertDialog.Builder(view.getContext())
                                .setTitle("Import DB")
                                .setMessage("Are you sure you want to import the backup DB? Some existing stories maybe lost.")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        (new ImportDatabaseFileTask()).execute("");
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                                })
                                .show();
                        break;
                    case 11:
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Asks for a story id through a numeric-only field and passes the text, as typed, to getStory
     * when Ok is pressed.
     */
    private void launchIdPrompt() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        new AlertDialog.Builder(this).setTitle("Enter Id").setMessage("Enter Fanfiction.net Story Id:").setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable value = input.getText();
                        getStory(value.toString());
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Any exception from dismissing the dialog is caught and dropped.
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        }).show();
    }

    /**
     * Follows the same steps as Main2.read: fill the cache if it is empty, check the saved id,
     * alert on a missing or removed story, then load chapters and launch the viewer on a worker
     * thread.
     */
    protected void read() {
        if (StoryCache.getNumStories() == 0) StoryCache.insertStories(_db.selectAllStories());

        long id = _pref.getLong("currentstoryid", -1);
        if (id <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("No current story").setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        Story s = StoryCache.getStory(id);
        if (s == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Current Story has been removed and cannot be found.")
                    .setCancelable(true).setPositiveButton("OK",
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
                Story s = StoryCache.getCurrentStory();

                if (s.chapters.isEmpty()) loadContent(s);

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
     * Same rules as in Main2. For example, with a count of "3", no bookmark and ispreview 0,
     * chapter 1 is loaded and blank chapters 2 and 3 follow it. With a preview story, only chapter
     * 1 is kept.
     */
    private void loadContent(Story s, boolean forceLoadCurrentChapterNumber) {
        Bookmark b = _db.getBookmarkForStory(s.summary.id);

        Chapter reqChapter = null;

        if (!forceLoadCurrentChapterNumber && b != null) reqChapter = _db.getChapter(b.chapter_id);

        if (b == null || reqChapter == null) reqChapter = _db.getChapter(1L, s.summary.id);

        if (reqChapter == null) return;

        int numChapters = 1;
        try {
            numChapters = Integer.parseInt(s.summary.chapters);
        } catch (NumberFormatException e) {
            s.summary.chapters = "1";
            numChapters = 1;
        }

        s.chapters.clear();
        for (long i = 1; i <= numChapters; i++) {
            if (i == reqChapter.number) {
                s.chapters.add(reqChapter);     // We got a actual chapter !
            } else if (s.summary.ispreview == 0) {
                Chapter c = new Chapter();      // We have to load a blank chapter
                c.number = i;
                s.chapters.add(c);
            }
        }
    }

    /**
     * "Scrolling", also the default, opens WebStoryView; "Text" opens StoryView; any other value
     * opens PagingWebStoryView.
     */
    private void launchStory() {
        String method = _pref.getString("scrollingmethodpref", "Scrolling");

        if (method.equals("Scrolling")) startActivity(new Intent(this, WebStoryView.class));
        else if (method.equals("Text")) startActivity(new Intent(this, StoryView.class));
        else startActivity(new Intent(this, PagingWebStoryView.class));

    }

    /**
     * Shows a non-cancelable progress dialog and locks the orientation before the fetch thread
     * starts. When a story is found, its summary is saved, then its first chapter if there is one,
     * and the story is added to the cache. Either way the dialog is dismissed, the orientation is
     * unlocked and a status alert is posted to the UI thread.
     */
    protected void getStory(String tempId) {
        final String id = tempId;
        _progressDialog = new ProgressDialog(MainMenu.this);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _progressDialog.setMessage("Loading...");
        _progressDialog.setCancelable(false);
        _progressDialog.setMax(1);
        _progressDialog.show();

        Runnable fetchRunnable = new Runnable() {
            public void run() {
                // Final so that the UI-thread runnable below can read the message that was chosen.
                final String message;
                FanfictionNetStoryFetch fetch = new FanfictionNetStoryFetch();
                Story s = fetch.fetchStory(id);
                if (s != null) {
                    _db.insertStory(s.summary);
                    if (!s.chapters.isEmpty()) {
                        Chapter c = s.chapters.firstElement();
                        // The chapter takes its story_id from the summary so the stored chapter
                        // points at this story.
                        c.story_id = s.summary.id;
                        _db.insertChapter(c);
                    }

                    StoryCache.insertStory(s);
                    message = "Story " + id + " has been successfully fetched";
                } else {
                    message = "Story " + id + " not found";
                }

                _progressDialog.dismiss();

                enableOrientationChange();
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
                        builder.setTitle("Fetch Story Status");
                        builder.setMessage(message);
                        builder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();

                    }
                });
            }
        };

        disableOrientationChange();
        Thread fetchThread = new Thread(fetchRunnable);
        fetchThread.start();
    }

    /**
     * Saves the current requested orientation, then pins whichever orientation the configuration
     * now reports. Anything other than landscape or portrait falls back to
     * SCREEN_ORIENTATION_NOSENSOR.
     */
    private void disableOrientationChange() {
        // Lock the current orientation while the fetch is running.
        _prevOrientation = getRequestedOrientation();
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    /**
     * Restores the value saved by disableOrientationChange, so it is only meaningful after that
     * call.
     */
    private void enableOrientationChange() {
        setRequestedOrientation(_prevOrientation);
    }

    /**
     * Copies the database file to FanfictionReader/stories.db on external storage. The database is
     * closed for the copy, which writes its latest changes from the log beside it into the file,
     * then reopened.
     */
    class ExportDatabaseFileTask extends AsyncTask<String, Void, String> {
        /**
         * The finally block reopens _db even after a failed copy or an unchecked exception; the
         * returned text is shown as a toast by onPostExecute.
         */
        protected String doInBackground(String... args) {
            try {
                _db.close();
                // getDatabasePath resolves stories.db inside the app's own database directory.
                copyFile(getDatabasePath(DATABASE_FILE), backupFile());
                return "Database exported to " + backupFile().getAbsolutePath();
            } catch (IOException e) {
                return "Export failed: " + e.getMessage();
            } finally {
                _db = DBHelper.instance(MainMenu.this);
            }
        }

        protected void onPostExecute(String message) {
            Toast.makeText(MainMenu.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies FanfictionReader/stories.db from external storage over the database file, then
     * reopens the database on it and drops the stories of the old one from the cache.
     */
    class ImportDatabaseFileTask extends AsyncTask<String, Void, String> {
        /**
         * With no backup file present it returns at once, without closing the database. On a copy
         * failure the database is reopened before the error message is returned.
         */
        protected String doInBackground(String... args) {
            if (!backupFile().exists()) {
                return "No backup found at " + backupFile().getAbsolutePath();
            }
            try {
                _db.close();
                copyFile(backupFile(), getDatabasePath(DATABASE_FILE));
            } catch (IOException e) {
                return "Import failed: " + e.getMessage();
            } finally {
                _db = DBHelper.instance(MainMenu.this);
            }
            // The cache is cleared only after a successful copy, so its stories cannot be mixed
            // with the imported database.
            StoryCache.setCurrentStory(null, MainMenu.this);
            // Collections.list copies the ids into a list first, so removing stories does not
            // change what is being iterated.
            for (Long id : Collections.list(StoryCache.getStoryIds())) {
                StoryCache.removeStory(StoryCache.getStory(id));
            }
            return "Database imported";
        }

        protected void onPostExecute(String message) {
            Toast.makeText(MainMenu.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same name serves the app's database and the backup copy.
     */
    private static final String DATABASE_FILE = "stories.db";

    /**
     * Resolves FanfictionReader/stories.db under the external storage root, building a new File on
     * each call.
     */
    private static File backupFile() {
        return new File(Environment.getExternalStorageDirectory(), "FanfictionReader/" + DATABASE_FILE);
    }

    /**
     * Creates the target's parent directories, then copies in 8192-byte blocks until read returns
     * -1. A 20000-byte file, for example, copies as 8192, 8192 and 3616 bytes. FileOutputStream
     * truncates any existing target first.
     */
    private static void copyFile(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Called only from onCreate, on the launch where "showmessage" still reads "yes".
     */
    private void launchMessageDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Message")
                .setMessage("For those of you who don't like the new layout or the recent changes. Please check out Fanfiction Reader Classic on the Google Play Store. For that I've reverted back to the version before I made all the layout changes. Thanks for your patience.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
