/*
 * Shows the user's notifications in the comments layout, with the post button and text input
 * hidden. On creation the dialog window is set to the available screen height. After a 250 ms
 * pause, getNotificationAsync first asks the server to clear the unread count, then defers to the
 * parent task's doInBackground. The overrides here supply the signed notification request, the
 * parsing into CommentElement rows, and the installation of a MsgAdapter. Each row is either a
 * review result or a mention or reply, and its arrow opens the related live and closes the dialog.
 */
package org.Calmevan.LLPractice;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgCenter  extends CommentDialog{
    Resources res = LLPractice.getMe().getResources();
    /**
     * Overrides only the row text binding of CommentAdapter. The two constants match the integer
     * "type" field parsed from each notification.
     */
    class MsgAdapter extends CommentAdapter
    {
        static final int BE_ATED = 1;
        static final int REPLY_TO_YOUR_POST = 2;
        Resources res = LLPractice.getMe().getResources();
        @Override
        protected void setTextandButton(final CommentElement comment, mViewHolder mviewHolder)
        {
            // Review-result rows carry no sender, so the portrait and comment are hidden and only
            // the title describes the result.
            if(comment.content.equals("deny")) {
                mviewHolder.Portrait.setVisibility( View.INVISIBLE);
                mviewHolder.Comment.setVisibility(View.INVISIBLE);
                mviewHolder.Title.setText(res.getString(R.string.your_post) + comment.live_name + res.getString(R.string.rejected));
            }
            else if(comment.content.equals("pass")) {
                mviewHolder.Portrait.setVisibility( View.INVISIBLE);
                mviewHolder.Comment.setVisibility(View.INVISIBLE);
                mviewHolder.Title.setText(res.getString(R.string.your_post) + comment.live_name + res.getString(R.string.pass));
            }
            else {
                // A recycled review-result row gets its portrait and comment back.
                mviewHolder.Portrait.setVisibility(View.VISIBLE);
                mviewHolder.Comment.setVisibility(View.VISIBLE);
                // The title joins the date, an arrow and localized strings. For type 2 it reads:
                // date, "--->", your_post, live name, be_commented.
                switch (comment.type) {
                    case BE_ATED:
                        mviewHolder.Title.setText(comment.commentdate + "--->" + res.getString(R.string.you_are_at) + comment.live_name + res.getString(R.string.be_at));
                        break;
                    case REPLY_TO_YOUR_POST:
                        mviewHolder.Title.setText(comment.commentdate+"--->"+res.getString(R.string.your_post) + comment.live_name +res.getString(R.string.be_commented));
                        break;
                }
            }
            // Set on every row, hidden ones included, so a row that becomes visible again shows
            // its own text.
            mviewHolder.Comment.setText(comment.content);
            mviewHolder.at.setText("-->");
            mviewHolder.at.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The live is opened by its id, and the dialog closes right away without
                    // waiting for the task to finish.
                    new getliveAsyncTask().execute(comment.live_id);
                    MsgCenter.this.dismiss();
                }
            });
        }
    }

    public MsgCenter(Context context) {
        super(context);
    }

    public MsgCenter(Context context, liveinfo liveinfo) {
        super(context, liveinfo);
    }

    /**
     * After super.onCreate, the content is replaced with a newly inflated comments layout. The
     * posting controls are hidden so the list is read-only.
     */
    @Override
    protected void onCreate(Bundle savedstate) {
        super.onCreate(savedstate);
        mView = LayoutInflater.from(LLPractice.getMe()).inflate(R.layout.comments,null);
        mView.findViewById(R.id.postcomment).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.comment2send).setVisibility(View.INVISIBLE);
        setContentView(mView);
        setTitle(res.getString(R.string.commentlist));
        Window wdialog = getWindow();
        WindowManager.LayoutParams params = wdialog.getAttributes();
        // The window height is taken from the activity's available screen height, so the dialog
        // fills that height.
        int availH = LLPractice.getMe().getAvailbleScreenHeight();
        params.height = availH;
        wdialog.setAttributes(params);
        // Sleeps 250 ms off the UI thread and then starts the fetch from onPostExecute on the UI
        // thread. An interrupted sleep only cuts the delay short.
        new AsyncTask<Object,Object,Object>()
        {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                new getNotificationAsync().execute("");
            }
        }.execute(new Object());
    }


    class getNotificationAsync extends GetCommentsAsyncTask
    {
        /**
         * The clear-unread request is sent by calling code(), and its status is ignored. A failure
         * is only printed, and the notification list is still fetched.
         */
        @Override
        protected ArrayList<CommentElement> doInBackground(String... params) {
            try {
                HttpRequest req = Helpers.NetHelper.
                        Perform_Request(new LinkedHashMap<String, String>(),Helpers.LinkHelper.API_Clearunread,"GET");
                req.code();
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
            }
            return super.doInBackground(params);
        }

        /**
         * Builds the query from the login cookie and the current time in milliseconds, then signs
         * query plus token into X-sign. It returns the body on status 200, otherwise the status
         * number as text, or the exception message. Those non-JSON strings make parseComments
         * return null.
         */
        @Override
        protected String getComments(String param) {
            String API = Helpers.LinkHelper.API_notification;
            String logincookie = LLPractice.logininfo.getlogincookie();
            String query_str = "logincookie=" + logincookie + "&timestamp=" + new Date().getTime();
            String token = LLPractice.logininfo.getToken();
            String s;
            try {
                HttpRequest req = HttpRequest.get(API + query_str);
                req.header("X-sign", LoginUtils.GenSHA256(query_str + token));
                int code = req.code();
                if (code == 200) {
                    StringBuilder sb = new StringBuilder();
                    req.receive(sb);
                    s = sb.toString();
                } else
                    s = String.valueOf(code);
            } catch (HttpRequest.HttpRequestException e) {
                s = e.getMessage();
            }
            return s;
        }

        @Override
        protected ArrayList<CommentElement> parseComments(String in) {
            JSONObject jo = null;
            ArrayList<CommentElement> list = null;
            try {
                jo = new JSONObject(in);
                JSONArray ja = jo.getJSONArray("content");
                list = new ArrayList<>();
                JSONObject jo2;
                for (int i = 0; i < ja.length(); i++) {
                    jo2 = ja.getJSONObject(i);
                    CommentElement element = new CommentElement();
                    element.content = jo2.getString("content");
                    element.commentdate = jo2.getString("time");
                    element.type = jo2.getInt("type");
                    element.live_id = jo2.getString("live_id");
                    element.live_name = jo2.getString("live_name");
                    // Review results, content exactly "deny" or "pass", carry no pub_user.
                    if(!element.content.equals("deny") && !element.content.equals("pass")) {
                        JSONObject jousr = jo2.getJSONObject("pub_user");
                        element.username = jousr.getString("username");
                        element.portrait_filename = jousr.getString("avatar_path");
                        element.uid = jousr.getInt("id");
                    }
                    list.add(element);
                }
            } catch (JSONException je) {
                je.printStackTrace();
                list = null;
            }
            return list;
        }
        /**
         * Replaces the inherited comments list and adapter. The ListView is assumed to be the
         * first child of the content_comments layout.
         */
        @Override
        protected void setView(ArrayList<CommentElement> result)
        {
            comments = result;
            mAdapter = new MsgAdapter();
            ListView lv = (ListView)((LinearLayout)mView.findViewById(R.id.content_comments)).getChildAt(0);
            lv.setAdapter(mAdapter);
        }
    }
}
