/*
 * Shows the saved stories as a list, loaded from DBHelper and also registered in StoryCache, and
 * arranges them into StoryGroup rows by the grouping code stored under "librarygroupby". Stories
 * are sorted by title, author or update date. Tapping a story row makes it StoryCache's current
 * story and opens an action dialog, and each action then reads that current story back. Most
 * actions run on a worker thread behind _progressDialog, persist through _db.updateStory and post
 * list changes through runOnUiThread. Group headers expand or collapse by inserting or removing
 * single-story rows right after the header in _adapter.items. Saving to the SD card writes one
 * file per chapter, and emailing attaches those files.
 */
package com.apps.webreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.webreader.datastore.StoryCache;
import com.apps.webreader.datastructs.Chapter;
import com.apps.webreader.datastructs.DBObject;
import com.apps.webreader.datastructs.Story;
import com.apps.webreader.datastructs.StoryGroup;
import com.apps.webreader.datastructs.StorySummary;
import com.apps.webreader.fanfictionnet.FanfictionNetStoryFetch;
import com.apps.webreader.util.DBHelper;
import com.apps.webreader.util.HelperUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Library extends Activity
{
	/**
	 * Single DBHelper instance, used to load every story, persist edits and deletions, and reread
	 * chapters still marked NEW.
	 */
	private DBHelper _db;
	/**
	 * The chapter range dialog. emailStoryPrompt sets it to null before building, so its button
	 * handlers skip dismissal until the dialog exists.
	 */
	private AlertDialog _alertDialog;
	/**
	 * The from and to chapter selectors; the email worker reads their selected strings after the
	 * dialog closes.
	 */
	private Spinner _fromSpinner;
	private Spinner _toSpinner;
	private Button _cancel;
	private Button _ok;
	/**
	 * Shared by every background action. Each action replaces the reference, and its worker
	 * dismisses whatever dialog the field holds at that moment.
	 */
	private ProgressDialog _progressDialog;
	private SharedPreferences _pref;
	/**
	 * Flat story list behind the rows: groupStories rebuilds rows from it, sortList replaces it
	 * with the sorted order, and removeStoryFromAdapter deletes from it.
	 */
	private Vector<Story> _stories;
	private LibraryAdapter _adapter = new LibraryAdapter();
	/**
	 * Hands the group from expand or collapse to the posted runnable, which reads the field when
	 * it runs, so it acts on the group set most recently.
	 */
	private StoryGroup _curGroup;
	/**
	 * Requested orientation saved by disableOrientationChange and restored by
	 * enableOrientationChange.
	 */
	private int _prevOrientation;
	
	/**
	 * Sort keys; each equals its entry's index in the sort dialog and selects a comparator in
	 * getCompartor.
	 */
	private final static int TITLE		= 0;
	private final static int AUTHOR		 = 1;
	private final static int UPDATED	 = 2;
	
	/**
	 * Grouping codes; each equals its index in the group dialog and is stored as a decimal string
	 * under "librarygroupby".
	 */
	private final static int GROUP_NOTHING = 0;
	private final static int GROUP_AUTHOR = 1;
	private final static int GROUP_TITLE = 2;
	private final static int GROUP_CATEGORY = 3;
	private final static int GROUP_CLASS = 4;
	private final static int GROUP_MISC = 5;
	private final static int GROUP_TYPE = 6;
	private final static int GROUP_TAG = 7;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library);
        
        // The preferences and database must exist before addListContent, because groupStories
        // reads the grouping preference.
        _pref = PreferenceManager.getDefaultSharedPreferences(this);
        _db = DBHelper.instance(this);
        
        // Rows are in the adapter before sortList runs, which sorts the rows it finds there.
        addListContent();
        
        // Loads the banner in the layout with a default ad request.
        AdView adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
        	.build();
        adView.loadAd(adRequest);

		// Initially sort by updated date
        sortList(UPDATED);
    }

	private void addListContent()
	{
        // All stories come from the database and are registered in StoryCache, whose id list the
        // fix-all and update-all workers iterate.
        _stories = _db.selectAllStories();
        StoryCache.insertStories(_stories);        
        
        //group stories if needed
        Vector<StoryGroup> items = groupStories(_stories);
        
        // Later list changes edit this same vector in place and then notify the adapter.
        _adapter.items = items;
        
        ListView list = (ListView)findViewById(R.id.library_list);
        list.setAdapter(_adapter);
	}
	
    @Override
    protected void onDestroy()
	{
    	super.onDestroy();
	}
    
    /**
     * Makes one pass over the stories, derives each story's group name from an HTML-decoded
     * summary field, and uses "unknown" when the field is empty. The first story with a name
     * creates a StoryGroup holding a new stories vector; later stories with the same name are
     * appended to it, so the stories in a group keep their input order. The returned names are in
     * first-seen order, while items ends up sorted by name.
     */
    private Vector<String> groupTypes(int type,
									  Vector<Story> stories,
									  Vector<StoryGroup> items)
	{
		Vector<String> groups = new Vector<String>();
		
		Story story;
		int size = stories.size();
		for ( int i = 0; i < size; ++i )
		{
			story = stories.elementAt(i);
			
			String groupName;
			
			if ( type == GROUP_AUTHOR )
			{
				// A story without an author object is grouped under "unknown".
				if ( story.summary.author != null )
				{
					groupName = Html.fromHtml(story.summary.author.name).toString();
				}
				else
				{
					groupName = "unknown";
				}
			}
			else if ( type == GROUP_TITLE )
			{
				if ( story.summary.title.length() > 0 )
				{
					// Only the first character of the decoded, upper-cased title is used.
					// "&amp;co" groups under "&" and "beta" under "B".
					groupName = "" + Html.fromHtml(story.summary.title).toString().toUpperCase().charAt(0);
				}
				else
				{
					groupName = "unknown";					
				}
			}
			else if ( type == GROUP_CATEGORY )
			{
				if ( story.summary.category.length() > 0 )
				{
					groupName = Html.fromHtml(story.summary.category).toString();
				}
				else
				{
					groupName = "unknown";					
				}
			}
			else if ( type == GROUP_CLASS )
			{
				if ( story.summary.classification.length() > 0 )
				{
					groupName = Html.fromHtml(story.summary.classification).toString();
				}
				else
				{
					groupName = "unknown";					
				}				
			}
			else if ( type == GROUP_MISC )
			{
				if ( story.summary.misc.length() > 0 )
				{
					groupName = Html.fromHtml(story.summary.misc).toString();
				}
				else
				{
					groupName = "unknown";					
				}				
			}
			else if ( type == GROUP_TYPE )
			{
				// An empty type falls back to the category, so a story with no type and category
				// "Books" joins the same "Books" group as a story whose type is "Books".
				if ( story.summary.type.length() > 0 )
				{
					groupName = Html.fromHtml(story.summary.type).toString();
				}
				else if ( story.summary.category.length() > 0 )
				{
					groupName = Html.fromHtml(story.summary.category).toString();
				}
				else
				{
					groupName = "unknown";					
				}				
			}
			else if ( type == GROUP_TAG )
			{
				if ( story.summary.tag.length() > 0 )
				{
					groupName = Html.fromHtml(story.summary.tag).toString();
				}
				else
				{
					groupName = "unknown";					
				}				
			}
			else
			{
				groupName = "unknown";
			}
			
			// groups holds exactly the names already present in items. A repeated name therefore
			// scans items for the matching header and appends the story there.
			if ( !groups.contains(groupName) )
			{
				groups.add(groupName);
				StoryGroup item = new StoryGroup();
				item.stories = new Vector<Story>();
				item.stories.add(story);
				item.name = groupName;
				items.add(item);
			}
			else
			{
				for (int j = 0; j < items.size(); ++j )
				{
					StoryGroup item = items.elementAt(j);
					if ( item.name.equals(groupName) )
					{
						item.stories.add(story);
					}
				}
			}
		}
		
        // String.compareTo is case-sensitive, so "Zed" sorts before "alice" and "unknown" sorts
        // after most capitalised names.
        Collections.sort(items, new Comparator<StoryGroup>()
		{
			public int compare(StoryGroup lhs, StoryGroup rhs)
			{
				return lhs.name.compareTo(rhs.name);
			}
        });
        
		return groups;
	}
    
    /**
     * Rebuilds the rows from the given stories under the stored grouping preference. A missing or
     * unparsable preference counts as GROUP_NOTHING. For example, "3" produces category headers
     * and "abc" produces one row per story.
     */
    private Vector<StoryGroup> groupStories(Vector<Story> stories)
	{
    	Vector<StoryGroup> items = new Vector<StoryGroup>();
		
		int default_value = GROUP_NOTHING;
		int groupby = default_value;
		
		try
		{
			// The preference holds a decimal string, so it is parsed. Any exception leaves the
			// default in place.
			groupby = Integer.parseInt(_pref.getString("librarygroupby", "" + default_value));
		}
		catch (Exception e)
		{}
		
		if ( groupby == GROUP_AUTHOR )
		{
			groupTypes(groupby, stories, items);
		}
		else if ( groupby == GROUP_TITLE )
		{
			groupTypes(groupby, stories, items);
		}
		else if ( groupby == GROUP_CATEGORY )
		{
			groupTypes(groupby, stories, items);
		}
		else if ( groupby == GROUP_CLASS )
		{
			groupTypes(groupby, stories, items);
		}
		else if ( groupby == GROUP_MISC )
		{
			groupTypes(groupby, stories, items);
		}
		else if ( groupby == GROUP_TYPE )
		{
			groupTypes(groupby, stories, items);			
		}
		else if ( groupby == GROUP_TAG )
		{
			groupTypes(groupby, stories, items);			
		}
		else // Do not group.
		{
			// Flat rows have story set and stories null. sortList relies on this shape to tell a
			// flat list from a grouped one.
			int size = stories.size();
			for ( int i = 0; i < size; ++i )
			{
				StoryGroup newItem = new StoryGroup();
				Story story = stories.elementAt(i);
				newItem.story = story;
				items.add(newItem);
			}
		}
		
		return items;
	}
    
	/**
	 * Removes the rows that expandInUIthread inserted, which sit directly after the header, one
	 * row per story in the group. If the header is not in the list, position equals the list size
	 * and nothing is removed. The method edits the adapter's vector, so it must run on the UI
	 * thread.
	 */
	private void collapseInUIthread(StoryGroup item)
	{
		if ( item == null || item.stories == null || item.stories.isEmpty() )
			return;
		
		int position = _adapter.items.size();
		int size = _adapter.items.size();
		for ( int i = 0; i < size; ++i )
		{
			if ( item == _adapter.items.elementAt(i) )
			{
				position = i + 1;
				break;
			}
		}
		
		int itemsSize = item.stories.size();
		for ( int i = 0; i < itemsSize; ++i )
		{
			// Stops removal at the end of the list if there are fewer rows after the header than
			// stories in the group.
			if ( position < _adapter.items.size() )
				_adapter.items.remove(position);
		}
		
		_adapter.notifyDataSetChanged();
	}
	    
	/**
	 * Clears the flag before posting, so a second click while the post is pending returns early
	 * here.
	 */
	private void collapse(StoryGroup item)
	{
		if ( item.isexpanded == false )
			return;
		
		item.isexpanded = false;
		
		_curGroup = item;
		
		runOnUiThread(new Runnable()
		{			
			public void run()
			{
				collapseInUIthread(_curGroup);
			}
		});	
	}
	
	/**
	 * Inserts one single-story row per story right after the header, or at the end if the header
	 * is not found.
	 */
	private void expandInUIthread(StoryGroup item)
	{
		if ( item == null || item.stories == null || item.stories.isEmpty() )
			return;
		
		int position = _adapter.items.size();
		int size = _adapter.items.size();
		for ( int i = 0; i < size; ++i )
		{
			if ( item == _adapter.items.elementAt(i) )
			{
				position = i + 1;
				break;
			}
		}
		
		// Inserting in reverse at one fixed index keeps the group's order. Stories A, B, C with
		// the header at index 4 go in as C at 5, then B at 5, then A at 5, which leaves A, B, C at
		// 5, 6 and 7.
		for ( int i = item.stories.size() - 1; i >= 0; --i )
		{
			StoryGroup newItem = new StoryGroup();
			newItem.story = item.stories.elementAt(i);
			_adapter.items.insertElementAt(newItem, position);
		}
		
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Sets the flag before posting, so repeated clicks cannot insert the rows twice.
	 */
	private void expand(final StoryGroup item)
	{
		if ( item.isexpanded )
			return;
		
		item.isexpanded = true;
		
		_curGroup = item;
		
		runOnUiThread(new Runnable()
		{			
			public void run()
			{
				expandInUIthread(_curGroup);
			}
		});
	}
	
	private void launchDialog( Story story )
	{
		// Each action below takes no argument and reads StoryCache.getCurrentStory(), so the
		// current story must be set before the menu appears.
		StoryCache.setCurrentStory(story, this);
		
		CharSequence[] items = new CharSequence[8];
		items[0] = "Check Updates";
		items[1] = "Read";
		items[2] = "Tag";
		items[3] = "Delete";
		items[4] = "Email Story";
		items[5] = "Save To SD Card";
		items[6] = "Browse Author";
		items[7] = "Fix";
		
		// For preview stories the first entry is relabelled, but it still runs check_updates,
		// which clears ispreview.
		if ( story.summary.ispreview > 0 )
			items[0] = "Fetch Rest of Story";
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Story " + story.summary.page_id);
		dialog.setItems(items, new DialogInterface.OnClickListener()
		{		
			public void onClick(DialogInterface dialog, int which)
			{
				if ( which == 0 )
					check_updates();
				else if ( which == 1 )
					read();
				else if ( which == 2 )
					launchTagDialog();
				else if ( which == 3 )
					deleteStoryPrompt();
				else if ( which == 4 )
					emailStoryPrompt();
				else if ( which == 5 )
					saveToSDCard();
				else if ( which == 6 )
					browseAuthor();
				else if ( which == 7 )
					fix();
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
	}
	
	/**
	 * The text field is pre-filled with the current tag, and Ok passes the edited text to
	 * tagCurrentStory.
	 */
	protected void launchTagDialog()
	{
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		
		Story story = StoryCache.getCurrentStory();
		if ( story == null || story.summary == null )
			return;
		
		input.setText(story.summary.tag);
		
		new AlertDialog.Builder(this).setTitle("Enter Tag").setMessage("Enter Tag:").setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface _dialog, int which )
			{
				Editable value = input.getText(); 
				tagCurrentStory( value.toString() );
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface _dialog, int whichButton)
			{
				try
				{
					_dialog.dismiss();
				}
				catch( Exception e )
				{
					
				}
			}
		}).show();
	}
	
	/**
	 * Persists the new tag, then regroups under the stored preference so a tag grouping moves the
	 * story at once. The rebuild makes new header objects, so groups that were open show as
	 * collapsed afterwards.
	 */
	protected void tagCurrentStory(String tag)
	{
		Story story = StoryCache.getCurrentStory();
		if ( story == null || story.summary == null )
			return;
			
		story.summary.tag = tag;
		_db.updateStory(story);
		
		int groupby = 0;
		
		try
		{
			groupby = Integer.parseInt(_pref.getString("librarygroupby", "0"));
		}
		catch (Exception e)
		{}
		
		groupStoriesBy(groupby);
	}

	/**
	 * The worker rewrites the current story's summary through FanfictionNetStoryFetch.fixSummary
	 * and persists it. It then dismisses the spinner and redraws the list through refresh().
	 */
	protected void fix()
	{
		_progressDialog = new ProgressDialog(Library.this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage("Loading. Please Wait...");
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		
		Runnable task = new Runnable()
		{			
			@Override
			public void run()
			{
				Story story = StoryCache.getCurrentStory();
				
				new FanfictionNetStoryFetch().fixSummary(story.summary);
				
				_db.updateStory(story);
				
				try
				{
					// An IllegalArgumentException from the dismissal is ignored, so the worker
					// still reaches refresh().
					_progressDialog.dismiss(); 
				}
				catch( IllegalArgumentException e )
				{				
				}
				
				refresh();
			}
		};
		new Thread(task).start();
	}

	/**
	 * Opens AuthorSearch as a search whose query is the author name as stored, without HTML
	 * decoding.
	 */
	protected void browseAuthor()
	{
		Story story = StoryCache.getCurrentStory();
		if ( story == null || story.summary == null || story.summary.author == null )
			return;
		
		String authorName = story.summary.author.name;
		
		Intent intent = new Intent(this, AuthorSearch.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, authorName);
		startActivity(intent);
	}

    /**
     * Only the Ok button deletes the story; Cancel just closes the prompt.
     */
    private void deleteStoryPrompt()
	{
		new AlertDialog.Builder(this).
			setTitle("Delete Story").
			setMessage("Are you sure you want to delete this story?").
			setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface _dialog, int which )
				{
					deleteStory();
				}
			}).
			setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface _dialog, int whichButton)
				{
					try
					{
						_dialog.dismiss();
					}
					catch( IllegalArgumentException e )
					{}
				}
			}).
			show();
	}
    
    /**
     * Builds the chapter range dialog for emailing. The chapter count is parsed from
     * summary.chapters and stays 1 if it is not a number. Both selectors start at 1 through that
     * count. Its Ok button starts launchEmailIntent, which reads both selections.
     */
    private void emailStoryPrompt()
	{
    	Story story = StoryCache.getCurrentStory();
    	if ( story == null || story.summary == null )
    		return;
		
    	_alertDialog = null;
    	
    	LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View chapterRangeView = layoutInflater.inflate(R.layout.select_chapter_range_dialog, null);
    		        
        _fromSpinner = (Spinner)chapterRangeView.findViewById(R.id.fromchapter);
		Vector<String> fromStrings = new Vector<String>();
				
		int end = 1;
		try
		{
			end = Integer.parseInt(story.summary.chapters);
		}
		catch( NumberFormatException e )
		{}
		
		for ( int i = 0; i < end; ++i )
		{
			fromStrings.add("" + (i + 1));
		}
			
		ArrayAdapter<String> fromAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fromStrings);
	    fromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    _fromSpinner.setAdapter(fromAdapter);
		
	    // This listener uses _toSpinner, which is assigned further down. It reads the field only
	    // when a selection callback arrives.
	    _fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	    {
			@Override
			public void onItemSelected(AdapterView<?> _parent, View _view,
					int _position, long _id)
			{
		    	Story story = StoryCache.getCurrentStory();
		    	if ( story == null || story.summary == null )
		    		return;
		    	
				ArrayAdapter<String> dataAdapter  = (ArrayAdapter<String>)_toSpinner.getAdapter();
				dataAdapter.clear();
				
				int end = 1;
				try
				{
					end = Integer.parseInt(story.summary.chapters);
				}
				catch( NumberFormatException e )
				{}
				
				// Refills the to selector from the chosen from chapter upward, so the range cannot
				// run backwards. With 5 chapters, choosing "3" (position 2) offers 3, 4 and 5.
				for ( int i = _position; i < end; ++i )
				{
					dataAdapter.add("" + (i + 1));
				}
				
				dataAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	    
	    _toSpinner = (Spinner)chapterRangeView.findViewById(R.id.tochapter);
		Vector<String> toStrings = new Vector<String>();
		
		for ( int i = 0; i < end; ++i )
		{
			toStrings.add("" + (i + 1));
		}
		
		ArrayAdapter<String> toAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, toStrings);
	    toAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    _toSpinner.setAdapter(toAdapter);
	    
		// These buttons belong to the inflated layout, not to the AlertDialog, so they dismiss
		// _alertDialog themselves.
		_ok = (Button)chapterRangeView.findViewById(R.id.ok);
		_cancel = (Button)chapterRangeView.findViewById(R.id.cancel);
		
		_cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if ( _alertDialog != null )
				{
					_alertDialog.dismiss();
				}
			}
		});
		
		_ok.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View v)
			{
				// The email worker reads the selectors after this dismissal; the fields still hold
				// their views and selections.
				launchEmailIntent();
				
				if ( _alertDialog != null )
					_alertDialog.dismiss();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(chapterRangeView);
		
		_alertDialog = builder.create();
		_alertDialog.show();
	}
    
    /**
     * Shows a non-cancelable message with a single OK button. Workers call it through
     * runOnUiThread.
     */
    private void showAlert(String message)
	{
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setMessage(message)
	          .setCancelable(false)
	          .setPositiveButton("OK", new DialogInterface.OnClickListener()
	          {
	               public void onClick(DialogInterface dialog, int id)
	               {
	            	   dialog.cancel();
	               }
	          });
	   AlertDialog alert = builder.create();
	   alert.show();
	}

    // Attaches the selected chapter range, as saved on the SD card, to an e-mail.
    protected void launchEmailIntent()
	{
		StoryCache.getInstance();
		Story story = StoryCache.getCurrentStory();
		
		if ( story == null )
		{
			showToast("No Story Selected", Toast.LENGTH_LONG);
			return;
		}
		
		// The content load runs on the calling thread, with the true flag, before the progress
		// dialog appears.
		HelperUtil.loadContent(_db, story, true);
		
		_progressDialog = new ProgressDialog(Library.this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage("Loading Email Attachments...");
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		
		Runnable task = new Runnable()
		{			
			@Override
			public void run()
			{
				Story story = StoryCache.getCurrentStory();
				
				// A missing or non-numeric selection counts as chapter 1. Choosing "2" to "4"
				// visits chapter indexes 1 through 3.
				int from = 1;
				try
				{
					from = Integer.parseInt((String)_fromSpinner.getSelectedItem());
				}
				catch( Exception e )
				{}
				
				int to = 1;
				try
				{
					to = Integer.parseInt((String)_toSpinner.getSelectedItem());
				}
				catch( Exception e )
				{}
				
				// ACTION_SEND_MULTIPLE carries several attachments through EXTRA_STREAM.
				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				
				// The mail carries a single empty recipient string, a subject naming the title and
				// the range, and the chapter files as attachments.
				String[] tos = { "" };
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL, tos);
				intent.putExtra(Intent.EXTRA_SUBJECT, "" + story.summary.title + " Chapters " + from + " to " + to);
				intent.putExtra(Intent.EXTRA_TEXT, "Story Attached");
				 
				ArrayList<Uri> uris = new ArrayList<Uri>();
				
				StoryCache.getInstance();
				Story selectedStory = StoryCache.getCurrentStory();
				int num = 0;
        		
      			String extstorage = Environment.getExternalStorageDirectory().getAbsolutePath();
      			// This is the same directory layout saveToSDCard writes: one file per chapter,
      			// named by the chapter number.
      			File root = new File(  extstorage  + "/FanfictionReader/stories/" + selectedStory.summary.id + "/" );
				
				// The loop also stops at the number of chapters in memory, so a range past the
				// loaded chapters is cut short.
				for ( int i = from - 1; i < to && i < story.chapters.size(); ++i )
				{
					num = i;
					
					Chapter chapter = selectedStory.chapters.elementAt(num);
					
					// A chapter in state NEW is refreshed from the database first. If it has no
					// database row, it is left out of the attachments.
					if ( chapter._state == DBObject.NEW )
					{
						Chapter dbChapter = _db.getChapter(chapter.number, selectedStory.summary.id);
						if ( dbChapter == null )
							continue;
						
						chapter.copy(dbChapter);
					}

					// A chapter with no stored path has not been saved to the card. The whole
					// email is abandoned, and the progress dialog and orientation are restored
					// first.
					if ( chapter.path == null || chapter.path.length() == 0 )
					{						
						_progressDialog.dismiss();
						enableOrientationChange();
						
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showAlert("Story has not been saved to SD Card. Please do that first");
							}
						});
						
						return;
					}

					// The attachment is found by chapter number under root, not through
					// chapter.path.
					File file = new File(root, "" + chapter.number);

					// A single missing file cancels the whole email rather than sending a partial
					// set.
					if ( file.exists() == false )
					{
						_progressDialog.dismiss();
						enableOrientationChange();
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showAlert("Some of the chapters specified cannot be found on the SD Card.");
							}
						});
						return;
					}
			       
					final Uri uri = Uri.fromFile(file);
			        uris.add(uri);
				}
		        
		        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

				try
				{
					// The chooser is started from the worker thread. If no activity can handle the
					// intent, the exception is ignored and no mail is sent.
					startActivity(Intent.createChooser(intent, "Send mail..."));
				}
				catch (android.content.ActivityNotFoundException ex)
				{
				}

				_progressDialog.dismiss();
				enableOrientationChange();
			}
		};
		
		// Orientation is locked before the worker starts, and each of the worker's return paths
		// unlocks it.
		disableOrientationChange();
		new Thread(task).start();
	}
    
	protected void deleteStory()
	{
		// The story is removed from the database and the cache first; the visible list is then
		// rebuilt on the UI thread.
		Story story = StoryCache.getCurrentStory();
		_db.deleteStory(story);
		StoryCache.removeStory(story);
		
		runOnUiThread(new Runnable()
		{			
			@Override
			public void run()
			{
				// The UI step looks the story up again through StoryCache.getCurrentStory().
				Story story = StoryCache.getCurrentStory();
				removeStoryFromAdapter(story, null);
			}
		});
	}
	
	/**
	 * Drops the first story in _stories whose summary id matches, then regroups the remaining
	 * stories under the stored preference.
	 */
	protected boolean removeStoryFromAdapter(Story story, StoryGroup folder)
	{
		int size = _stories.size();
		for ( int i = 0; i < size; ++i )
		{
			Story temp = _stories.elementAt(i);
			if ( temp != null && temp.summary.id == story.summary.id )
			{
				_stories.remove(i);
				break;
			}
		}
		
		Vector<StoryGroup> items = groupStories(_stories);

		// The adapter's vector is emptied and refilled rather than replaced, so the adapter keeps
		// the same list object.
		_adapter.items.removeAllElements();
		_adapter.items.addAll(items);
		
		_adapter.notifyDataSetChanged();
		
		return false;
	}
	
	protected void read()
	{
		// Shows an indeterminate dialog while the worker loads chapters. The load happens only
		// when none are in memory, and the worker then opens the reader chosen in preferences.
		_progressDialog = ProgressDialog.show(Library.this, "", "Loading. Please wait...", true);
		
		Runnable task = new Runnable()
		{			
			@Override
			public void run()
			{
				// Load content before launching the reader
				Story story = StoryCache.getCurrentStory();
				
				if ( story.chapters.isEmpty() )
					HelperUtil.loadContent(_db, story);

				launchStory();
				
				_progressDialog.dismiss();
			}
		};
		
		new Thread(task).start();
	}
	
	private void launchStory()
	{
		// "Scrolling" opens the scrolling reader, "Text" the text reader; any other value opens the
		// paged one.
		String method = _pref.getString("scrollingmethodpref", "Scrolling");
		if ( method.equals("Scrolling") )
		{
			startActivity(new Intent(Library.this, WebStoryView.class));
		}
		else if ( method.equals("Text") )
		{
			startActivity(new Intent(Library.this, StoryView.class));
		}
		else
		{
			startActivity(new Intent(Library.this, PagingWebStoryView.class));
		}
	}

	/**
	 * The worker loads chapters from the database when none are in memory, updates the story
	 * through FanfictionNetStoryFetch.updateStory, persists it, and redraws the list.
	 */
	protected void check_updates()
	{
		_progressDialog = new ProgressDialog(Library.this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setMessage("Loading. Please Wait...");
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		
		Runnable task = new Runnable()
		{			
			@Override
			public void run()
			{
				Story story = StoryCache.getCurrentStory();
				
				if ( story.chapters.isEmpty() )
					HelperUtil.loadContent(_db, story);
				
				new FanfictionNetStoryFetch().updateStory(story);
				// Clearing ispreview hides the row's preview marker, and the action menu shows
				// "Check Updates" again.
				story.summary.ispreview = 0;
				
				_db.updateStory(story);
				
				try
				{
					_progressDialog.dismiss(); 
				}
				catch( IllegalArgumentException e )
				{				
				}
				
				refresh();
			}
		};
		new Thread(task).start();
	}
    
    /**
     * Each menu id maps to one action; any other id goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem _item)
	{
        switch (_item.getItemId())
		{
        case R.id.fixall:
			fixAllStories();
        	return true;
        case R.id.updateall:
			checkAllStories(); 
            return true;
        case R.id.group:
			launchGroupDialog();
            return true;
        case R.id.sort:
			launchSortDialog();
        	return true;
        default:
            return super.onOptionsItemSelected(_item);
        }
    }

	/**
	 * Each entry's index equals its grouping code, so the clicked index goes straight to
	 * groupStoriesBy. That call runs on a new thread, and groupStoriesBy posts the rebuild back to
	 * the UI thread.
	 */
	private void launchGroupDialog()
	{
		CharSequence[] items = new CharSequence[8];
		items[GROUP_NOTHING] = "Nothing";
		items[GROUP_AUTHOR] = "Author";
		items[GROUP_TITLE] = "Title";
		items[GROUP_CATEGORY] = "Section";
		items[GROUP_CLASS] = "Class";
		items[GROUP_MISC] = "Characters";
		items[GROUP_TYPE] = "Subsection";
		items[GROUP_TAG] = "Tag";

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Group By");
		dialog.setItems(items, new DialogInterface.OnClickListener()
		{		
			public void onClick(DialogInterface dialog, final int which)
			{				
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						groupStoriesBy(which);						
					}
				}).start();
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
	}
	
	/**
	 * A known code is stored with commit(), which writes synchronously. An unknown code leaves the
	 * preference as it was. In both cases the rows are rebuilt from _stories on the UI thread, so
	 * earlier expansions are lost.
	 */
	private void groupStoriesBy(int which)
	{
		switch( which )
		{
		case GROUP_NOTHING:
		{
			SharedPreferences.Editor editor = _pref.edit();
			editor.putString("librarygroupby", "" + GROUP_NOTHING);
			editor.commit();
			break;
		}
		case GROUP_AUTHOR:
		{
			SharedPreferences.Editor editor = _pref.edit();
			editor.putString("librarygroupby", "" + GROUP_AUTHOR);
			editor.commit();
			break;
		}
		case GROUP_TITLE:
		{
			SharedPreferences.Editor editor = _pref.edit();
			editor.putString("librarygroupby", "" + GROUP_TITLE);
			editor.commit();
			break;
		}
		case GROUP_CATEGORY:
		{
			SharedPreferences.Editor editor = _pref.edit();
			editor.putString("librarygroupby", "" + GROUP_CATEGORY);
			editor.commit();
			break;
		}
		case GROUP_CLASS:
		{
			SharedPreferences.Editor editor = _pref.edit();
			editor.putString("librarygroupby", "" + GROUP_CLASS);
			editor.commit();
			break;
		}
		case GROUP_MISC:
		{
			SharedPreferences.Editor editor = _pref.edit();
			editor.putString("librarygroupby", "" + GROUP_MISC);
			editor.commit();
			break;			
		}
		case GROUP_TYPE:
		{
			SharedPreferences.Editor editor = _pref.edit();
			editor.putString("librarygroupby", "" + GROUP_TYPE);
			editor.commit();
			break;			
		}
		case GROUP_TAG:
		{
			SharedPreferences.Editor editor = _pref.edit();
			editor.putString("librarygroupby", "" + GROUP_TAG);
			editor.commit();
			break;			
		}
		default:
		{
			break;
		}
		}
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Vector<StoryGroup> items = groupStories(_stories);
				_adapter.items.removeAllElements();
				_adapter.items.addAll(items);
				_adapter.notifyDataSetChanged();				
			}
		});
	}

	/**
	 * Each entry's index equals its sort key, and the sort runs on the UI thread because it edits
	 * the adapter rows.
	 */
	private void launchSortDialog()
	{
		CharSequence[] items = new CharSequence[3];
		items[TITLE] = "Title";
		items[AUTHOR] = "Author";
		items[UPDATED] = "Updated Date";
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Sort By");
		dialog.setItems(items, new DialogInterface.OnClickListener()
		{		
			@Override
			public void onClick(DialogInterface dialog, final int which)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						sortList(which);						
					}
				});
			}
		});
		AlertDialog alert = dialog.create();
		alert.show();
	}
	
	/**
	 * Returns the comparator for a sort key. An unknown key returns a comparator that treats every
	 * pair as equal, so Collections.sort, which is stable, keeps the current order.
	 */
	private Comparator<Story> getCompartor(int which)
	{
		switch( which )
		{
		case TITLE:
		{
			return new Comparator<Story>()
			{
				@Override
				public int compare(Story lhs, Story rhs)
				{
					// A missing story or summary sorts to the front, and two missing entries
					// compare as 1.
					if ( rhs == null || rhs.summary == null )
						return 1;
					
					if ( lhs == null || lhs.summary == null )
						return -1;
					
					// Titles are HTML-decoded first and then compared without regard to case.
					return Html.fromHtml(lhs.summary.title).toString().compareToIgnoreCase(Html.fromHtml(rhs.summary.title).toString());
				}
			};
		}
		case AUTHOR:
		{
			return new Comparator<Story>()
			{
				@Override
				public int compare(Story lhs, Story rhs)
				{
					// A missing author sorts to the front, in the same way as a missing title.
					if ( rhs == null || rhs.summary == null || rhs.summary.author == null )
						return 1;
					
					if ( lhs == null || lhs.summary == null || lhs.summary.author == null )
						return -1;
					
					return Html.fromHtml(lhs.summary.author.name).toString().compareToIgnoreCase(Html.fromHtml(rhs.summary.author.name).toString());
				}
			};
		}
		case UPDATED:
		{
			return new Comparator<Story>()
			{
				@Override
				public int compare(Story lhs, Story rhs)
				{
					// A date shorter than 2 characters counts as missing. Two missing dates
					// compare equal, and a missing date sorts ahead of any present one.
					if ( rhs == null || rhs.summary == null || rhs.summary.updatedDate.length() < 2 )
		    			return ( lhs == null || lhs.summary == null || lhs.summary.updatedDate.length() < 2 ) ? 0 : 1;
		    		if ( lhs == null || lhs.summary == null || lhs.summary.updatedDate.length() < 2 )
		    			return -1;
		    		
		    		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");
		    		SimpleDateFormat everythingFormat = new SimpleDateFormat("MM/dd/yy");
		    		
		    		String date1 = "";
		    		String date2 = "";
		    		
		    		// The date text starts after the first character and ends at the first space.
		    		// For example, ":03/15/21 more" yields "03/15/21".
		    		int index = lhs.summary.updatedDate.indexOf(' ');
		    		if ( index >= 0 )
		    			date1 = lhs.summary.updatedDate.substring(1, index);
		    		else
		    			date1 = lhs.summary.updatedDate.substring(1);
		    		
		    		index = rhs.summary.updatedDate.indexOf(' ');
		    		if ( index >= 0 )
		    			date2 = rhs.summary.updatedDate.substring(1, index);
		    		else
		    			date2 = rhs.summary.updatedDate.substring(1);
		    		
		           	Date mydate1 = null;
		           	Date mydate2 = null;
		           	
		           	// "MM/dd/yy" is tried first. If it fails, "MM/dd" is tried and the current
		           	// year is applied, so "03/15" becomes March 15 of this year.
		           	try
			    	{
			    		mydate1 = everythingFormat.parse(date1);
			    	}
			    	catch( Exception e )
			    	{}
		        	
		        	if ( mydate1 == null )
		        	{
		        		try
		        		{
		        			mydate1 = dateFormat.parse(date1);
		        			mydate1.setYear(new java.util.Date().getYear());
		        		}
		        		catch( Exception e )
		        		{}
		        	}
		        	
		        	try
		        	{
		        		mydate2 = everythingFormat.parse(date2);
		        	}
		        	catch( Exception e )
		        	{}
		        	
		        	if ( mydate2 == null )
		        	{
		        		try
		        		{
		        			mydate2 = dateFormat.parse(date2);
		        			mydate2.setYear(new java.util.Date().getYear());
		        		}
		        		catch( Exception e )
		        		{}
		        	}
		        	
		        	// A date that cannot be parsed sorts after every parsed date; two such dates
		        	// compare equal.
		        	if ( mydate2 == null )
		        	{
		        		return mydate1 == null ? 0 : -1;
		        	}
		        	
		        	if ( mydate1 == null )
		        	{
		        		return 1;
		        	}
		 		   
					// The result is negated so newer stories come first.
					return mydate1.compareTo(mydate2) * -1;
				}
			};
		}
		default:
		{
			return new Comparator<Story>()
			{
				@Override
				public int compare(Story lhs, Story rhs)
				{
					return 0;
				}
			};
		}
		}
	}
	
	/**
	 * In grouped mode each group's stories are sorted in place. The flat path is taken only when
	 * every row is a single story, with no group header. It replaces _stories with the
	 * sorted order and saves GROUP_NOTHING as the grouping preference. It reads and changes the
	 * adapter's rows, so it runs on the UI thread, from onCreate and after the sort dialog.
	 */
	protected void sortList(int which)
	{
		Vector<Story> stories = new Vector<Story>();
		
		int size = _adapter.items.size();
		for ( int i = 0; i < size; ++i )
		{
			StoryGroup item = _adapter.items.elementAt(i);
			
			// A header's own stories are sorted in place. Child rows that are already shown do not
			// move until updateListContent rebuilds them.
			if ( item.story == null && item.stories != null )
			{
				Collections.sort(item.stories, getCompartor(which));
			}
			else if ( item.story != null )
			{
				stories.add(item.story);
			}
		}
		
		// The counts match only when every row is a single story. For example, 2 headers with one
		// group expanded to 3 stories give 3 stories against 5 rows, so the list counts as
		// grouped. An empty list takes the flat path.
		if ( stories.size() == _adapter.items.size() )
		{
			Collections.sort(stories, getCompartor(which));
			
			_stories = stories;
			
			// Rebuilds the flat rows from the newly sorted _stories.
			groupStoriesBy(GROUP_NOTHING);
		}
		else
		{
			updateListContent();
		}
	}

	/**
	 * Re-expands every open group so its child rows match the group's new story order.
	 */
	private void updateListContent()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Open headers are collected before any rows change, because collapsing and
				// expanding shift the indexes being scanned.
				Vector<StoryGroup> expanded = new Vector<StoryGroup>();

				int size = _adapter.items.size();
				for ( int i = 0; i < size; ++i )
				{
					StoryGroup item = _adapter.items.elementAt(i);
					if ( item.isexpanded && item.story == null && item.stories != null )
					{
						expanded.add(item);
					}
				}
				
				size = expanded.size();
				for ( int i = 0; i < size; ++i )
				{
					StoryGroup item = expanded.elementAt(i);
					// The InUIthread variants leave isexpanded unchanged, so a collapse followed
					// by an expand only replaces the child rows.
					collapseInUIthread(item);
					expandInUIthread(item);
				}
			}
		});
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu _menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.library_menu, _menu);
        return true;
    }
    
    /**
     * The horizontal bar's maximum is the number of cached stories. The worker runs
     * FanfictionNetStoryFetch.fixSummary on each cached story and persists it. A null entry is
     * skipped and does not advance the bar.
     */
    private void fixAllStories()
	{
		_progressDialog = new ProgressDialog(Library.this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Loading...");
		_progressDialog.setCancelable(false);
		int size = StoryCache.getNumStories(); 
		_progressDialog.setMax(size);
		_progressDialog.show();
		
		Runnable task = new Runnable()
		{			
			@Override
			public void run()
			{
				Enumeration<Long> stories = StoryCache.getStoryIds();

				int count = 1;
				while ( stories.hasMoreElements() )
				{
					Story story = StoryCache.getStory(stories.nextElement());
					
					if ( story == null )
						continue;
					
					new FanfictionNetStoryFetch().fixSummary(story.summary);
					
					_db.updateStory(story);
					
					_progressDialog.setProgress(count);
					++count;
				}

				// The worker dismisses the dialog and redraws the list before it restores
				// orientation.
				_progressDialog.dismiss();
				refresh();
				enableOrientationChange();
			}
		};
		disableOrientationChange();
		new Thread(task).start();
    }
    
	/**
	 * Works like fixAllStories, but loads chapters when none are in memory, updates each story
	 * through FanfictionNetStoryFetch.updateStory and clears its preview flag.
	 */
	private void checkAllStories()
	{
		_progressDialog = new ProgressDialog(Library.this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Loading...");
		_progressDialog.setCancelable(false);
		int size = StoryCache.getNumStories(); 
		_progressDialog.setMax(size);
		_progressDialog.show();
		
		Runnable task = new Runnable()
		{			
			@Override
			public void run()
			{
				Enumeration<Long> stories = StoryCache.getStoryIds();

				int count = 1;
				while ( stories.hasMoreElements() )
				{
					Story story = StoryCache.getStory(stories.nextElement());
					
					if ( story == null )
						continue;
					
					if ( story.chapters.isEmpty() )
						HelperUtil.loadContent(_db, story);
					
					new FanfictionNetStoryFetch().updateStory(story);
					story.summary.ispreview = 0;
					
					_db.updateStory(story);
					
					_progressDialog.setProgress(count);
					++count;
				}

				_progressDialog.dismiss();
				refresh();
				enableOrientationChange();
			}
		};
		disableOrientationChange();
		new Thread(task).start();
    }
    
    @Override
	protected void onResume()
	{
		// The rows are redrawn each time the activity returns, so changes made to summaries
		// elsewhere show up.
		refresh();
		super.onResume();
	}

	/**
	 * Redraws the existing rows from the same StoryGroup objects on the UI thread. It does not
	 * regroup or re-sort.
	 */
	protected void refresh()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				_adapter.notifyDataSetInvalidated();
			}
		});
	}
	
	/**
	 * Binds each StoryGroup to a row. A StoryGroup with story set is drawn as a single story; one
	 * with story null is drawn as a group header.
	 */
	class LibraryAdapter extends BaseAdapter
	{
        public Vector<StoryGroup> items = new Vector<StoryGroup>();
        /**
         * Records which StoryGroup each row view was last bound to. Click listeners look the row
         * up here, so a recycled view acts on its current item.
         */
        private Hashtable<View, StoryGroup> viewItemMap = new Hashtable<View, StoryGroup>();
        
        public int getCount()
		{
			return items.size();
		}

		public Object getItem(int _position)
		{
			return items.elementAt(_position);
		}

		/**
		 * The row id is its position, and it changes when rows are inserted or removed.
		 */
		public long getItemId(int _position)
		{
			return _position;
		}

		public View getView(int _position, View _convertView, ViewGroup _parent)
		{
			// A row layout is inflated only when no recycled view is supplied.
			if( _convertView == null )
				_convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_library, null);
			
			View view = _convertView;
			// The map is updated on every bind, before the click listener is attached.
			if ( view != null )
				viewItemMap.put(view, items.elementAt(_position));
			
			final StoryGroup info = items.elementAt(_position);
			
			if ( info.story != null )
			{
				Story story = info.story;
				
		    	TextView text = (TextView)view.findViewById(R.id.text);
				if ( text != null )
				{
					// The summary's string form is rendered as HTML text.
					String newstring = story.summary.toString();
					text.setTextSize(15);
					text.setTextColor(0xffdddddd);
					text.setText(Html.fromHtml(newstring));
				}
				
				TextView desc = (TextView)view.findViewById(R.id.desc);
				StorySummary summary = story.summary;
				// The description line is shown only when the description is non-empty.
				if( desc != null && summary != null && summary.description.length() > 0 )
				{
					desc.setText(Html.fromHtml(summary.description));
					desc.setVisibility(View.VISIBLE);
				}
				else
				{
					desc.setVisibility(View.GONE);
				}
				
				ImageView newstory = (ImageView)view.findViewById(R.id.newstory);
				if ( newstory != null )
				{
					// A story with isread 0 shows the new-story marker.
					if ( story.summary.isread == 0 )
						newstory.setVisibility(View.VISIBLE);
					else
						newstory.setVisibility(View.GONE);
				}
				
				ImageView updated = (ImageView)view.findViewById(R.id.updated);
				if ( updated != null )
				{
					// The updated marker is hidden for every row.
					updated.setVisibility(View.GONE);
				}
				
				ImageView preview = (ImageView)view.findViewById(R.id.preview);
				if ( preview != null )
				{
					if ( story.summary.ispreview > 0 )
						preview.setVisibility(View.VISIBLE);
					else
						preview.setVisibility(View.GONE);
				}
				
				view.setOnClickListener(new View.OnClickListener()
				{			
					public void onClick(View v)
					{
						// The story comes from the map, not from the captured info, so a reused
						// view opens the story it currently shows.
						Story story = viewItemMap.get(v).story;
						if ( story != null )
							launchDialog(story);
					}
				});
			}
			else
			{
				TextView text = (TextView)view.findViewById(R.id.text);
				if ( text != null )
				{
					// A header without a stories vector gets an empty one, so its count reads 0
					// and the unread scan below finds nothing.
					if ( info.stories == null )
						info.stories = new Vector<Story>();
					
					// A header named "Books" holding 3 stories reads "Books(3)".
					String newstring = info.name + "(" + info.stories.size() + ")";
					text.setTextSize(20);
					text.setTextColor(0xffffff66);
					text.setText(Html.fromHtml(newstring));
				}
				
				TextView desc = (TextView)view.findViewById(R.id.desc);
				desc.setVisibility(View.GONE);
				
				ImageView newstory = (ImageView)view.findViewById(R.id.newstory);
				if ( newstory != null )
				{
					// Show the marker if any story in the group is unread
					boolean allRead = true;
					int size = info.stories.size();
					for ( int i = 0; i < size; ++i )
					{
						if ( info.stories.elementAt(i).summary.isread == 0 )
						{
							allRead = false;
							break;						
						}
					}
					
					if ( allRead == false )
						newstory.setVisibility(View.VISIBLE);
					else
						newstory.setVisibility(View.GONE);
				}
				
				ImageView updated = (ImageView)view.findViewById(R.id.updated);
				if ( updated != null )
				{
					updated.setVisibility(View.GONE);
				}
				
				ImageView preview = (ImageView)view.findViewById(R.id.preview);
				if ( preview != null )
				{
					preview.setVisibility(View.GONE);
				}
				
				// Clicking a header alternates between expanding and collapsing it, based on its
				// isexpanded flag.
				view.setOnClickListener(new View.OnClickListener()
				{			
					public void onClick(View v)
					{
						StoryGroup item = viewItemMap.get(v);
						if ( item != null )
						{
							if ( item.isexpanded == false )
							{
								expand(item);
							}
							else
							{
								collapse(item);
							}
						}
					}
				});
			}
			
			return view;
		}
    }
    
    /**
     * Reads a chapter's saved file back from the per-story directory into chapter.content in
     * 256-character chunks. It returns 0 on success and also when either argument is null. It
     * returns -1 when the file is missing and -2 on another read error; in both error cases
     * content is left unchanged.
     */
    public static int readFromSDCard(Chapter chapter, Story story)
    {
    	if ( chapter == null || story == null )
    		return 0;
    	
    	String extstorage = Environment.getExternalStorageDirectory().getAbsolutePath();
    	final File root = new File( extstorage  + "/FanfictionReader/stories/" + story.summary.id + "/" );
    	
    	String content = "";
    	File file = new File(root, "" + chapter.number);
    	
    	// FileReader decodes with the platform default charset, the same one String.getBytes()
    	// uses when saveToSDCard writes the file.
    	try ( FileReader reader = new FileReader(file) )
    	{
			char[] buffer = new char[256];
			
			int read;
			
			read = reader.read(buffer, 0, 256);
			
			while ( read != -1  )
			{
				String text = new String(buffer, 0, read);				
				content += text;
				read = reader.read(buffer, 0, 256);
			}
			
			chapter.content = content;
		}
    	catch (FileNotFoundException e)
    	{
			e.printStackTrace();
			return -1;
		}
    	catch (IOException e)
    	{
    		return -2;
		}
    	
    	return 0;
    }

	public void saveToSDCard()
    {
    	StoryCache.getInstance();
    	Story story = StoryCache.getCurrentStory();
    	
    	if ( story == null )
		{
			showToast("No Story Selected", Toast.LENGTH_LONG);
			return;
		}
		
		// Chapter content is loaded on the calling thread, with the true flag, before the progress
		// dialog appears.
		HelperUtil.loadContent(_db, story, true);

    	_progressDialog = new ProgressDialog(Library.this);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDialog.setMessage("Saving to SD Card...");
		_progressDialog.setCancelable(false);
		int size = 1;
		
		try
		{
			// The bar's maximum is the parsed chapter count. If the count is not a number, the
			// summary's chapter count is rewritten to "1".
			size = Integer.parseInt(story.summary.chapters);
		}
		catch( NumberFormatException e )
		{
			story.summary.chapters = "" + 1;
		}
		
		_progressDialog.setMax(size);
		_progressDialog.show();
    	
    	Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				StoryCache.getInstance();
				Story story = StoryCache.getCurrentStory();        		

				String extstorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        		final File root = new File(  extstorage  + "/FanfictionReader/stories/" + story.summary.id + "/" );
        		// The per-story directory is created if it is missing.
        		root.mkdirs();
        		
    			for ( int i = 0; i < story.chapters.size(); ++i )
    			{
    				final Chapter orig = story.chapters.elementAt(i);
    				
    				// A chapter still marked NEW is first refreshed from its database row; if it
    				// has no row, it is skipped.
    				if ( orig._state == DBObject.NEW )
    				{
    					Chapter chapter = _db.getChapter(orig.number, story.summary.id);
    					if ( chapter == null )
    						continue;
    					
    					orig.copy(chapter);
    				}

    				// Don't overwrite if chapter already saved to SD card.
    				if ( orig.path == null || orig.path.length() <= 0 )
    				{
    					File file = new File(root, "" + orig.number);
           					
	       				// The file is opened in overwrite mode rather than append mode.
	       				try ( FileOutputStream fileOutputStream = new FileOutputStream(file, false) )
	    				{
	       					fileOutputStream.write(orig.content.getBytes());
	       					
	       					// Keep only the path; the text now lives on the SD card
	       					orig.content = "";
	    					orig.path = file.getAbsolutePath();
						} 
        	    		catch (FileNotFoundException e)
	    				{
	    					// On a write failure the worker stops before _db.updateStory. Paths
	    					// set earlier in this run exist only in memory.
	    					showToast("Exception in saving file", Toast.LENGTH_LONG);
	    					e.printStackTrace();
	    					_progressDialog.dismiss();
	    					enableOrientationChange();
	    					return;
						}
	        	    	catch (IOException e)
						{
	    					showToast("Exception in saving file", Toast.LENGTH_LONG);
	    					e.printStackTrace();
	    					_progressDialog.dismiss();
	    					enableOrientationChange();
	    					return;
						}
	       				
 	    				// The bar advances only for chapters written in this run, to the chapter's
 	    				// position plus one.
 	    				_progressDialog.setProgress(i+1);
    				}
    			}

    			// Persisting the story stores the new paths, which launchEmailIntent later checks
    			// before it attaches files.
    			_db.updateStory(story);
    			
    			_progressDialog.dismiss();
    			enableOrientationChange();
			}
    	};
    	disableOrientationChange();
		new Thread(task).start();
    }

	/**
	 * Shows the toast from the UI thread, so the save worker can report its errors too.
	 */
	private void showToast(final String string, final int length)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(Library.this, string, length).show();
			}
		});
	}
    
    /**
     * Saves the requested orientation, then pins the current one so the screen does not rotate
     * while a worker runs. If the current orientation is neither landscape nor portrait, the
     * sensor is switched off instead.
     */
    private void disableOrientationChange()
	{
		_prevOrientation = getRequestedOrientation();
		
    	if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
    	{
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    	else if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
    	{
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
    }
    
    private void enableOrientationChange()
	{
		// Restores the orientation request saved by the most recent disableOrientationChange call.
		setRequestedOrientation(_prevOrientation);
    }
    
}
