/*
 * Shows a live entry's comments in a dialog and posts new ones. A GetCommentsAsyncTask subclass
 * fetches and parses comments off the UI thread and downloads any missing portraits into the app
 * files dir. It then sizes the list area and hands the list to setView. A CommentAdapter subclass
 * draws each entry from the shared comments list with portrait, text and button.
 * putCommentsAsyncTask checks the text, posts it signed with the login token and, on success,
 * appends the new entry to comments and refreshes mAdapter, both of which must be set by then.
 */
package org.Calmevan.LLPractice;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class CommentDialog extends Dialog{
    /**
     * Backing list for CommentAdapter's count and items; putCommentsAsyncTask appends to it after
     * a successful post.
     */
    ArrayList<CommentElement> comments;
    /**
     * Set only by the two-argument constructor; it stays null when the one-argument constructor is
     * used.
     */
    liveinfo info;
    /**
     * Notified by putCommentsAsyncTask after it appends, so it must be non-null once mDialog is
     * set.
     */
    CommentAdapter mAdapter;
    /**
     * Self-reference assigned in setWindow after a successful load; while it is still null, a
     * successful post shows its toast but adds nothing to the list.
     */
    CommentDialog mDialog;
    /**
     * Must hold the inflated layout before setWindow or a successful post runs, since both call
     * findViewById on it.
     */
    View mView;
    public CommentDialog(Context context, liveinfo linfo) {
        super(context);
        this.info = linfo;
    }

    public CommentDialog(Context context){
        super(context);
    }

    /**
     * True only when target's canonical path lies strictly below base. Resolving .. and links
     * first means files/../x is rejected, and the appended separator keeps a sibling such as
     * files2 from matching files. An IOException counts as outside.
     */
    private static boolean isInsideDir(File base, File target) {
        try {
            return target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(final Bundle savedstate){
        super.onCreate(savedstate);
    }
    /**
     * Posts one comment; execute with (comment text, live id). doInBackground returns either a
     * local error string or the server body, and onPostExecute parses that as a JSON object. Plain
     * results such as "Need Login", "Error" or a status like "404" fail to parse and are shown raw
     * by the catch toast.
     */
    class putCommentsAsyncTask extends AsyncTask<String,Integer,String>{
        /**
         * Read when the task object is created, so LLPractice.getMe() must already return a
         * context.
         */
        Resources res = LLPractice.getMe().getResources();
        /**
         * Kept for onPostExecute, which runs on the UI thread and adds this text to the list.
         */
        String mycomt;
        @Override
        protected String doInBackground(String... params) {
            String Comment = params[0];
            String live_id = params[1];
            String default_comment = res.getString(R.string.default_comment);
            String err_lazy = res.getString(R.string.err_lazy);
            String err_short = res.getString(R.string.err_comment_short);
            mycomt = Comment;
            // Text still containing the default placeholder is rejected before the length check
            // and never reaches the network.
            if(Comment.contains(default_comment)){
                return err_lazy;
            }
            // Fewer than 5 characters, e.g. "nice" (4), is rejected; login is checked only after
            // both text checks pass.
            if(Comment.length() < 5){
                return err_short;
            }
            boolean islogin = LLPractice.logininfo.getislogin();
            if(!islogin){
                return "Need Login";
            }
            String API = Helpers.LinkHelper.API_postComment;

            String logincookie = LLPractice.logininfo.getlogincookie();
            long timestamp= new Date().getTime();

            JSONObject Content = new JSONObject();
            try {
                Content.put("live_id", live_id);
                Content.put("comment", Comment);
                Content.put("type", "public");

            } catch (JSONException e) {
                // err_lazy is reused as the result variable from here on.
                err_lazy = "Error";
                e.printStackTrace();
                return err_lazy;
            }
            // Appended straight onto API. X-sign is the SHA-256 of this exact string followed by
            // the login token, so the signed text and the sent query always match.
            String query_str = "logincookie="+logincookie+"&timestamp="+timestamp;

            String Xsign = LoginUtils.GenSHA256(query_str + LLPractice.logininfo.getToken());
            int code;
            try{
                HttpRequest r = HttpRequest.post(API+query_str);
                r.header("X-sign",Xsign);
                r.header("content-type","application/json");
                // Sends the JSON body and waits for the status. Only a 200 body is read back; any
                // other status becomes its number as text.
                code = r.send(Content.toString().getBytes()).code();
                if(code == 200){
                    StringBuilder sb = new StringBuilder();
                    r.receive(sb);
                    err_lazy = sb.toString();
                }
                else
                    err_lazy = String.valueOf(code);
            }
            catch(HttpRequest.HttpRequestException e){
                e.printStackTrace();
                err_lazy = "Error";
            }
            return err_lazy;
        }
        /**
         * Expects an object with a boolean succeed. On success it builds a local entry from the
         * typed text and login info rather than refetching, so the list shows it at once.
         */
        @Override
        protected void onPostExecute(String Response){
            String comt_success = res.getString(R.string.comment_success);
            String default_comment = res.getString(R.string.default_comment);
            try {
                JSONObject jo = new JSONObject(Response);
                boolean succeed = jo.getBoolean("succeed");
                if(succeed){
                    Toast.makeText(LLPractice.getMe(),comt_success,Toast.LENGTH_LONG).show();
                    if(mDialog != null) {
                        CommentElement newcomt = new CommentElement();
                        // Local id is size+1, e.g. 13 when 12 entries are loaded.
                        newcomt.cmtid = mDialog.comments.size()+1;
                        newcomt.commentdate = (new Date()).toGMTString();
                        newcomt.content = mycomt;
                        newcomt.username = LLPractice.logininfo.getusername();
                        newcomt.uid = LLPractice.logininfo.getuid();
                        newcomt.portrait_filename = LLPractice.logininfo.getPortrait();
                        mDialog.comments.add(newcomt);
                        mDialog.mAdapter.notifyDataSetChanged();
                        EditText commentBox = (EditText)mView.findViewById(R.id.comment2send);
                        // Resets the box to the placeholder, which the check in doInBackground
                        // rejects if it is sent unchanged.
                        commentBox.setText(default_comment);
                    }
                }
                else{
                    // getInt throws if message is absent or not numeric, which lands in the catch
                    // toast.
                    Toast.makeText(LLPractice.getMe(),"Error : "+jo.getInt("message"),Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(LLPractice.getMe(),"Error : "+Response,Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Loads comments for one live id passed as params[0]. Subclasses supply getComments for the
     * raw text, parseComments for the list and setView for display; a null list is treated as
     * failure. onPreExecute creates the progress dialog that onPostExecute dismisses.
     */
    abstract class GetCommentsAsyncTask extends AsyncTask<String,Long,ArrayList<CommentElement>>{
        ProgressDialog pd;
        Resources res = LLPractice.getMe().getResources();
        @Override
        protected void onPostExecute(final ArrayList<CommentElement> result){
            final String err_unable_get_comt = res.getString(R.string.err_getcomment_fail);
            // Dismissed before either branch, so a failed load doesn't leave the progress dialog
            // up.
            pd.dismiss();
            if(result == null) {
                Toast.makeText(LLPractice.getMe(),err_unable_get_comt,Toast.LENGTH_LONG).show();
            }else{
                // setWindow runs before setView, so mDialog is set and the list area sized before
                // subclasses fill it.
                setWindow();
                setView(result);
            }
        }
        @Override
        protected void onPreExecute(){
            String info_getting_comments = res.getString(R.string.getting_comments);
            String wait = res.getString(R.string.wait);
            pd = ProgressDialog.show(LLPractice.getMe(), wait, info_getting_comments);
        }
        protected abstract ArrayList<CommentElement> parseComments(String content);
        protected abstract String getComments(String live_id);
        protected abstract void setView(ArrayList<CommentElement> result);
        /**
         * Sizes the list area to the window content height minus twice the comment box height,
         * e.g. 1200 px content and a 100 px box give 1000 px. The box height comes from its
         * laid-out top and bottom, so before layout it is 0 and the list takes the full height.
         */
        protected void setWindow(){
            CommentDialog.this.mDialog = CommentDialog.this;
            final LinearLayout outboard = (LinearLayout)(CommentDialog.this.mView.findViewById(R.id.content_comments));
            Window wdialog = mDialog.getWindow();
            View main = wdialog.findViewById(android.R.id.content);
            View messagebox = CommentDialog.this.mView.findViewById(R.id.comment2send);
            int editheight = messagebox.getBottom()-messagebox.getTop();
            int lvheight = main.getHeight()-2*editheight;
            RelativeLayout.LayoutParams lvpm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,lvheight);
            outboard.setLayoutParams(lvpm);
        }
        @Override
        protected ArrayList<CommentElement> doInBackground(String... params) {
            String content = getComments(params[0]);
            ArrayList<CommentElement> comments = parseComments(content);
            if(comments != null) {
                for (CommentElement i : comments) {
                    // Entries whose content is "deny" or "pass" get no portrait download.
                    if (i.content.equals("deny") || i.content.equals("pass")) continue;
                    // Built from a parsed filename, which is why the path passes isInsideDir
                    // before anything is written.
                    String PortraitFile = LLPractice.getMe().getFilesDir()+File.separator+i.portrait_filename;
                    // For the literal "null" filename the shared default_avatar.jpg is fetched
                    // instead, and only when it isn't on disk yet.
                    if (!i.portrait_filename.equals("null")) {
                        // Files already present are never refetched, so a portrait reusing a
                        // cached name keeps the old image.
                        if (!(new File(PortraitFile).exists())
                                && isInsideDir(LLPractice.getMe().getFilesDir(), new File(PortraitFile))) {
                            HttpRequest rq = HttpRequest.get(
                                    Helpers.LinkHelper.getPortraitLink(i.portrait_filename)
                            );
                            try{
                                Helpers.NetHelper.Perform_Write_to_file(rq,PortraitFile);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    else{
                        if (!(new File(LLPractice.getMe().getFilesDir()+File.separator+"default_avatar.jpg").exists())) {
                            HttpRequest rq = HttpRequest.get("https://m.service.example/images/default_avatar.jpg");
                            try{
                                Helpers.NetHelper.Perform_Write_to_file(rq,LLPractice.getMe().getFilesDir()+File.separator+"default_avatar.jpg");
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return comments;
        }
    }
    /**
     * Adapts the dialog's comments list to row views; subclasses fill title, body and button
     * through setTextandButton.
     */
    @SuppressLint("InflateParams")
    abstract class CommentAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return CommentDialog.this.comments.size();
        }

        @Override
        public CommentElement getItem(int position) {
            return CommentDialog.this.comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0, so rows can't be told apart by id.
            return 0;
        }
        /**
         * Row views cached on the row's tag, so recycled rows skip the findViewById lookups.
         */
        class mViewHolder{
            ImageView Portrait;
            TextView Title;
            TextView Comment;
            Button at;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            mViewHolder mviewHolder = null;
            // A null convertView means no recycled row. Inflating with a null parent is what the
            // InflateParams suppression covers.
            if(convertView == null){
                mviewHolder = new mViewHolder();
                convertView = LayoutInflater.from(LLPractice.getMe()).inflate(R.layout.layout_comment_comment, null);
                ImageView Im = (ImageView)convertView.findViewById(R.id.Portrait);
                TextView Title = (TextView)convertView.findViewById(R.id.Title);
                TextView Comment = (TextView)convertView.findViewById(R.id.CommentBody);
                Button athim = (Button) convertView.findViewById(R.id.athim);
                mviewHolder.Portrait = Im;
                mviewHolder.Title = Title;
                mviewHolder.Comment = Comment;
                mviewHolder.at = athim;
                convertView.setTag(mviewHolder);
            }else{
                mviewHolder = (mViewHolder) convertView.getTag();
            }
            final CommentElement comment = getItem(position);
            // Portrait loading is skipped for "deny" rows, but text and button are set for every
            // row.
            if(!comment.content.equals("deny"))
                setPortrait(comment,mviewHolder);
            setTextandButton(comment,mviewHolder);
            return convertView;
        }
        protected abstract void setTextandButton(CommentElement comment, mViewHolder mviewHolder);
        /**
         * Falls back to default_avatar.jpg when the filename is null or "null" (a user without a
         * portrait) or leaves the files dir. If decoding still fails, the bundled defaultcover is
         * used.
         */
        protected void setPortrait(CommentElement comment, mViewHolder mviewHolder){
            String PortraitFile;
            if(comment.portrait_filename == null || comment.portrait_filename.equals("null")) {
                PortraitFile = LLPractice.getMe().getFilesDir()+File.separator+"default_avatar.jpg";
            } else {
                PortraitFile = LLPractice.getMe().getFilesDir() + File.separator + comment.portrait_filename;
                if (!isInsideDir(LLPractice.getMe().getFilesDir(), new File(PortraitFile))) {
                    PortraitFile = LLPractice.getMe().getFilesDir()+File.separator+"default_avatar.jpg";
                }
            }
            // decodeFile returns null for a missing or undecodable file, e.g. after a failed
            // download, which selects the bundled fallback below.
            Bitmap bm = BitmapFactory.decodeFile(PortraitFile);
            int SizeHeight = LLPractice.getMe().getAvailbleScreenHeight();
            if(bm!=null){
                // Scaled to a square one eighth of the available screen height, e.g. 1600 px gives
                // 200 x 200.
                bm = Bitmap.createScaledBitmap(bm,SizeHeight/8,SizeHeight/8,false);
                mviewHolder.Portrait.setImageBitmap(bm);
            }
            else {
                bm = BitmapFactory.decodeResource(LLPractice.getMe().getResources(),R.drawable.defaultcover);
                bm = Bitmap.createScaledBitmap(bm,SizeHeight/8,SizeHeight/8,false);
                mviewHolder.Portrait.setImageBitmap(bm);
            }
        }
    }

}
