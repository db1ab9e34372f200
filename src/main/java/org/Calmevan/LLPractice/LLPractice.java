/*
 * Builds the main screen and keeps the state that its helpers reach through static fields.
 * onCreate publishes the activity in me and in the helpers' context fields, and reads the page
 * size and mobile-data choice from preferences. It then wires the grid, menu, category dialog and
 * account buttons, and starts initAsync. initAsync loads the categories and asks for page 1 of the
 * current one through GetLivelist. refreshUI, run by LLPHandler for ACT_REFRESH_UI, copies
 * rtnliveinfo into the grid adapter. The login state is read from preferences through LoginInfo
 * each time it is checked, so it lasts across restarts.
 */
package org.Calmevan.LLPractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: the grid of lives of the current category, the page buttons, the menu and the
 * account buttons.
 */
public class LLPractice extends Activity {
	/**
	 * Set first in onCreate; LoginInfo and the async tasks reach the activity through getMe, so
	 * they need onCreate to have run.
	 */
	private static LLPractice me;
	/**
	 * Holds no data itself: each getter reads the logininfo preferences through getMe, so it works
	 * only once me is set.
	 */
	static LoginInfo logininfo = new LoginInfo();
	/**
	 * Lives per page. onCreate replaces it with the stored Count_In_Single_Page, or 8 when none is
	 * stored.
	 */
	static int SongCount_in_single_page = 8;
	static boolean EnableMobile = false;
	/**
	 * The private files directory with a trailing separator, so a file name can be appended
	 * directly.
	 */
	static String mFileDirectory;
	/**
	 * True while a live's detail is being fetched.
	 */
	static boolean Retrivingliveinfo = false;
	public static boolean gameisrunning = false;

	/**
	 * Set by initAsync.onPostExecute, and pages is sized to match it.
	 */
	catagory[] catagories;
	/**
	 * The page shown in each category, from 1.
	 */
	int[] pages;
	/**
	 * An index into catagories, not the category number that is sent to the service.
	 */
	int currentcatagory = 0;
	int Total_Songnum_current = 0;
	/**
	 * The lives of the page being shown; refreshUI hands this list to the adapter.
	 */
	ArrayList<liveinfo> rtnliveinfo = new ArrayList<liveinfo>();
	LLPHandler llphandler;
	MyAdapter songs;

	public static LLPractice getMe() {
		return me;
	}

	static void SendEventAnalytics(String category, String action, String label, long value) {
		AnalyticsTracker.sendEvent(category, action, label, value);
	}

	/**
	 * Created on the main thread in onCreate, so its messages run there and refreshUI may touch
	 * the grid.
	 */
	class LLPHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Flags_CALLBACK.ACT_REFRESH_UI)
				refreshUI();
		}

		/**
		 * notifyDataSetChanged makes the grid ask the adapter for its tiles again after the list
		 * changes.
		 */
		void refreshUI() {
			songs.setData(rtnliveinfo);
			songs.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads libcocos2dcpp, which holds native methods such as nativehelper.SetPath; calling
		// them before this load fails with UnsatisfiedLinkError.
		System.loadLibrary("cocos2dcpp");
		// Published before anything reads the session, since LoginInfo reaches the preferences
		// through getMe.
		me = this;
		Helpers.mContext = this;
		ShowSongInfoDialog.mContext = this;
		UpdateHandler.context = this;
		SharedPreferences sp = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
		SongCount_in_single_page = sp.getInt("Count_In_Single_Page", 8);
		EnableMobile = sp.getBoolean("EnableMobile", false);
		mFileDirectory = getFilesDir().getPath() + File.separator;
		llphandler = new LLPHandler();
		setContentView(R.layout.activity_llpractice);

		GridView grid = (GridView) findViewById(R.id.SongGrid);
		songs = new MyAdapter(this);
		grid.setAdapter(songs);
		grid.setOnItemClickListener(songs);

		ArrayList<HashMap<String, String>> menus = new ArrayList<HashMap<String, String>>();
		for (String entry : getResources().getStringArray(R.array.MenuEntries)) {
			HashMap<String, String> menu = new HashMap<String, String>();
			menu.put("Menu", entry);
			menus.add(menu);
		}
		ListView nav = (ListView) findViewById(R.id.Nav_Container);
		NavigationAdapter navigation = new NavigationAdapter(this, R.layout.download_interface, menus);
		nav.setAdapter(navigation);
		nav.setOnItemClickListener(navigation);

		findViewById(R.id.Catagory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// catagories is null until initAsync finishes, so a tap before then shows an empty
				// dialog.
				String[] names = new String[catagories == null ? 0 : catagories.length];
				for (int i = 0; i < names.length; i++)
					names[i] = catagories[i].name;
				Dialog d = new Dialog(LLPractice.this);
				ListView lv = new ListView(LLPractice.this);
				CatagoryArrayAdapter adapter = new CatagoryArrayAdapter(LLPractice.this, R.layout.download_interface, names, d);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(adapter);
				d.setTitle(R.string.title_catagory);
				d.setContentView(lv);
				d.show();
			}
		});
		findViewById(R.id.VideoBG).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CatagoryArrayAdapter.setNavigation(false);
				GetLivelist(CatagoryArrayAdapter.GET_LOCAL_VIDEOBG, 1);
			}
		});
		CatagoryArrayAdapter.setNavigation(true);

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When logged in, the button logs out and resets the labels through showLoggedOut;
				// otherwise it opens the login form.
				if (logininfo.getislogin()) {
					LoginUtils.Logout();
					showLoggedOut();
					return;
				}
				// Inflated with a null parent because the AlertDialog supplies the container.
				final View form = LayoutInflater.from(LLPractice.this).inflate(R.layout.login_dialog, null);
				new AlertDialog.Builder(LLPractice.this).setTitle(R.string.login).setView(form)
						.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The typed e-mail and password go to LoginUtils.Login unchanged;
								// this listener doesn't change the labels itself.
								LoginUtils.Login(((EditText) form.findViewById(R.id.Email)).getText().toString(),
										((EditText) form.findViewById(R.id.Password)).getText().toString());
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});
		findViewById(R.id.infocenter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while logged out, in addition to showLoggedOut making the button
				// unclickable.
				if (logininfo.getislogin())
					new MsgCenter(LLPractice.this).show();
			}
		});
		findViewById(R.id.myname).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (logininfo.getislogin())
					new AuthorInfoDialog(LLPractice.this, logininfo.getuid()).show();
			}
		});
		// A session stored by an earlier run restores the logged-in labels; the count shows 0
		// until getUnreadcountAsyncTask replaces it.
		if (logininfo.getislogin()) {
			((Button) findViewById(R.id.login)).setText(R.string.logout);
			((Button) findViewById(R.id.infocenter)).setText(getString(R.string.messages) + "(0)");
			((TextView) findViewById(R.id.myname)).setText(logininfo.getusername());
			new getUnreadcountAsyncTask().execute("");
		} else
			showLoggedOut();
		// Started last, after the grid adapter exists, since its result leads to a page load that
		// fills that adapter.
		new initAsync().execute();
	}

	/**
	 * Resets the account labels to the no-session state and makes the messages button unclickable.
	 */
	void showLoggedOut() {
		((Button) findViewById(R.id.login)).setText(R.string.login);
		Button infocenter = (Button) findViewById(R.id.infocenter);
		infocenter.setText(R.string.messages_notlogin);
		infocenter.setClickable(false);
		((TextView) findViewById(R.id.myname)).setText("");
	}

	/**
	 * Loads one page of a category; GET_LOCAL_VIDEOBG and FETCH_REMOTE_VIDEOBG page through the
	 * lives with a video background instead, the latter scanning the service again.
	 */
	void GetLivelist(int catagory, int page) {
		// The offset counts lives, not pages: page 3 with 8 per page gives offset 16 and limit 8,
		// and page 1 gives offset 0.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("offset", "" + (page - 1) * SongCount_in_single_page);
		params.put("limit", "" + SongCount_in_single_page);
		// Video background lists use category -2 with videoBG set; only FETCH_REMOTE_VIDEOBG adds
		// RefreshVideoBG.
		if (catagory == CatagoryArrayAdapter.GET_LOCAL_VIDEOBG || catagory == CatagoryArrayAdapter.FETCH_REMOTE_VIDEOBG) {
			params.put("catagory", "-2");
			params.put("videoBG", "true");
			if (catagory == CatagoryArrayAdapter.FETCH_REMOTE_VIDEOBG)
				params.put("RefreshVideoBG", "true");
		} else
			params.put("catagory", "" + catagory);
		// A LinkedHashMap keeps the parameters in the order they were put.
		new GetLivelistAsyncTask().execute(params);
	}

	/**
	 * Before the first layout the content view's height is 0, so the display height is used until
	 * then.
	 */
	int getAvailbleScreenHeight() {
		int height = findViewById(android.R.id.content).getHeight();
		return height > 0 ? height : getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Loads the categories from the service, or from localcat.json when it can't be reached, then
	 * the first page of the current one.
	 */
	class initAsync extends AsyncTask<Void, Void, catagory[]> {
		@Override
		protected catagory[] doInBackground(Void... params) {
			catagory[] result = null;
			try {
				// The categories come from the service's content array; any failure in the request
				// or in parsing falls through to the local copy.
				JSONArray ja = new JSONObject(Helpers.NetHelper.Perform_Read_plain_text(Helpers.NetHelper.Perform_Request(
						new LinkedHashMap<String, String>(), Helpers.LinkHelper.API_getcatagory, "GET")))
						.getJSONArray("content");
				result = Helpers.InfoHelper.getcatagories(ja);
				// Only a parsed result is stored, so a bad answer doesn't overwrite the last good
				// local copy.
				if (result != null)
					Helpers.StorageHelper.local_storecatagory(ja);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result != null ? result : Helpers.StorageHelper.local_readcatagory();
		}

		@Override
		protected void onPostExecute(catagory[] result) {
			// Null means neither source gave categories: catagories stays null and no page is
			// loaded.
			if (result == null) {
				Toast.makeText(LLPractice.this, R.string.err_catagory_fail, Toast.LENGTH_SHORT).show();
				return;
			}
			catagories = result;
			pages = new int[result.length];
			// Every category starts on page 1.
			Arrays.fill(pages, 1);
			// currentcatagory is 0 at start, so page 1 of the first category loads; the service
			// gets the category's number, not the index.
			GetLivelist(catagories[currentcatagory].number, 1);
		}
	}
}
