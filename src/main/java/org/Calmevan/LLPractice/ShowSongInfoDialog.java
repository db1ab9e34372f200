/*
 * Builds and shows a dialog with one song's details and wires each of its buttons. The buttons
 * open a game-option dialog, start play or offer a download, add the song to favorites over HTTP,
 * delete its local files, open the mapper's profile and open a comment window. The static field
 * gamemode is shared between the option dialog, which writes it, and the start button, which
 * copies it into the song record. Network and file work runs in AsyncTask or Thread subclasses,
 * and their results update the views on the UI thread.
 */
package org.Calmevan.LLPractice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.cocos2dx.cpp.MusicPlay;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and one static entry point, so the host activity and the open dialogs
 * all share one context and one game-mode value.
 */
public class ShowSongInfoDialog {
    /**
     * Host activity used to inflate views, reach the files directory and show toasts; it must be
     * assigned before Show_SongInfoDialog runs, because the method uses it at once.
     */
    static LLPractice mContext;
    /**
     * Mode values are bit flags combined by addition, so random-new plus auto gives 2 + 8 = 10,
     * while normal adds nothing.
     */
    final static int MODE_NORMAL=0;
    final static int MODE_RANDOM_OLD=1;
    final static int MODE_RANDOM_NEW=2;
    final static int MODE_NIGHT=4;
    final static int MODE_AUTO =8;
    /**
     * Mode chosen in the option dialog; it is copied into info.gamemode only when the start button
     * is pressed.
     */
    static int gamemode = MODE_NORMAL;
    /**
     * Builds the dialog for one song and returns once it is shown; every later action runs from
     * the click listeners set up here, which capture info, res and the dialog itself.
     */
    @SuppressLint("InflateParams")
    static void Show_SongInfoDialog(final liveinfo info){
        final Resources res =LLPractice.getMe().getResources();
        String Title_songinfo  = res.getString(R.string.Title_songinfo);
        // Reset on each opening so a mode picked for an earlier song is not carried over.
        gamemode = MODE_NORMAL;
        String localFile = mContext.getFilesDir().getPath() + File.separator;
        final String f = localFile + info.Cover_filename;
        final Dialog al = new Dialog(mContext);
        al.setTitle(Title_songinfo);
        // The available screen height sizes the whole layout: it is the width of the details
        // column, and half of it is both sides of the square cover, e.g. 1080 gives a 540 x 540
        // cover.
        int SizeHeight = mContext.getAvailbleScreenHeight() ;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SizeHeight,LinearLayout.LayoutParams.WRAP_CONTENT);
        LayoutInflater lf = LayoutInflater.from(mContext);
        final View v = lf.inflate(R.layout.viewsongdetails,null);
        LinearLayout LL = (LinearLayout) v.findViewById(R.id.DialogDetails);
        LL.setLayoutParams(params);
        ImageView cover = (ImageView) v.findViewById(R.id.Cover_big);
        Bitmap bm = null;
        // A missing cover file uses the default resource directly; an existing file is decoded and
        // scaled, and any exception while decoding or scaling falls back to the default cover
        // scaled to the same square.
        if(new File(f).exists()) {
            try {
                Bitmap bmorin = BitmapFactory.decodeFile(f, null);
                bm = Bitmap.createScaledBitmap(bmorin, SizeHeight / 2, SizeHeight / 2, false).copy(Bitmap.Config.ARGB_8888, true);
            } catch (Exception e) {
                bm = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.defaultcover), SizeHeight / 2, SizeHeight / 2, false).copy(Bitmap.Config.ARGB_8888, true);
            }
            cover.setImageBitmap(bm);
        }else{
            cover.setImageResource(R.drawable.defaultcover);
        }
        TextView tv = (TextView) v.findViewById(R.id.Description);
        String songname = res.getString(R.string.songname);
        String level = res.getString(R.string.level);
        String oriauth = res.getString(R.string.origin_author);
        String updatetime = res.getString(R.string.maptime);
        String mapinfo = res.getString(R.string.mapinfo);
        String clickcount = res.getString(R.string.playcount);
        String text = songname + info.live_name+level;
        // One star character is added per level, so level 3 shows three stars after the level
        // label.
        for(int i=0;i<info.level;i++){
            text+="\u2606";
        }
        text+="\n"+oriauth+ info.artist +"\n"
                +updatetime+ info.update_time +"\n"
                +mapinfo+info.info+"\n"+clickcount+info.click_count+"\n";
        if(info.supportVideoBG){
            text+=res.getString(R.string.support_video);
        }else{
            text+=res.getString(R.string.not_support_video);
        }
        // A fixed Chinese tip about tuning the input delay is added after the video support line.
        text+="\n Tip:(小米华为亲测有效，测试曲目为Private Wars，调节后分数由B飙到SS)" +
                "调节延迟方法，任选一首歌在设置延迟为0的情况下打一遍，观察结算界面平均延迟的数值，如果他表现正确（100ms以内）" +
                "， 则可以在设置中调节延迟数值到平均延迟的2/3左右，具体视实际操作效果为准，" +
                "如果调节以后打歌效果不好，可能还需要继续调整，另外如果开启了视频背景，由于帧数下降延迟也会很大，在使用视频背景的时候一定要调节延迟\n";
        tv.setText(text);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params1);
        Button advanced = (Button) v.findViewById(R.id.Advanced);
        advanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option dialog is a separate Dialog, so the details dialog stays open under
                // it and gamemode is read later by the start button.
                final Dialog d=new Dialog(mContext);
                View mView = LayoutInflater.from(mContext).inflate(R.layout.layout_advanced,null);
                Spinner sp = (Spinner) mView.findViewById(R.id.GameMode);
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>
                                (mContext,
                                        R.layout.download_interface,
                                        res.getStringArray(R.array.game_mode));
                sp.setAdapter(adapter);
                sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                    public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
                        // Each spinner position sets the mode to normal and then adds one flag, so
                        // only one random or night flag is held at a time; auto is added back while
                        // its box is checked. Position 3 gives night (4).
                        switch(position){
                            case 0:gamemode=MODE_NORMAL;break;
                            case 1:gamemode=MODE_NORMAL;gamemode += MODE_RANDOM_OLD;break;
                            case 2:gamemode=MODE_NORMAL;gamemode += MODE_RANDOM_NEW;break;
                            case 3:gamemode=MODE_NORMAL;gamemode += MODE_NIGHT;break;
                        }
                        // The auto box is read again here because the switch has just overwritten
                        // gamemode and removed any auto flag added earlier.
                        if (((CheckBox) mView.findViewById(R.id.EnableAuto)).isChecked())
                            gamemode += MODE_AUTO;
                    }
                    // With nothing selected the mode drops to normal, and this also clears the
                    // auto flag.
                    public void onNothingSelected(AdapterView<?> parent){
                        gamemode=MODE_NORMAL;
                    }
                });

                CheckBox EnableVideoBG = (CheckBox) mView.findViewById(R.id.EnableVideoBG);
                // The toggle only writes info.enableVideoBG when the song supports a video
                // background; otherwise the box is relabelled with a fixed note and disabled.
                if(info.supportVideoBG) {
                    EnableVideoBG.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (info.supportVideoBG)
                                info.enableVideoBG = isChecked;
                        }
                    });
                }else{
                    EnableVideoBG.setText("谱面不支持视频背景");
                    EnableVideoBG.setEnabled(false);
                }
                CheckBox auto = (CheckBox) mView.findViewById(R.id.EnableAuto);
                // Auto is added or taken away by arithmetic on the current mode, so it keeps
                // whatever random or night flag the spinner set.
                auto.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked)
                            gamemode += MODE_AUTO;
                        else
                            gamemode -= MODE_AUTO;
                    }
                });
                // Below level 11 the auto box cannot be clicked, so the auto flag cannot be set
                // for those songs.
                if(info.level<11)
                    auto.setClickable(false);
                CheckBox EnableM = (CheckBox) mView.findViewById(R.id.EnableMplayer);
                // This box sets a static flag on MusicPlay directly rather than gamemode, so it
                // takes effect for every later play, not only this song.
                EnableM.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        MusicPlay.EnableMediaPlayer = isChecked;
                    }
                });
                d.setContentView(mView);
                d.show();
            }
        });

        Button b_ok=(Button) v.findViewById(R.id.DOWN_START);
        b_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the mode into the song record before either branch, so it applies both to
                // immediate play and to a later download.
                info.gamemode = gamemode;
                File BG = new File(LLPractice.getMe().getFilesDir().getPath()+File.separator + info.bgimg_filename);
                File BGM = new File(LLPractice.getMe().getFilesDir().getPath()+File.separator + info.Music_filename);
                File map = new File(LLPractice.getMe().getFilesDir().getPath()+File.separator + info.Beatmap_filename);
                // Play starts only when the background image, music and beatmap are all present;
                // if any one is missing, the user is asked to download first.
                if (BG.exists() && map.exists() && BGM.exists()) {
                    new PrepareMusicAsyncTask().execute(info);
                } else {
                    final LLPractice llp = LLPractice.getMe();
                    AlertDialog.Builder builder = new AlertDialog.Builder(llp);
                    String downmsg  = res.getString(R.string.ask_download);
                    String ok = res.getString(R.string.ok);
                    final String err = res.getString(R.string.err_download_no_wifi);
                    String cancel = res.getString(R.string.cancel);
                    builder.setMessage(downmsg).setCancelable(true).
                            setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The download starts only on Wi-Fi or when mobile downloads
                                    // are enabled. Otherwise a toast is shown and the prompt
                                    // closes.
                                    if (Helpers.NetHelper.getNetWorkType(llp) == Helpers.NetHelper.NETWORKTYPE_WIFI || LLPractice.EnableMobile)
                                        new DownloadSongAsyncTask().execute(info);
                                    else {
                                        Toast.makeText(llp, err, Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                }
                            }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // The details dialog closes in both branches, so the download prompt or the play
                // setup runs without it.
                al.dismiss();
            }
        });
        Button b_cancel = (Button) v.findViewById(R.id.Cancel);
        b_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the dialog is not cancelable, this button is one of the few ways to
                // close it without starting play.
                al.dismiss();
            }
        });
        Button  btnfav = (Button) v.findViewById(R.id.Favorate);
        // The label shows the current like count and is rebuilt from info.like_count after a
        // successful like.
        btnfav.setText("收藏♥(" + info.like_count + ")");
        v.findViewById(R.id.Favorate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The same one-entry map, holding only live_id, is sent both to the add-favorite
                // request and to the like request that follows it.
                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                params.put("live_id", info.live_id);
                new AsyncTask<LinkedHashMap, Object, Integer>() {
                    HttpRequest r;
                    String s;

                    @Override
                    protected Integer doInBackground(LinkedHashMap... params) {
                        Integer i;
                        try {
                            // Runs off the UI thread; any exception while requesting or reading
                            // becomes code -1, which onPostExecute reports as an error toast.
                            r = Helpers.NetHelper.Perform_Request(params[0], Helpers.LinkHelper.API_addFavorite, "GET");
                            i = r.code();
                            s = Helpers.NetHelper.Perform_Read_plain_text(r);
                        } catch (Exception e) {
                            i = -1;
                        }
                        return i;
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {
                        super.onPostExecute(integer);
                        // Codes from 0 to 399 count as a reply, and only then is the body parsed
                        // for its succeed field; 404 or -1 goes to the error toast.
                        if (integer >= 0 && integer < 400) {
                            String Fav_success = res.getString(R.string.info_favorate);
                            String err_Fav = res.getString(R.string.err_favorate_exists);
                            try {
                                JSONObject j = new JSONObject(s);
                                if (j.getBoolean("succeed")) {
                                    // A successful favorite starts a second request that likes the
                                    // song; the success toast is shown at once without waiting for
                                    // it.
                                    new AsyncTask<LinkedHashMap, Object, Integer>() {
                                        @Override
                                        protected Integer doInBackground(LinkedHashMap... params) {
                                            try {
                                                return Helpers.NetHelper.Perform_Request(params[0], Helpers.LinkHelper.API_likeLive, "GET").code();
                                            } catch (Exception e) {
                                                return -1;
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(Integer integer) {
                                            // Here a code must be above zero and below 400 before
                                            // the like count goes up by one; v is the clicked
                                            // favorite button, and findViewById on a view returns
                                            // that view itself when its id matches.
                                            if (integer > 0 && integer < 400) {
                                                info.like_count++;
                                                Button btnfav = (Button) v.findViewById(R.id.Favorate);
                                                btnfav.setText("收藏♥(" + info.like_count + ")");
                                            }
                                        }
                                    }.execute(params);
                                    Toast.makeText(mContext, Fav_success, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mContext, err_Fav, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A body that is not valid JSON only prints the stack trace, and
                                // no toast is shown.
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(mContext, "error " + integer, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute(params);
            }
        });
        v.findViewById(R.id.ClearCache).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String Info_clearcache = res.getString(R.string.delete_song);
                // The four song files are rebuilt from the same file-name fields the start button
                // checks, so after this the start button will offer the download again.
                File music = new File(mContext.getFilesDir().getPath()+File.separator +info.Music_filename);
                File beatmap = new File(mContext.getFilesDir().getPath()+File.separator +info.Beatmap_filename);
                File bgimg = new File(mContext.getFilesDir().getPath()+File.separator +info.bgimg_filename);
                File cover = new File(mContext.getFilesDir().getPath()+File.separator +info.Cover_filename);
                music.delete();
                beatmap.delete();
                bgimg.delete();
                cover.delete();
                Toast.makeText(mContext,Info_clearcache, Toast.LENGTH_SHORT).show();
                // Entries with this live_id are removed from the stored downloads list, which is
                // then written back.
                ArrayList<liveinfo> array = Helpers.StorageHelper.local_readliveinfo("Downloads.json");
                int i = 0;
                for(i=0;i<array.size();i++){
                    if(array.get(i).live_id.equals(info.live_id)){
                        array.remove(i);
                    }
                }
                Helpers.StorageHelper.local_storeliveinfo(Helpers.StorageHelper.parse_liveinfo_JSON(array), "Downloads.json");
                // The favorites list is read and filtered the same way, but it is written back
                // only after the video-removal thread has been started.
                array = Helpers.StorageHelper.local_readliveinfo("Favorite.json");
                for(i=0;i<array.size();i++){
                    if(array.get(i).live_id.equals(info.live_id)){
                        array.remove(i);
                    }
                }
                // The video lookup runs on its own thread because it is a network request; nothing
                // waits for it or reports its result.
                new Thread(){
                    @Override
                    public void run() {
                        HttpRequest r= Helpers.NetHelper.get_youku_video(info);
                        if(r!=null){
                            // The local video file name is the last segment of the request URL
                            // path, so a path ending in /x/clip.mp4 deletes clip.mp4 from the
                            // files directory.
                            String[] i = r.url().getPath().split("/");
                            String filename = i[i.length-1];
                            File video = new File(mContext.getFilesDir().getPath()+File.separator+filename);
                            video.delete();
                        }
                    }
                }.start();
                Helpers.StorageHelper.local_storeliveinfo(Helpers.StorageHelper.parse_liveinfo_JSON(array), "Favorite.json");
            }
        });
        Button tvauthor = (Button) v.findViewById(R.id.Author);
        String textAuthor = res.getString(R.string.view_mapper);
        tvauthor.setText(textAuthor+info.username);
        tvauthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the mapper's profile for info.uid and closes the details dialog behind it.
                new AuthorInfoDialog(LLPractice.getMe(),info.uid).show();
                al.dismiss();
            }
        });
        Button tvComment = (Button) v.findViewById(R.id.Comment);
        tvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An anonymous CommentDialog replaces its layout and title and stretches its
                // window to the available screen height.
                new CommentDialog(mContext,info){
                    @Override
                    protected void onCreate(Bundle savedstate){
                        super.onCreate(savedstate);
                        mView = LayoutInflater.from(LLPractice.getMe()).inflate(R.layout.comments,null);
                        setContentView(mView);
                        String title_comt = res.getString(R.string.title_cmtwindow);
                        setTitle(title_comt);
                        Window wdialog = getWindow();
                        WindowManager.LayoutParams params = wdialog.getAttributes();
                        int availH = LLPractice.getMe().getAvailbleScreenHeight();
                        params.height=availH;
                        wdialog.setAttributes(params);
                        // The background step only sleeps 250 ms and hands the song back; the
                        // comment fetch starts after that delay.
                        new AsyncTask<liveinfo, Long, liveinfo>() {
                            @Override
                            protected liveinfo doInBackground(liveinfo... params) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                return params[0];
                            }

                            @Override
                            protected void onPostExecute(final liveinfo info) {
                                new GetCommentsAsyncTask(){
                                    @Override
                                    protected String getComments(String param) {
                                        // Fetches the comment list for the given live_id as plain
                                        // text.
                                        HttpRequest conn = HttpRequest.get(Helpers.LinkHelper.getCommentlink(param));
                                        return Helpers.NetHelper.Perform_Read_plain_text(conn);
                                    }

                                    @Override
                                    protected ArrayList<CommentElement> parseComments(String in) {
                                        ArrayList<CommentElement> comments=null;
                                        try {
                                            // On malformed JSON this returns null, and setView
                                            // receives that null.
                                            comments = Helpers.InfoHelper.getComments(new JSONObject(in));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        return comments;
                                    }

                                    @Override
                                    protected void setView(ArrayList<CommentElement> result) {
                                        // Stores the result in the dialog's comments field before
                                        // the adapter is built, since the adapter is created here
                                        // rather than in the constructor.
                                        comments = result;
                                        mAdapter = new CommentAdapter(){
                                            @Override
                                            protected void setTextandButton(final CommentElement comment, final mViewHolder mviewHolder) {
                                                String mTitle = comment.username+" says at "+comment.commentdate;
                                                mviewHolder.Title.setText(mTitle);
                                                mviewHolder.Comment.setText(comment.content);
                                                mviewHolder.at.setText("@");
                                                // Measuring with unspecified specs gives the @
                                                // button a measured width before layout, which the
                                                // width sum below needs.
                                                mviewHolder.at.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                                // Tapping @ appends an @ and the author's name to
                                                // the comment box so a reply can address them.
                                                mviewHolder.at.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        ((EditText) mView.findViewById(R.id.comment2send)).append("@"+comment.username);
                                                    }
                                                });
                                                View main = mDialog.getWindow().findViewById(android.R.id.content);
                                                int wid = main.getWidth();
                                                int SizeHeight = LLPractice.getMe().getAvailbleScreenHeight();
                                                // Comment width is the window content width minus an
                                                // eighth of the screen height minus twice the @
                                                // width, e.g. 1000 - 800/8 - 2*40 = 820 pixels.
                                                mviewHolder.Comment.setWidth(wid - SizeHeight/8 - mviewHolder.at.getMeasuredWidth()*2);
                                            }
                                        };
                                        // The list view is taken as the first child of the comment
                                        // container.
                                        ListView lv = (ListView) ((LinearLayout)mView.findViewById(R.id.content_comments)).getChildAt(0);
                                        lv.setAdapter(mAdapter);
                                        Button send = (Button) mView.findViewById(R.id.postcomment);
                                        send.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // A locally logged-in user is checked again with the
                                                // server before posting; a failed check logs the
                                                // user out, and a bad reply only shows a generic
                                                // error.
                                                if(LLPractice.logininfo.getislogin()){
                                                    new CheckLogin(){
                                                        @Override
                                                        protected void onPostExecute(String result) {
                                                            try {
                                                                if (new JSONObject(result).getBoolean("succeed")) {
                                                                    EditText comt = (EditText) mView.findViewById(R.id.comment2send);
                                                                    // The comment text and live_id are passed in that
                                                                    // order to the posting task.
                                                                    new putCommentsAsyncTask().execute(comt.getText().toString(), info.live_id);
                                                                } else {
                                                                    String msg_invaildate_login  = res.getString(R.string.err_chklogin_fail);
                                                                    LoginUtils.Logout();
                                                                    Toast.makeText(LLPractice.getMe(), msg_invaildate_login,Toast.LENGTH_LONG).show();
                                                                }
                                                            } catch (JSONException e) {
                                                                String err_unknown = res.getString(R.string.err_generic_fail);
                                                                Toast.makeText(LLPractice.getMe(), err_unknown,Toast.LENGTH_LONG).show();
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }.execute("");
                                                }else{
                                                    String login_required = res.getString(R.string.err_notlogin);
                                                    Toast.makeText(LLPractice.getMe(),login_required,Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }.execute(info.live_id);
                            }
                        }.execute(info);
                    }
                }.show();
            }
        });
        // Back presses and outside touches cannot close the dialog, so it closes only through the
        // buttons that dismiss it.
        al.setCancelable(false);
        al.show();
        // The inflated view is set on the dialog's window after show() rather than through the
        // Dialog before it.
        al.getWindow().setContentView(v);
    }
}
