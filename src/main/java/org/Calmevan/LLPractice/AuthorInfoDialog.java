/*
 * Shows a dialog with a user's public profile and a paged grid of that user's posts. onCreate
 * inflates the layout and starts GetAuthorInfoAsyncTask. In the background it fetches signed user
 * info and downloads the portrait into the app files directory. On the UI thread it fills the
 * labels, the portrait and a page spinner, then starts GetUserLivesAsync for the first nine posts.
 * Later spinner selections start new GetUserLivesAsync requests whose results replace the grid
 * adapter's data. Resources and the activity come from LLPractice.getMe() throughout.
 */
package org.Calmevan.LLPractice;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class AuthorInfoDialog extends Dialog {

    View mView;

    int uid;
    /**
     * Field initialisers run before the constructor body, so LLPractice.getMe() must already
     * return the activity when the dialog is constructed.
     */
    Resources res = LLPractice.getMe().getResources();

	public AuthorInfoDialog(Context context,int uid) {
        super(context);
        this.uid = uid;
    }
    @Override    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view must be set before the task starts, because onPostExecute looks up its child
        // views through findViewById.
        mView = LayoutInflater.from(getContext()).inflate(R.layout.userprofile, null);
        setContentView(mView);
        new GetAuthorInfoAsyncTask().execute(uid);
    }

    /**
     * Resolves a server-supplied file name under the app files directory and returns null when its
     * canonical path lies outside it. For example, "a.png" is accepted, while "." or "../x" is
     * rejected.
     */
    private static File portraitFile(String filename) {
        File base = LLPractice.getMe().getFilesDir();
        File f = new File(base.getPath() + File.separator + filename);
        try {
            String basePath = base.getCanonicalPath();
            // Adding the separator stops a sibling directory whose name merely starts with the
            // same text from passing the prefix test.
            if (!f.getCanonicalPath().startsWith(basePath + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return f;
    }


    /**
     * Runs one profile request for a uid. It keeps the progress dialog, grid, spinner and adapter
     * so that later page requests made by GetUserLivesAsync can update them.
     */
    class GetAuthorInfoAsyncTask extends AsyncTask<Integer,Long,userinfo>{
        ProgressDialog pd;
        GridView gv;
        Spinner page;
        userinfo usrinfo;
        MyAdapter adapter;
        boolean spinnerset = false;
        AuthorInfoDialog mDialog;
        @Override
        protected void onPostExecute(userinfo result) {
            // pd is always created in onPreExecute before this runs.
            pd.dismiss();
            String err_unable_authorinfo = res.getString(R.string.err_fail_author_info);
            if (result == null) {
                Toast.makeText(LLPractice.getMe(), err_unable_authorinfo, Toast.LENGTH_LONG).show();
            } else {
                String title_authorinfo = res.getString(R.string.title_author_info);
                String label_totalcomments = res.getString(R.string.author_total_comment);
                String label_totalplaycount = res.getString(R.string.author_playcount);
                String label_totalposts = res.getString(R.string.author_total_posts);
    			
				usrinfo = result;
    			// Stored so that GetUserLivesAsync can tell later whether the profile was shown.
    			mDialog = AuthorInfoDialog.this;
    			if (mDialog != null){
    		    	mDialog.setTitle(title_authorinfo);
    				TextView totalClickCount = (TextView)mDialog.findViewById(R.id.totalclick);  
    				TextView totalCommits = (TextView)mDialog.findViewById(R.id.totalcommits);  
    				TextView sumcommits = (TextView)mDialog.findViewById(R.id.sumcommits);    				
    				ImageView Portrait = (ImageView)mDialog.findViewById(R.id.userportrait);  
    				TextView Username = (TextView)mDialog.findViewById(R.id.username);
    				page=(Spinner)mView.findViewById(R.id.user_commit);
    				
    				// Nine posts make up a page. For example, 20 posts give 19/9+1 = 3 pages and 9
    				// posts give 1. 0 posts also give 1 page, because -1/9 truncates to 0.
    				int pages = (result.post_count - 1) / 9 + 1;
    				String [] strs = new String[pages];
    				for (int i = 0;i < pages; i++)
    				{
    					strs[i] =  "Page : " + (i+1);
    				}
    				// 数据适配器
    			    ArrayAdapter<String> pageadapter=new ArrayAdapter<>(LLPractice.getMe(), android.R.layout.simple_list_item_1, strs);
    			    page.setAdapter(pageadapter);
    			    // 添加事件监听
    				page.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            LinkedHashMap<String,String> params = new LinkedHashMap<>();
                            int UserUID = LLPractice.logininfo.getuid();
                            // Viewing your own profile requests type "user"; anyone else's
                            // requests "user_public".
                            if (UserUID == usrinfo.UID)
                                params.put("type", "user");
                            else
                                params.put("type", "user_public");
                            // Spinner position 2 asks for offset 18 and limit 9, which are posts
                            // 19 to 27.
                            params.put("offset", Integer.toString(9 * position));
                            params.put("limit", Integer.toString(9));
                            params.put("uid", Integer.toString(usrinfo.UID));
                            params.put("catagory", Integer.toString(1));//业余组
                            new GetUserLivesAsync().execute(params);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
    				gv=(GridView)mView.findViewById(R.id.user_commits);
    				// The adapter starts empty and is filled when a GetUserLivesAsync finishes. It
    				// also handles clicks on grid items.
    				adapter = new MyAdapter(LLPractice.getMe());
    				adapter.setData(new ArrayList<>());
    				gv.setAdapter(adapter);
    				gv.setOnItemClickListener(adapter);

    				Username.setText("ID : " + result.username);
    				totalClickCount.setText(label_totalplaycount+result.totalclicks);
    				totalCommits.setText(label_totalposts+result.post_count);
    				sumcommits.setText(label_totalcomments+result.total_comments);
    				
    		        File portrait = portraitFile(result.portrait_filename);
    		        // The portrait was written to this same path in doInBackground. A rejected
    		        // name or an undecodable file falls back to the default cover.
    		        Bitmap bm = portrait != null ? BitmapFactory.decodeFile(portrait.getPath(), null) : null;
    		    	int SizeHeight = LLPractice.getMe().getAvailbleScreenHeight();

    		        if (bm != null){
    		            // The portrait is a square one eighth of the screen height, for example
    		            // 200 by 200 pixels for a height of 1600, with grid spacing of 1600/60 =
    		            // 26 pixels.
    		            Bitmap bm1 = Bitmap.createScaledBitmap(bm, (SizeHeight/8), (SizeHeight/8), false);
    		            Portrait.setImageBitmap(bm1);
    		        }else{
    		            bm = BitmapFactory.decodeResource(LLPractice.getMe().getResources(),
    		                    R.drawable.defaultcover);
    		            Portrait.setImageBitmap(Bitmap.createScaledBitmap(bm, (SizeHeight/8),
                                    (SizeHeight/8), false));
    		        }	
    		    	gv.setHorizontalSpacing(SizeHeight/60);
    		    	gv.setVerticalSpacing(SizeHeight/60);

                    // Requests the first page directly, with offset 0, so the grid is filled as
                    // soon as the profile appears.
                    LinkedHashMap<String,String> params = new LinkedHashMap<>();
                    int UserUID = LLPractice.logininfo.getuid();
                    if (UserUID == usrinfo.UID)
                        params.put("type", "user");
                    else
                        params.put("type", "user_public");
                    params.put("offset", Integer.toString(0));
                    params.put("limit", Integer.toString(9));
                    params.put("uid", Integer.toString(usrinfo.UID));
                    params.put("catagory", Integer.toString(1));//业余组
                    new GetUserLivesAsync().execute(params);
    			}
    		}
        }

        @Override
        protected void onPreExecute() {
            String wait = res.getString(R.string.wait);
            String gettingauthorinfo = res.getString(R.string.getting_author);           
            pd = ProgressDialog.show(LLPractice.getMe(), wait,gettingauthorinfo);        

        }
		@Override
		protected userinfo doInBackground(Integer... params) {
			String API = Helpers.LinkHelper.API_getuserinfo;
			String logincookie = LLPractice.logininfo.getlogincookie();
			String token = LLPractice.logininfo.getToken();
			int uid = params[0];
			// The timestamp is in milliseconds.
			String query_str = "uid=" + uid + "&logincookie=" + logincookie + "&timestamp=" + new Date().getTime();
			// The X-sign header carries GenSHA256 of the query string with the login token
			// appended.
			String Xsign = LoginUtils.GenSHA256(query_str + token);
			HttpRequest r = HttpRequest.get(API + query_str);
			r.header("X-sign", Xsign);
			r.header("Accept-Encoding", "application/json");
			userinfo userinfo = null;
			try {
				// Status codes of 400 and above leave userinfo null, so onPostExecute shows the
				// failure toast.
				if (r.code() >= 400) {
					//无法连接到服务器
				} else {
					StringBuilder sb = new StringBuilder();
					r.receive(sb);
					String json = sb.toString();
					JSONObject json_reply = new JSONObject(json);
					userinfo = Helpers.InfoHelper.getDetailedUserInfo(json_reply);

					// The portrait is downloaded only when its name resolves inside the files
					// directory. receive(File) overwrites any earlier copy.
					File portrait = portraitFile(userinfo.portrait_filename);
					if (portrait != null) {
						String Link = Helpers.LinkHelper.getPortraitLink(userinfo.portrait_filename);
						r = HttpRequest.get(Link);
						r.receive(portrait);
					}

				}
			} catch (JSONException | HttpRequest.HttpRequestException e) {
				e.printStackTrace();
				userinfo = null;
			}
			return userinfo;
    	}
        /**
         * Loads one page of the user's posts through GetLivelistAsyncTask. Its result state
         * decides whether the grid is refreshed from the inherited rtnliveinfo.
         */
        class GetUserLivesAsync extends GetLivelistAsyncTask{
            @Override
            protected void onPostExecute(Integer result) {
                LLPractice context = LLPractice.getMe();
                if (context != null) {
                    switch (result) {
                        case STATE_INIT_REQUIRED:
                            // login expired: initialise again
                            context.new initAsync().execute();
                            break;
                        case STATE_MOBILE_NETWORK:
                            // covers not fetched without wifi
                            if (rtnliveinfo != null){
                                String fail_mobile_net = res.getString(R.string.err_covers_no_wifi);
                                Toast.makeText(context, fail_mobile_net, Toast.LENGTH_SHORT).show();
                                //如果在当前对话框打开情况下,直接更新gridview
                                GetAuthorInfoAsyncTask.this.adapter.setData(rtnliveinfo);
                                GetAuthorInfoAsyncTask.this.adapter.notifyDataSetChanged();
                            }
                            break;
                        case STATE_REQUEST_UNSUCCESSFUL:
                            String fail = res.getString(R.string.generic_fail);
                            Toast.makeText(context, fail, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            //如果在当前Profile打开情况下,直接更新gridview
                            if (rtnliveinfo != null){
                                GetAuthorInfoAsyncTask.this.adapter.setData(rtnliveinfo);
                                GetAuthorInfoAsyncTask.this.adapter.notifyDataSetChanged();
                            }
                            break;
                    }
                }
                // mDialog is only set when the profile loaded, so a null here means the profile
                // never appeared.
                if (GetAuthorInfoAsyncTask.this.mDialog == null){
                    String fail = res.getString(R.string.generic_fail);
                    Toast.makeText(LLPractice.getMe(), fail, Toast.LENGTH_SHORT).show();
                }else {
                    if (!GetAuthorInfoAsyncTask.this.spinnerset){
                        GetAuthorInfoAsyncTask.this.spinnerset = true;
                    }
                }
            }
        }
    }
}
