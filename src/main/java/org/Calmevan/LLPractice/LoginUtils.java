/*
 * Handles the account login state. Login hashes the password with SHA-256 and posts it as JSON to
 * the login endpoint on a background task. It then fetches the user's portrait and writes the
 * reply to the "logininfo" shared preferences, and the main screen's buttons and name view are
 * switched to the logged-in state. Logout resets those preference keys. GenSHA256 is also used to
 * sign requests: X-sign is the hash of the query string followed by the stored token. Every step
 * reaches the activity through LLPractice.getMe(), so that activity must exist when these run.
 */
package org.Calmevan.LLPractice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {
    private static final String LoginAPIAddr = "https://m.llpractice.example/API/login?";
    private static final String Magic = "SALT_PLACEHOLDER";
    /**
     * Encodes each byte as two lowercase hex digits. Masking with 0xFF maps negative bytes into
     * 0..255, and single-digit results get a leading zero, so 0x0A gives "0a" and 0xF3 (-13) gives
     * "f3". A 32-byte SHA-256 digest therefore yields 64 characters.
     */
    private static String bytes2Hex(byte[] bts)
    {
        String des="";
        String tmp=null;
        for(int i=0;i<bts.length;i++){
            tmp = Integer.toHexString(bts[i] & 0xFF);
            if(tmp.length()==1){
                des+="0";
            }
            des+=tmp;
        }
        return des;
    }
    /**
     * Hashes the string's bytes in the platform default charset and returns the digest as hex from
     * bytes2Hex. If SHA-256 is not available, the exception is only printed and the input string
     * is returned as it came in.
     */
    public static String GenSHA256(String in)
    {
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            digester.update(in.getBytes());
            byte[] digest = digester.digest();
            in=bytes2Hex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return in;
    }
    /**
     * Writes empty values to the keys Login sets, except uid and portrait, which keep their stored
     * values. commit writes synchronously before this method returns.
     */
    public static void Logout()
    {
        SharedPreferences sp = LLPractice.getMe().getSharedPreferences("logininfo",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("islogin", false);
        ed.putString("username", "");
        ed.putString("token", "");
        ed.putString("role","");
        ed.putString("logincookie","");
        ed.commit();
    }
    /**
     * Prefixes Magic to the password, hashes the result, and packs username and hash into a JSON
     * string. That string reaches LoginAsyncTask.doInBackground as params[0]. The method returns
     * at once; the outcome is handled in onPostExecute on the UI thread.
     */
    public static void Login(String Username, String Password)
    {
        String HashedPass = GenSHA256(Magic+Password);
        JSONObject jo = new JSONObject();
        try {
            jo.put("username",Username);
            jo.put("password",HashedPass);
            LoginAsyncTask task = new LoginAsyncTask();
            task.execute(jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs the login round trip in three stages. A progress dialog opens on the UI thread, the
     * network calls and parsing run in doInBackground, and onPostExecute stores the reply and
     * updates the views. doInBackground returns null for every kind of failure.
     */
    static class LoginAsyncTask extends AsyncTask<String, Integer, JSONObject>
    {
        ProgressDialog pd;
        /**
         * Resolved when the task is constructed, so the activity must already exist at that point.
         */
        Resources res = LLPractice.getMe().getResources();
        @Override
        protected void onPreExecute()
        {
            pd = ProgressDialog.show(LLPractice.getMe(),res.getString(R.string.login_inprog), res.getString(R.string.wait));
        }
        @Override
        protected void onPostExecute(JSONObject Response)
        {
            // Dismissed before any branch so the dialog closes on every outcome, including a
            // JSONException below.
            pd.dismiss();
            if(Response!=null)
            {
                JSONObject jo=Response;
                try {
                    if(jo.getBoolean("succeed")) {
                        // portrait sits at the top level because doInBackground added it there
                        // beside content. It must be read before jo is replaced by the content
                        // object on the next line.
                        String portrait = jo.getString("portrait");
                        jo = jo.getJSONObject("content");
                        String username = jo.getString("username");
                        String token = jo.getString("token");
                        String role = jo.getString("role");
                        int uid = jo.getInt("uid");
                        String LoginCookie = jo.getString("logincookie");
                        boolean islogin = true;
                        SharedPreferences sp = LLPractice.getMe().
                                getSharedPreferences("logininfo",Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putBoolean("islogin", islogin);
                        ed.putString("username", username);
                        ed.putString("token", token);
                        ed.putString("role",role);
                        ed.putString("logincookie",LoginCookie);
                        ed.putInt("uid",uid);
                        ed.putString("portrait", portrait);
                        ed.commit();
                        Button Login = (Button) LLPractice.getMe().
                                findViewById(R.id.login);
                        Button infoCenter = (Button)LLPractice.getMe().
                                findViewById(R.id.infocenter);
                        TextView myname = (TextView) LLPractice.getMe().
                                findViewById(R.id.myname);
                        Login.setText(res.getString(R.string.logout));
                        infoCenter.setText(res.getString(R.string.messages)+"(0)");
                        infoCenter.setClickable(true);
                        // The name shown is read through LLPractice.logininfo rather than the
                        // local username, after the commit above.
                        myname.setText(LLPractice.logininfo.getusername());
                        myname.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AuthorInfoDialog(LLPractice.getMe(), LLPractice.logininfo.getuid()).show();
                            }
                        });
                        Toast.makeText(LLPractice.getMe(), res.getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                        // The unread-count fetch starts only after a successful login, so "(0)"
                        // above is just the initial text until that task finishes.
                        new getUnreadcountAsyncTask().execute("");
                    }
                    else
                    {
                        Toast.makeText(LLPractice.getMe(), res.getString(R.string.err_pswd_incorrect), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LLPractice.getMe(),e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }else
            {
                // A null result covers transport errors, non-200 replies, succeed=false and failed
                // parsing alike, so all of them show the wrong-password message.
                Toast.makeText(LLPractice.getMe(), res.getString(R.string.err_pswd_incorrect), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // A non-200 status or an HttpRequestException returns null before any body is read.
            // The 10-second read timeout is set on this login post only; the later profile GET
            // keeps the library's defaults.
            HttpRequest Loginreq = HttpRequest.post(LoginAPIAddr);
            Loginreq.header("Content-Type", "application/json");
            Loginreq.header("X-sign", "");
            Loginreq.readTimeout(10000);
            try {
                if (Loginreq.send(params[0]).code() != 200)
                    return null;
            } catch (HttpRequest.HttpRequestException e) {
                e.printStackTrace();
                return null;
            }
            StringBuilder sb = new StringBuilder();
            Loginreq.receive(sb);
            JSONObject jo = null;
            try {
                jo = new JSONObject(sb.toString());
                // On success, the uid inside content selects the user-info link, and that page's
                // portrait filename is added to the login reply as "portrait". If this second
                // fetch or its parsing throws, the whole result becomes null and the login counts
                // as failed.
                if(jo.getBoolean("succeed")) {
                    String url = Helpers.LinkHelper.getUserInfoLink(jo.
                            getJSONObject("content").getInt("uid"));
                    StringBuilder sb1 = new StringBuilder();
                    HttpRequest detail = HttpRequest.get(url);
                    detail.receive(sb1);
                    jo.put("portrait", Helpers.InfoHelper.getDetailedUserInfo(new JSONObject(sb1.toString())).portrait_filename);
                }
                else
                    jo=null;
            } catch (JSONException | HttpRequest.HttpRequestException e) {
                e.printStackTrace();
                jo=null;
            }
            return jo;
        }
    }
    /**
     * Sends a signed GET for one fixed live on a new thread and only logs the body under the tag
     * "memberonly". The timestamp is taken once so that the URL and the signed string carry the
     * same value.
     */
    public static void requesttest()
    {
        final String logincookie = LLPractice.logininfo.getlogincookie();
        final long timestamp = new Date().getTime();
        final String fulladdr = "https://m.llpractice.example/API/getlive?live_id=WDKZTAKEUOFMTGMB"
                + "&logincookie=" +logincookie
                + "&timestamp=" + timestamp;
        new Thread()
        {
            public void run()
            {
                // The signed text must match the URL's query exactly, in the same parameter order,
                // with the token appended at the end.
                String x_sign_v = GenSHA256("live_id=WDKZTAKEUOFMTGMB"
                        + "&logincookie=" +logincookie
                        + "&timestamp=" + timestamp + LLPractice.logininfo.getToken());
                HttpRequest req =  HttpRequest.get(fulladdr);
                req.acceptJson();
                req.header("X-sign",x_sign_v);
                req.acceptCharset("UTF-8");
                StringBuilder sb = new StringBuilder();
                req.receive(sb);
                String s = sb.toString();
                Log.d("memberonly",s);
            }
        }.start();
    }
}
