/*
 * Tests the tabbed main screen as a new user reaches it, with two read stories and one search mark
 * stored before it starts. The tests switch tabs and read each tab's list, and check that the
 * fragment manager keeps one fragment per tab tag across switches and a recreate. They use the
 * action-bar menu to resume reading, open settings, refresh, switch layout and sign in and out.
 * They follow Update All tasks in the Downloads tab. Background tasks are awaited with waitFor or
 * tasksEnd, and main-looper work is run with idle after each step.
 */
package com.apps.webreader;

import static com.apps.webreader.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Searchmark;
import com.apps.webreader.fragments.DownloadsFragment;
import com.apps.webreader.tasks.UpdateAllTask;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Main2 itself: its tabs, its menu, its title and the Downloads tab */
@RunWith(RobolectricTestRunner.class)
public class Main2Test extends Main2Case {
    /**
     * Tab titles in tab order; they are also the tags under which each tab's fragment is looked
     * up.
     */
    private static final String[] TABS = {"Library", "Browse", "Bookmarked", "Search", "Downloads"};

    @Override
    protected void seed() {
        // Each story is stored with fewer chapters than the site has (2 and 1 here), so a refresh
        // has chapters to add.
        story("5002", "Roots Under Glass", "Mara Quill", "03/15/2021", 2, 0);
        story("5017", "Under the Quince", "Tobias Fenn", "09/09/2019", 1, 0);
        Searchmark mark = new Searchmark();
        mark.name = "Orchard";
        // The only search mark, so the Bookmarked tab shows just this name.
        mark.path = "/book/The-Glass-Orchard/";
        db.insertSearchmark(mark);
    }

    @Test
    public void tabsShowTheirScreensAndComeBackAsTheyWere() {
        ActionBar bar = main.getSupportActionBar();
        for (int i = 0; i < TABS.length; i++) {
            assertEquals(TABS[i], bar.getTabAt(i).getText());
        }
        assertEquals(asList("Roots Under Glass", "Under the Quince"), texts(main, R.id.library_list));
        // Two rounds, so every tab is checked again after having been left.
        for (int round = 0; round < 2; round++) {
            tab(1);
            // Browse lists 18 rows with Anime first, the same each round.
            assertEquals(18, texts(main, R.id.search_results_list).size());
            assertEquals("Anime", texts(main, R.id.search_results_list).get(0));
            tab(2);
            assertEquals(asList("Orchard"), texts(main, R.id.search_results_list));
            tab(3);
            assertEquals("Stories", ((Spinner) main.findViewById(R.id.searchby)).getSelectedItem());
            tab(4);
            // Downloads is empty because no task has run yet.
            assertEquals(0, list(main, R.id.download_list).getCount());
            tab(0);
            assertEquals(asList("Roots Under Glass", "Under the Quince"), texts(main, R.id.library_list));
        }
    }

    @Test
    public void tabListenerKeepsOneFragmentPerTab() {
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment[] first = new Fragment[TABS.length];
        // Selects every tab once so each has its fragment, and keeps the first instance seen under
        // each tag.
        for (int i = TABS.length - 1; i >= 0; i--) {
            tab(i);
            first[i] = fm.findFragmentByTag(TABS[i]);
        }
        for (int i = 0; i < TABS.length; i++) {
            tab(i);
            assertSame(first[i], fm.findFragmentByTag(TABS[i]));
            for (int j = 0; j < TABS.length; j++) {
                // Only the selected tab's fragment is attached; every other one is either not
                // added or detached.
                assertEquals(i == j, fm.findFragmentByTag(TABS[j]).isAdded() && !fm.findFragmentByTag(TABS[j]).isDetached());
            }
        }
        // After a rotation each tab takes up the fragment restored under its tag.
        app.recreate();
        // recreate builds a new activity, so the field must be read again from the controller.
        main = (Main2) app.get();
        idle();
        fm = main.getSupportFragmentManager();
        for (int i = TABS.length - 1; i >= 0; i--) {
            // Taken before selecting, so the check proves the listener reuses the restored
            // fragment instead of adding a new one.
            Fragment restored = fm.findFragmentByTag(TABS[i]);
            tab(i);
            assertSame(restored, fm.findFragmentByTag(TABS[i]));
            assertTrue(restored.isVisible());
        }
        assertEquals(asList("Roots Under Glass", "Under the Quince"), texts(main, R.id.library_list));
    }

    @Test
    public void menuResumesReadingOpensSettingsRefreshesAndSwitchesLayout() {
        shadowOf(main).clickMenuItem(R.id.menu_resume);
        // Nothing has been read yet, so Resume only shows a message.
        assertEquals("No current story", shadowOf(dialog()).getMessage());
        // Item 1 of the story dialog starts reading it, making it current; its started activity is
        // consumed here so the resume check below sees only its own.
        choose(main, R.id.library_list, "Under the Quince", 1);
        waitFor(() -> shadowOf(main).getNextStartedActivity() != null);
        shadowOf(main).clickMenuItem(R.id.menu_resume);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(WebStoryView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(LibraryPreference.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Refresh updates the whole library as one task; the Library tab redraws when it ends.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // The refresh shows up as exactly one task, titled Update All.
        assertEquals(asList("Update All"), StoryCache.taskTitles());
        tasksEnd(1);
        // Chapter counts rise from the seeded 2 and 1 to 4 and 2.
        assertEquals("4", db.getStory("5002").summary.chapters);
        assertEquals("2", db.getStory("5017").summary.chapters);
        assertTrue(data("Roots").endsWith("Drama, 4, 8k\nu03/15/2021 p01/05/2020"));
        assertTrue(data("Under").endsWith("Romance, 2, 18k\nu09/09/2019 p05/05/2019"));

        shadowOf(main).clickMenuItem(R.id.menu_classic);
        // Classic Layout starts the classic menu.
        assertEquals(MainMenu.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The next start stays in the classic layout.
        Activity menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // A fresh classic menu now starts nothing and stays open, since defaultlayout holds "old".
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());
        assertEquals("old", PreferenceManager.getDefaultSharedPreferences(menu).getString("defaultlayout", ""));
    }

    /**
     * Text of the data line in the library row whose title starts with the given text.
     */
    private String data(String row) {
        return ((TextView) row(main, R.id.library_list, row).findViewById(R.id.data)).getText().toString();
    }

    /** The items the action bar's menu offers */
    private String offered() {
        // The toolbar menu's items as one comma-separated string, as the assertions compare them.
        return TestSupport.offered(((Toolbar) main.findViewById(R.id.action_bar)).getMenu());
    }

    private void menu(int item) {
        ((Toolbar) main.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void signsInAndOutFromTheMenu() throws Exception {
        // Signed out, the title asks for sign-in and the menu offers Sign In.
        assertEquals("Please Sign-in", main.getSupportActionBar().getTitle());
        assertEquals("Resume Reading, Settings, Refresh, Classic Layout, Sign In", offered());

        menu(R.id.menu_signin);
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The package manager must resolve the sign-in intent, so the screen it starts exists for
        // the app.
        assertNotNull(main.getPackageManager().resolveActivity(signIn.intent, 0));

        // The sign-in screen stores the account of its user, then answers with it
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"displayName\":\"Ada Lovelace\","
                + "\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"ada\",\"grantedScopes\":[\"email\"]}");
        zzp store = zzp.zzd(main);
        try {
            store.zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
            // Delivers the sign-in result as that screen would, carrying the account and a success
            // status.
            shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK,
                    new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
            idle();
            // Signed in, the title greets the account's display name and the menu swaps Sign In
            // for Sign Out.
            assertEquals("Hi, Ada Lovelace", main.getSupportActionBar().getTitle());
            assertEquals("Resume Reading, Settings, Refresh, Classic Layout, Sign Out", offered());

            // Sign Out forgets the account at once; its task then waits for Play services, which this
            // machine lacks, so the screen shows the change the next time it comes up.
            menu(R.id.menu_signout);
            assertNull(GoogleSignIn.getLastSignedInAccount(main));
            app.pause().stop().restart().start().resume();
            idle();
            assertEquals("Please Sign-in", main.getSupportActionBar().getTitle());
            assertEquals("Resume Reading, Settings, Refresh, Classic Layout, Sign In", offered());
        } finally {
            // Clears the stored account even when an assertion fails.
            store.clear();
        }
    }

    @Test
    public void downloadsTabFollowsEachTaskToItsEnd() {
        tab(4);
        ListView downloads = list(main, R.id.download_list);
        // Refresh is chosen while Downloads is showing.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // The tab's own refresh shows the new task; the row is laid out once, then the refresh
        // shows its progress and its end.
        waitFor(() -> list(main, R.id.download_list).getChildCount() > 0);
        assertEquals("Update All", ((TextView) downloads.getChildAt(0).findViewById(R.id.title)).getText());
        TextView status = downloads.getChildAt(0).findViewById(R.id.status);
        // The status reads "2/2" once both stored stories are updated.
        waitFor(() -> status.getText().toString().equals("2/2"));
        assertTrue(StoryCache.tasks().get(0).completed);
        ProgressBar bar = downloads.getChildAt(0).findViewById(R.id.progress);
        // A finished task shows a full bar.
        assertEquals(bar.getMax(), bar.getProgress());

        // With nothing stored, Refresh has nothing to update and adds no row.
        tab(0);
        for (String title : asList("Roots Under Glass", "Under the Quince")) {
            // Item 3 of each story's dialog, confirmed with Ok, removes that story.
            choose(main, R.id.library_list, title, 3);
            ok(null);
        }
        tab(4);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        idle();
        // Still one row: the earlier task stays listed and no new one is added.
        assertEquals(1, list(main, R.id.download_list).getCount());
    }

    @Test
    public void downloadsTabRefreshesTheTasksOfTheRowsScrolledTo() {
        // Thirty finished tasks, task i showing progress i of 30, so the row at position p should
        // read "p/30".
        for (int i = 0; i < 30; i++) {
            UpdateAllTask t = new UpdateAllTask(main);
            t.execute();
            // Each task runs to its end before its numbers are set, so its own run cannot
            // overwrite them.
            waitFor(() -> t.completed);
            t.progress = i;
            t.totalprogress = 30;
            StoryCache.tasks().add(t);
        }
        tab(4);
        ListView downloads = list(main, R.id.download_list);
        downloads.setSelection(10);
        // A layout pass after the selection is needed for rows past the first to become the
        // visible children.
        layout(main);
        ((DownloadsFragment) main.getSupportFragmentManager().findFragmentByTag("Downloads")).refresh();
        int first = downloads.getFirstVisiblePosition();
        assertTrue(first > 0);
        // The first visible child shows the progress of its own position, so refresh binds the
        // rows scrolled to, not those at the top.
        assertEquals(first + "/30", ((TextView) downloads.getChildAt(0).findViewById(R.id.status)).getText().toString());
    }
}
