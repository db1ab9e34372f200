/*
 * Drives a navigation menu: the adapter binds each menu map's "Menu" string to a row, and as its
 * own item-click listener maps the tapped position to search, favorites, downloads, settings, a
 * web page, a message form, the FAQ or exit. Most branches build a Dialog on mActivity. Network
 * branches run AsyncTasks whose doInBackground keeps the response body in a field and returns the
 * HTTP status, or -1 on any exception, and whose onPostExecute checks that code before parsing
 * JSON on the UI thread. The favorites and downloads grids start getliveAsyncTask on item click,
 * and onClickswitch links a long press to the click that follows it. Settings edits stay buffered
 * in SharedPreferences editors until OK commits them.
 */
package org.Calmevan.LLPractice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemClickListener itself, so one instance can serve as both the list's adapter and
 * its click listener; click positions follow the order of the menus list.
 */
@SuppressLint("InflateParams") public class NavigationAdapter  extends SimpleAdapter implements AdapterView.OnItemClickListener {
	
	
	/**
	 * The same list object that is handed to SimpleAdapter as its data.
	 */
	List<HashMap<String, String>> elements;
	private LLPractice mActivity;
	

	  public NavigationAdapter(
			Context context, int resource,
			ArrayList<HashMap<String, String>> menus) {
		// Binds each map's "Menu" value to the MenuText view of the download_interface row layout.
		super(context, menus, R.layout.download_interface, new String[]{"Menu"}, new int[]{R.id.MenuText});
			// Casts the given Context, so construction throws ClassCastException unless the
			// context is an LLPractice.
			mActivity=(LLPractice)context;
			elements=menus;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 0 to 7 each open one feature; any other position matches no case and does
		// nothing.
		switch(position){
		case 0:
			final Dialog d=new Dialog(mActivity);
			// Not cancelable, so the dialog closes only through its Begin, Cancel or keyword
			// buttons.
			d.setCancelable(false);
			d.setTitle(res.getString(R.string.title_search));
			View v=LayoutInflater.from(mActivity).inflate(R.layout.dialog_search, null);
			final EditText ed=(EditText)v.findViewById(R.id.SearchContent);
			v.findViewById(R.id.BeginSearch).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					String KeyWord=ed.getText().toString();
					// The keyword is URL-encoded before SearchAsyncTask receives it, then the
					// dialog closes while the task runs.
					new SearchAsyncTask().execute(URLEncoder.encode(KeyWord));
					d.dismiss();
					
					
				}
			});
			v.findViewById(R.id.CancelSearch).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					d.dismiss();
					
					
				}
			});
			// Keyword button: lists every line of the LLlist.txt asset in a second dialog; picking
			// a line runs the same search as typing it.
			v.findViewById(R.id.LLKeys).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AssetManager am=LLPractice.getMe().getAssets();
					try {
						BufferedReader bf=new BufferedReader(new InputStreamReader(am.open("LLlist.txt")));
						String line;
						ArrayList<String> lives=new ArrayList<String>();
						line=bf.readLine();
						while (line!=null)
						{
							lives.add(line);
							line=bf.readLine();
						}
						bf.close();
						ArrayAdapter<String> adapter=new ArrayAdapter<String>(LLPractice.getMe(), android.R.layout.simple_list_item_1, lives);
						
						final Dialog dl=new Dialog(LLPractice.getMe());
						ListView lv=new ListView(LLPractice.getMe());
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Rows of simple_list_item_1 are TextViews, so the tapped row's
								// text is the asset line itself.
								TextView tv=(TextView) view;
								String key=tv.getText().toString();
								new SearchAsyncTask().execute(URLEncoder.encode(key));
								dl.dismiss();
								
							}
						});
						dl.setContentView(lv);
						dl.setTitle("Keywords to search");
						dl.show();
					} catch (Exception e) {
						e.printStackTrace();
						
					}
					
					d.dismiss();
				}
			});
			d.setContentView(v);
			d.setCancelable(false);
			d.show();
			
			break;
		case 1:
			// Favorites need a login; without one only a toast is shown.
			if (!LLPractice.logininfo.getislogin())
			{
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.err_notlogin), Toast.LENGTH_SHORT).show();
				break;
			}
			// Asks for up to 100 favorites from offset 0 for the logged-in uid; LinkedHashMap
			// keeps the parameters in insertion order.
			LinkedHashMap<String, String> params=new LinkedHashMap<String, String>();
			params.put("type", "favorite");
			params.put("offset", "0");
			params.put("limit","100");
			params.put("uid", String.valueOf(LLPractice.logininfo.getuid()));
			params.put("category","1");
			new AsyncTask<LinkedHashMap<String, String>, Object, Integer>(){
				HttpRequest r;
				String s;
				@Override
				protected Integer doInBackground(LinkedHashMap<String, String>... params) 
				{
					int ret;
					r=Helpers.NetHelper.Perform_Request(params[0], Helpers.LinkHelper.API_getFavorites, "GET");
					try {
						// The status code is read before the body; any exception from the request
						// or the read becomes -1, which onPostExecute treats like an HTTP error.
						ret=r.code();
						s=Helpers.NetHelper.Perform_Read_plain_text(r);
						return ret;
					} catch (Exception e) {
						 return -1;
					}
					
				}
				@Override
				protected void onPostExecute(Integer integer)
				{
					super.onPostExecute(integer);
					// For example -1 or 404 shows "error -1" or "error 404"; 200 goes on to JSON
					// parsing.
					if (integer<0||integer>=400)
					{
						Toast.makeText(mActivity, "error "+integer, Toast.LENGTH_SHORT).show();
						return;
					}
					else
					{
						String err_Fav=res.getString(R.string.err_favorate_exists);
						try{
							JSONObject jo=new JSONObject(s);
							// A false "succeed" shows err_favorate_exists; a missing key or
							// malformed body lands in the catch below, whose toast carries the
							// exception message.
							if (jo.getBoolean("succeed"))
							{
								final Dialog d=new Dialog(mActivity);
								d.setTitle(res.getString(R.string.title_favorates));
								// Stretches the dialog to the activity's available screen height
								// before the content is attached.
								WindowManager.LayoutParams params = d.getWindow().getAttributes();  
						        params.height = LLPractice.getMe().getAvailbleScreenHeight();  
						        d.getWindow().setAttributes(params);
								View v=LayoutInflater.from(mActivity).inflate(R.layout.dialog_searchresult, null);
								GridView gv=(GridView)v.findViewById(R.id.SearchResults);
								jo=jo.getJSONObject("content");
								// This list backs the grid adapter and is indexed by grid position
								// in both listeners, so all three must see the same entries.
								final ArrayList<liveinfo> liveinfos=Helpers.InfoHelper.Readliveinfos(jo.getJSONArray("items"));
								// drop the first entry named "test"
								for (liveinfo i:liveinfos)
									if (i.live_name.equals("test"))
									{
										// Break follows the removal at once, so the for-each
										// iterator is never advanced over the changed list.
										liveinfos.remove(i);
										liveinfos.trimToSize();
										break;
									}
								// The adapter receives this same list, so later removals through
								// liveinfos show up after notifyDataSetChanged.
								final MyAdapter_Favorites m=new MyAdapter_Favorites(mActivity);
								m.setData(liveinfos);
								gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
								{
									@Override
									public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
										// A long press sets onClickswitch and returns false, so
										// the click that follows it is swallowed here once and the
										// flag reset; clicks are also ignored while
										// LLPractice.Retrivingliveinfo is set.
										if (onClickswitch){onClickswitch=false;return;}
										if (LLPractice.Retrivingliveinfo) return;
										d.dismiss();
										new getliveAsyncTask().execute(liveinfos.get(position).live_id);
											
									}
								
								});
								gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
								{
									@Override
									public boolean onItemLongClick(
											AdapterView<?> parent, View view,
											final int position, long id) {
										onClickswitch=true;
										AlertDialog d=new AlertDialog.Builder(mActivity).create();
										d.setMessage(res.getString(R.string.confirm_delete));
										d.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.confirm), new DialogInterface.OnClickListener(){

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The entry is captured at confirm time, and removal
												// later goes by object rather than by the position.
												final liveinfo info=liveinfos.get(position);
												LinkedHashMap<String, String> params=new LinkedHashMap<String, String>();
												params.put("live_id",info.live_id);
												new AsyncTask<LinkedHashMap<String, String>, Object, Integer>(){
													HttpRequest r;
													String s;
													@Override
													protected Integer doInBackground(LinkedHashMap<String, String>... params) 
													{
														try {
															// Sends both requests with the same live_id; only
															// the delete response's code and body decide the
															// result, while the second call's code() is read
															// just to run it.
															r=Helpers.NetHelper.Perform_Request(params[0],Helpers.LinkHelper.API_delFavorite, "GET");
															Helpers.NetHelper.Perform_Request(params[0], Helpers.LinkHelper.API_likeLive, "GET").code();
															int ret=r.code();
															s=Helpers.NetHelper.Perform_Read_plain_text(r);
															return ret;
														} catch (Exception e) {
															 return -1;
														}
														
													}
													@Override
													protected void onPostExecute(Integer integer)
													{
														super.onPostExecute(integer);
														if (integer<0||integer>=400)
														{
															Toast.makeText(mActivity, "error "+integer, Toast.LENGTH_SHORT).show();
															return;
														}
														else
														{
															String Fav_del_success=res.getString(R.string.del_favorate);
															String err_Fav=res.getString(R.string.err_favorate_exists);
															try{
																JSONObject jo=new JSONObject(s);
																if (jo.getBoolean("succeed"))
																{
																	Toast.makeText(mActivity, Fav_del_success, Toast.LENGTH_SHORT).show();
																	// Drops the entry from the shared list and refreshes
																	// the grid without refetching.
																	liveinfos.remove(info);
																	liveinfos.trimToSize();
																	m.notifyDataSetChanged();
																}
																else
																	Toast.makeText(mActivity, err_Fav, Toast.LENGTH_SHORT).show();
															} catch(JSONException e)
															{
																e.printStackTrace();
															}
														}
													}
												}.execute(params);
											}
											
										});
										d.setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.cancel), new DialogInterface.OnClickListener(){

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
											
										});
										d.show();
										return false;
									}
									
								});
								gv.setAdapter(m);
								d.setContentView(v);
								d.show();
								return;
								
							}
							else
							Toast.makeText(mActivity, err_Fav, Toast.LENGTH_SHORT).show();
						}catch(Exception e)
						{
							Toast.makeText(mActivity, "error "+integer+" Message = "+e.getMessage(), Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
						
				}
			}.execute(params);
			break;
		case 2:
			// Reads the download list from local storage under the Downloads name; no network
			// call, and the grid has no long-press delete.
			final ArrayList<liveinfo> liveinfos=Helpers.StorageHelper.local_readliveinfo(Downloads);
			final Dialog d2=new Dialog(mActivity);
			d2.setTitle(res.getString(R.string.title_download_list));
			LayoutInflater lf=LayoutInflater.from(mActivity);
			View v2=lf.inflate(R.layout.dialog_searchresult, null);
			GridView gv=(GridView)v2.findViewById(R.id.SearchResults);
			final MyAdapter_Favorites m=new MyAdapter_Favorites(mActivity);
			m.setData(liveinfos);
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) 
				{
					if (onClickswitch){onClickswitch=false;return;}
					if (LLPractice.Retrivingliveinfo) return;
					d2.dismiss();
					new getliveAsyncTask().execute(liveinfos.get(position).live_id);
				}
			
			});
			gv.setAdapter(m);
			d2.setContentView(v2);
			d2.show();
			break;
		case 3:
			//setting
			final Dialog d3=new Dialog(mActivity);
			d3.setTitle(res.getString(R.string.title_settings));
			// The dialog is shown first; its content view is attached only after all listeners are
			// wired.
			d3.setCancelable(false);
			d3.show();
			LayoutInflater l=LayoutInflater.from(mActivity);
			View v3=l.inflate(R.layout.layout_settings, null);
			TextView TimingIndicator=(TextView)v3.findViewById(R.id.Timingadapter);
			final SeekBar sb_Timing=(SeekBar)v3.findViewById(R.id.Timingadapterbar);
			// Both handles open the same Cocos2dxPrefsFile, so the "Timing" key and the other
			// setting keys share one file, written through two editors.
			SharedPreferences spcocos=mActivity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences spshell=mActivity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
			// A stored timing of 16 ms sets progress 50 + 16 * 0.625 = 60.
			int timing=spcocos.getInt("Timing",0);
			TimingIndicator.setText(res.getString(R.string.calibrate)+timing+"ms");
			// progress 0..100 maps to a timing offset of -80..80 ms
			sb_Timing.setProgress((int)(50+timing*0.625));
			final SharedPreferences.Editor edcocos=spcocos.edit();
			final SharedPreferences.Editor edshell=spshell.edit();
			sb_Timing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				int timing;
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) 
				{
					// Inverse mapping, truncated toward zero: progress 60 gives (60 - 50) / 0.625
					// = 16 ms, progress 51 gives 1.6, stored as 1.
					timing=(int)((progress-50)/0.625);
					TimingIndicator.setText(res.getString(R.string.calibrate)+timing+"ms");
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
					// The value goes into the editor only when the thumb is released, and reaches
					// the file only when OK commits.
					edcocos.putInt("Timing",timing);
					
				}
				
			}
			);
			
			TextView songcount=(TextView)v3.findViewById(R.id.countinsinglepagectr);
			final SeekBar sb_count_singlepage=(SeekBar)v3.findViewById(R.id.Countinsinglepage);
			int count=spshell.getInt("Count_In_Single_Page", 8);
			songcount.setText(res.getString(R.string.max_display)+count);
			// A count of 12 sets progress 12 / 24 * 100 = 50; the bar's full range spans counts 0
			// to 24.
			sb_count_singlepage.setProgress((int)((count/24.0f)*100));
			sb_count_singlepage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				int count;
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) 
				{
					// Progress 50 gives 50 * 24 / 100.0 = 12; fractions are truncated.
					count=(int)((progress)*24/100.0f);
					songcount.setText(res.getString(R.string.max_display)+count);
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
					// Buffered like the timing value: written only when OK commits edshell.
					edshell.putInt("Count_In_Single_Page", count);
					
				}
				
			}
			);
			CheckBox cb=(CheckBox)v3.findViewById(R.id.EnableMobileNetwork);
		    // Starts from the in-memory LLPractice.EnableMobile flag rather than from the stored
		    // preference.
		    cb.setChecked(LLPractice.EnableMobile);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) { 
					edshell.putBoolean("EnableMobile", isChecked);
				}
				
			}
			);
			// Cancel dismisses without committing, so edits buffered in either editor are never
			// written.
			v3.findViewById(R.id.CancelSetting).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					d3.dismiss();
				}
				
			}
			);
			
			final Button LoadPortrait=(Button)v3.findViewById(R.id.LoadProtrait);
			final Button MakePortrait=(Button)v3.findViewById(R.id.make);
			CheckBox cbEnableCustomPortrait=(CheckBox)v3.findViewById(R.id.customportrait);
			boolean CustomPortraitEnable=spshell.getBoolean("CustomPortrait", false);
			cbEnableCustomPortrait.setChecked(CustomPortraitEnable);
			// Toggling enables or disables both portrait buttons at once, while the stored flag
			// itself waits for OK.
			cbEnableCustomPortrait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					edshell.putBoolean("CustomPortrait", isChecked);
					if (!isChecked)
					{
						MakePortrait.setClickable(false);
						LoadPortrait.setClickable(false);
					}
					else 
					{
						MakePortrait.setClickable(true);
						LoadPortrait.setClickable(true);
					}
					
				}
				
			});
			LoadPortrait.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						try {
							// Failures arrive as PortraitException, whose message becomes the
							// toast.
							CustomPortrait.processcustom(mActivity, "Cards.zip");
							Toast.makeText(mActivity, res.getString(R.string.unzip_success), Toast.LENGTH_SHORT).show();
						} catch (PortraitException e) {
							e.printStackTrace();
							Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
					
				}
				);
			MakePortrait.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					try {
						CustomPortrait.makeportraitpack(mActivity);
						Toast.makeText(mActivity, "successfully archivcd to /sdcard/Portraits/Cards.zip", Toast.LENGTH_SHORT).show();
					} catch (PortraitException e) {
						e.printStackTrace();
						Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					
				}
				
			}
			);
			// The buttons' initial clickability follows the stored CustomPortrait flag.
			MakePortrait.setClickable(CustomPortraitEnable);
			LoadPortrait.setClickable(CustomPortraitEnable);
			// Help button: a cancelable dialog showing the portrait_ins text.
			v3.findViewById(R.id.Doc_portraits).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Dialog d=new Dialog(mActivity);
					d.setCancelable(true);
					d.setCanceledOnTouchOutside(true);
					TextView tv=new TextView(mActivity);
					String Resume=res.getString(R.string.portrait_ins);
					tv.setText(Resume);
					d.setContentView(tv);
					d.show();
				}
				
			}
			);
			
			v3.findViewById(R.id.OKSetting).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					d3.dismiss();
					// Commits both editors, then reads the values back from spshell into the
					// LLPractice statics.
					edshell.commit();
					edcocos.commit();
					LLPractice.SongCount_in_single_page=spshell.getInt("Count_In_Single_Page", 8);
					LLPractice.EnableMobile=spshell.getBoolean("EnableMobile", false);
					if (!spshell.getBoolean("CustomPortrait", false))
					{
						// With custom portraits off, files directly inside the cache Portraits
						// folder are deleted; listFiles returns null when the folder is absent,
						// hence the check.
						String Path=mActivity.getCacheDir().getPath()+File.separator+"Portraits";
						File f=new File(Path);
						File[] list=f.listFiles();
						if (list!=null)
						for (File x:list)
							x.delete();
						
					}
					// The refresh is sent only after the settings above are committed and applied.
					mActivity.llphandler.obtainMessage(Flags_CALLBACK.ACT_REFRESH_UI).sendToTarget();
					
				}
				
			}
			);
			

			
			
			d3.setContentView(v3);
			break;
		case 4:
			// Opens the page in whichever app handles ACTION_VIEW for the URI.
			Uri uri = Uri.parse("https://m.portal.example");  
			Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
			mActivity.startActivity(intent);
			break;
		case 5:
			final Dialog d5=new Dialog(mActivity);
			d5.setCancelable(false);
			LayoutInflater lf5=LayoutInflater.from(mActivity);
			View v5=lf5.inflate(R.layout.dialog_sendmsgtome, null);
			final EditText ed5=(EditText)v5.findViewById(R.id.messagetome_body);
			Button b_Send=(Button)v5.findViewById(R.id.SendMessage);
			Button b_Cancel=(Button)v5.findViewById(R.id.CancelSendMessage);
			b_Cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					d5.dismiss();
				}
				
			}
			);
			b_Send.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					String msg=ed5.getText().toString();
					// An empty message shows the title_contact_dev toast; messages over 200
					// characters are rejected.
					if (msg.equals(""))
					{
						Toast.makeText(mActivity, res.getString(R.string.title_contact_dev), Toast.LENGTH_SHORT).show();
						return;
					}
					if (msg.length()>200)
					{
						Toast.makeText(mActivity, res.getString(R.string.err_msg_too_long), Toast.LENGTH_SHORT).show();
						return;
					}
					Date date=new Date();
					// The message goes out through SendEventAnalytics, with the GMT date in the
					// second argument and the text as the third; "Sent" is shown without waiting
					// for a result.
					SimpleDateFormat f=new SimpleDateFormat("EEE, dd MMM yyyy");
					f.setTimeZone(TimeZone.getTimeZone("GMT"));
					String s=f.format(date);
					LLPractice.SendEventAnalytics("MessagetoDev", "Question "+s, msg, 0L);
					Toast.makeText(mActivity, "Sent", Toast.LENGTH_SHORT).show();
					d5.dismiss();
					return;
					
				}
				
			}
			);
			d5.setContentView(v5);
			d5.show();
			break;
		case 6:
			
			// Fetches the FAQ body from a fixed URL in the background; see getFAQAsyncTask.
			new getFAQAsyncTask().execute("http://pages.example/LLPractice_Publish/android/FAQ.txt");
			break;
		case 7:	
			// Finishes the activity and then ends the whole process with System.exit(0).
			mActivity.finish();
			System.exit(0);
			break;
		
		}
		
	}
	
	/**
	 * Downloads a plain-text body in the background and shows its "FAQ" field in a scrollable
	 * dialog; text is set in doInBackground and read in onPostExecute.
	 */
	class getFAQAsyncTask extends AsyncTask<String, Long, Boolean>{
		String text;

		@Override
		protected Boolean doInBackground(String... params) 
		{
			try {
				String content=Helpers.NetHelper.Perform_Read_plain_text(HttpRequest.get(params[0]));
				// A null body returns false, which leads to the generic failure toast.
				if (content==null) return false;
				text=content;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) 
		{
			if (result){
				Dialog d=new Dialog(mActivity);
				ScrollView sv=new ScrollView(mActivity);
				TextView tv=new TextView(mActivity);
				sv.addView(tv);
				
				try{
					// The body must be a JSON object with a string "FAQ". If parsing fails,
					// the failure toast is shown instead.
					JSONObject jo=new JSONObject(text);
					tv.setText(jo.getString("FAQ"));
					// 14 dp converted to pixels, hence the COMPLEX_UNIT_PX unit.
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Helpers.ScreenSizeHelper.dip2px(mActivity, 14));
					d.setContentView(sv);
					d.setTitle("FAQ");
					d.show();
				} catch(JSONException e)
				{
					e.printStackTrace();
					Toast.makeText(mActivity, res.getString(R.string.err_generic_fail), Toast.LENGTH_SHORT).show();
				}
				
			}
			else
			Toast.makeText(mActivity, res.getString(R.string.err_generic_fail), Toast.LENGTH_SHORT).show();
			}
		
	}
	
	/**
	 * Field initializers run before the constructor body, so LLPractice.getMe() must already
	 * return the activity when this adapter is created; all dialogs read strings through res.
	 */
	Resources res=LLPractice.getMe().getResources();
	static final String Favorite="Favorite.json";
	static final String VideoBGs="VideoBGs.json";
	static final String Downloads="Downloads.json";
	/**
	 * Set by the favorites long-press listener and cleared by the next grid item click it
	 * suppresses.
	 */
	private boolean onClickswitch=false;


	
	
}
