/*
 * Holds static helpers that connect the app to its HTTP API and to local storage. Perform_Request
 * builds a signed GET or POST from a parameter map, Perform_Read_plain_text or the file writers
 * consume the response, InfoHelper turns the JSON into model objects, and StorageHelper caches
 * live lists and categories as files. LinkHelper supplies the endpoint strings, getNetWorkType
 * classifies the current connection, and ScreenSizeHelper converts between dp, px and sp. All
 * state is static and shared. The trace dump and every StorageHelper method resolve paths through
 * mContext, so mContext has to be set before any of them runs.
 */
package org.Calmevan.LLPractice;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers {
    /**
     * Static application context, read for the files directory by the trace dump and by
     * StorageHelper; left null, those paths throw NullPointerException.
     */
    static Context mContext;
    /**
     * Pool of five threads created when the class is first initialized and shared by the whole
     * process.
     */
    static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(5);
    static String mFileDirectory;

    static class NetHelper {
        /**
         * Codes returned by getNetWorkType: WAP is a mobile link with a default proxy host set,
         * and 2G and 3G split other mobile links by isFastMobileNetwork.
         */
        public static final int NETWORKTYPE_INVALID = 0;
        public static final int NETWORKTYPE_WAP = 1;
        public static final int NETWORKTYPE_2G = 2;
        public static final int NETWORKTYPE_3G = 3;
        public static final int NETWORKTYPE_WIFI = 4;
        static int Filecounts=0;

        /**
         * Maps the radio technology reported by TelephonyManager to slow (false) or fast (true),
         * using the bandwidth noted on each case. UNKNOWN and any type not listed fall to slow, so
         * they end up as 2G in getNetWorkType.
         */
        private static boolean isFastMobileNetwork(Context context) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false; // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true; // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true; // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true; // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true; // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true; // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true; // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true; // ~ 10-20 Mbps
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false; // ~25 kbps
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true; // ~ 10+ Mbps
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return false;
                default:
                    return false;
            }
        }

        /**
         * Returns one NETWORKTYPE code. No active network, or one not connected, gives INVALID,
         * and so does any type name other than WIFI or MOBILE. For example, a MOBILE link on LTE
         * with no proxy host gives 3G, while the same link with a proxy host gives WAP whatever
         * its speed.
         */
        public static int getNetWorkType(Context context) {
            int mNetWorkType;
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                String type = networkInfo.getTypeName();
                if (type.equalsIgnoreCase("WIFI")) {
                    mNetWorkType = NETWORKTYPE_WIFI;
                } else if (type.equalsIgnoreCase("MOBILE")) {
                    // The proxy check runs before the speed check, so a non-empty default proxy
                    // host decides WAP on its own.
                    String proxyHost = Proxy.getDefaultHost();

                    if (TextUtils.isEmpty(proxyHost)) {
                        mNetWorkType = (isFastMobileNetwork(context) ? NETWORKTYPE_3G
                                : NETWORKTYPE_2G);
                    } else {
                        mNetWorkType = NETWORKTYPE_WAP;
                    }
                } else {
                    mNetWorkType = NETWORKTYPE_INVALID;
                }
            } else {
                mNetWorkType = NETWORKTYPE_INVALID;
            }
            return mNetWorkType;
        }

        /**
         * Builds the request without sending it. Params are joined as key=value& in the map's
         * insertion order and appended directly to API, which in LinkHelper already ends in ?;
         * values are not URL-encoded here. Any Method other than the exact strings GET or POST
         * leaves req null, and null is returned.
         */
        static HttpRequest Perform_Request(LinkedHashMap<String,String> params, String API, String Method) {
            // For a logged-in user these two keys go into the caller's own map, so the map is
            // changed and a reused map carries them into later calls. New keys land after the
            // caller's keys, and a key already present keeps its place with the new value.
            if (LLPractice.logininfo.getislogin()) {
                params.put("timestamp", "" + new Date().getTime());
                params.put("logincookie", LLPractice.logininfo.getlogincookie());
            }
            String query_str = "";
            // Each key is also printed to standard output, followed by a space.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                System.out.print(entry.getKey()+" ");
                String Key=entry.getKey();
                query_str+=Key+"="+params.get(Key)+"&";
            }
            HttpRequest req = null;
            // Drops the trailing &; for example {a=1, b=2} becomes a=1&b=2, and an empty map gives
            // an empty query, so the URL is API alone.
            if (query_str.length() > 0)
                query_str = query_str.substring(0, query_str.length() - 1);
            switch (Method) {
                case "GET":
                    req = HttpRequest.get(API + query_str);
                    break;
                case "POST":
                    req = HttpRequest.post(API + query_str);
                    break;
            }
            if (req != null) {
                // X-sign is LoginUtils.GenSHA256 of the exact query string followed by the stored
                // token, so the query must not change after this point or the header no longer
                // matches the URL.
                String Xsign = LoginUtils.GenSHA256(query_str +
                        LLPractice.logininfo.getToken());
                req.header("X-sign", Xsign);
                req.userAgent("LLPractice-App");
                req.acceptCharset("UTF-8");
                // Only the connect timeout is set, at 3500 ms; no read timeout is set here.
                req.connectTimeout(3500);
            }
            return req;
        }

        /**
         * Reads the whole body and returns the lines joined with no separator, because readLine
         * strips line breaks. On any exception it writes a text trace to traces.txt and returns
         * null, so callers check for null instead of catching.
         */
        static String Perform_Read_plain_text(HttpRequest conn){
            String s;
            try {
                s = "";
                BufferedReader r = conn.bufferedReader();
                String i;
                while ((i = r.readLine()) != null) {
                    s += i;
                }
                r.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Trace format: class:message, then one "at : Class.method(File:line)" line per
                // frame, then a "Caused by" block of the same form for each nested cause.
                String Message="";
                Message=Message+ex.getClass().getName()+":"+ex.getMessage()+"\n";
                StackTraceElement[] el=ex.getStackTrace();
                int i;
                for(i=0;i<el.length;i++)
                    Message=Message+"at : "+el[i].getClassName()+"."+el[i].getMethodName()+
                            "("+el[i].getFileName()+":"+el[i].getLineNumber()+")\n";
                Throwable cause=ex.getCause();
                if(cause!=null)
                do{
                    el=cause.getStackTrace();
                    Message=Message+"Caused by : "+cause.getClass().getName()+":"+cause.getMessage()+"\n";
                    for(i=0;i<el.length;i++)
                        Message=Message+"at : "+el[i].getClassName()+"."+el[i].getMethodName()+
                                "("+el[i].getFileName()+":"+el[i].getLineNumber()+")\n";
                    cause=cause.getCause();
                }while (cause!=null);
                // Dump the trace to the app's private files; a partly written file is removed
                File file=new File(mContext.getFilesDir(),"traces.txt");
                FileOutputStream fos=null;
                try {
                    // FileOutputStream truncates the file, so each failure replaces the previous
                    // trace rather than appending to it.
                    fos=new FileOutputStream(file);
                    fos.write(Message.getBytes());
                    fos.flush();
                    fos.close();
                }catch (Exception e){
                    e.printStackTrace();
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    finally {
                        file.delete();
                    }
                }
                ex.printStackTrace();
                s = null;
            }
            return s;
        }

        /**
         * Streams the body directly into the file at path f, creating or overwriting it. On
         * failure it closes the stream, deletes the partial file and rethrows wrapped in
         * RuntimeException, so the caller gets either a complete file or an exception with the
         * partial file removed.
         */
        static void Perform_Write_to_file(HttpRequest conn, String f) throws RuntimeException {
            File file = new File(f);
            FileOutputStream fos=null;
            try {
                fos=new FileOutputStream(f);
                conn.receive(fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    file.delete();
                }
                throw new RuntimeException(e);
            }
        }

        /**
         * Buffers the whole body in memory, then writes it encrypted to f with a key from
         * AESUtils.getSecretKey called with the path string itself. On failure it deletes any file
         * at f and rethrows wrapped in RuntimeException.
         */
        static void Perforn_Write_to_crypted_file(HttpRequest conn,String f)throws RuntimeException{
            ByteArrayOutputStream s=new ByteArrayOutputStream();
            try {
                conn.receive(s);
                AESUtils.encryptToFile(AESUtils.getSecretKey(f),s.toByteArray(),f);
            }catch (Exception e){
                e.printStackTrace();
                try {
                    s.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    new File(f).delete();
                }
                throw new RuntimeException(e);
            }
        }


        /**
         * Returns a GET for the video source only when info.supportVideoBG is set and the parse
         * endpoint answers with succeed true and a content.videoSrc; otherwise it returns null.
         * The parse call runs synchronously through Perform_Read_plain_text, so this method blocks
         * on network I/O.
         */
        static HttpRequest get_youku_video(liveinfo info) {
            HttpRequest request=null;
            if (info.supportVideoBG){
                HttpRequest request1 = HttpRequest.get(
                        LinkHelper.API_youkuVideo(info.YoukuVideoBG));
                try {
                    String JSON=Perform_Read_plain_text(request1);
                    if (JSON != null) {
                        JSONObject jo=new JSONObject(JSON);
                        // getBoolean throws if succeed is absent; that JSONException is caught
                        // below and the result stays null.
                        if (jo.getBoolean("succeed")) {
                            String videosrc = jo.getJSONObject("content").getString("videoSrc");
                            request = HttpRequest.get(videosrc);
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            return request;
        }
    }

    /**
     * The API_ constants end in ?, so Perform_Request can append its query string directly.
     */
    static class LinkHelper{
        public static String API_getlive=
                "https://m.api.example/API/getlive?";
        public static String API_getFile=
                "https://m.api.example/API/fo?";
        public static String API_postComment=
                "https://m.api.example/API/postcomment?";
        public static String API_getunread=
                "https://m.api.example/API/unread_count?";
        public static String API_notification=
                "https://m.api.example/API/get_notification?";
        public static String API_checklogin=
                "https://m.api.example/API/checkLogin?";
        public static String API_getuserinfo=
                "https://m.api.example/API/user_info?";
        public static String API_getlivelist=
                "https://m.api.example/API/getlivelist?";
        public static String API_getcatagory=
                "https://m.api.example/API/getcategory?";
        public static String API_Search=
                "https://m.api.example/API/search?";
        public static String API_Clearunread=
                "https://m.api.example/API/clear_unread?";
        public static String API_addFavorite=
                "https://m.api.example/API/addFavorite?";
        public static String API_getFavorites=
                "https://m.api.example/API/getFavorites?";
        public static String API_delFavorite=
                "https://m.api.example/API/delFavorite?";
        public static String API_likeLive=
                "https://m.api.example/API/likeLive?";
        /**
         * The offset is fixed at 0, so this link always addresses the first batch of comments.
         */
        public static String getCommentlink(String live_id) {
            return "https://m.api.example/API/getcomments?live_id=" + live_id + "&offset=0";}
        public static String getcoverlink(String Filename){
            return "https://m.api.example/upload/"+Filename;}
        public static String getPortraitLink(String Portrait){
            return "https://m.api.example/upload/"+Portrait;}
        public static String getUserInfoLink(int UID){
            return "https://m.api.example/API/user_info?uid="+UID;}
        public static String API_youkuVideo(String youkuTag){
            return "https://m.api.example/API/parse_youku/" + youkuTag;
        }
    }

    /**
     * Live lists are stored as plain JSON; the category list is AES-encrypted.
     */
    static class StorageHelper{
        //元数据储存模式
        static void local_storeliveinfo(JSONObject jo,String filename){
            // Deletes the old file before writing jo's JSON text. Failures are only logged, so a
            // failed write can leave no file at all.
            try {
                new File(mContext.getFilesDir().getPath() + File.separator + filename).delete();
                FileOutputStream fos = new FileOutputStream(mContext.getFilesDir().getPath() + File.separator + filename);
                byte[] b = jo.toString().getBytes();
                fos.write(b, 0, b.length);
                fos.close();
            }catch (Exception e){e.printStackTrace();}
        }

        /**
         * Reads back what local_storeliveinfo wrote: an object whose content array holds live
         * entries. A missing or unparsable file gives an empty list, never null.
         */
        static ArrayList<liveinfo> local_readliveinfo(String filename){
            ArrayList<liveinfo> list;
            try {
                File f=new File(mContext.getFilesDir().getPath() + File.separator + filename);
                byte[] b=new byte[(int)f.length()];
                FileInputStream fis=new FileInputStream(f);
                fis.read(b);
                fis.close();
                JSONObject jo=new JSONObject(new String(b));
                JSONArray ja=jo.getJSONArray("content");
                list=InfoHelper.Readliveinfos(ja);
            }catch (Exception e){e.printStackTrace();list=new ArrayList<>();}
            return list;
        }

        /**
         * Encrypts the category array with a key from AESUtils.getSecretKey named by this class's
         * name, and local_readcatagory asks for the same name. The old file is deleted before the
         * write, so a failed write leaves no cache.
         */
        static void local_storecatagory(JSONArray ja){
            new File(mContext.getFilesDir().getPath() + File.separator + "localcat.json").delete();
            try {
                FileOutputStream fos = new FileOutputStream(mContext.getFilesDir().getPath() + File.separator + "localcat.json");
                byte[] b = ja.toString().getBytes();
                b=AESUtils.encrypt(b,
                        AESUtils.getSecretKey(StorageHelper.class.getName()));
                fos.write(b, 0, b.length);
                fos.close();
            }catch (Exception e){e.printStackTrace();}
        }

        /**
         * Decrypts localcat.json and rebuilds it through getcatagories, so the result includes the
         * two synthetic leading entries. A missing or corrupt file, or any parse failure, returns
         * null.
         */
        static catagory[] local_readcatagory(){
            catagory[] catagorys;
            try {
                byte[] b=AESUtils.decryptfromFile(
                        AESUtils.getSecretKey(StorageHelper.class.getName()),
                        mContext.getFilesDir().getPath() + File.separator + "localcat.json");
                JSONArray ja=new JSONArray(new String(b));
                catagorys=InfoHelper.getcatagories(ja);
            }catch (Exception e){e.printStackTrace();catagorys=null;}
            return catagorys;
        }

        /**
         * Writes only the five fields that ReadOneSongInfo requires, under content; memberonly and
         * the other fields are not kept. An entry whose put throws is skipped and the rest are
         * still added.
         */
        static JSONObject parse_liveinfo_JSON(ArrayList<liveinfo> list) {
            JSONObject jo1 = new JSONObject();
            JSONArray ja = new JSONArray();
            for (liveinfo i : list) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("live_id", i.live_id);
                    jo.put("live_name", i.live_name);
                    jo.put("artist", i.artist);
                    jo.put("level", i.level);
                    jo.put("cover_path", i.Cover_filename);
                    ja.put(jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                jo1.put("content", ja);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jo1;
        }
    };

    static class InfoHelper{
        /**
         * Returns null if content is absent. If a later field is missing, the partly filled
         * userinfo is still returned, because it was created before the failing read.
         */
        public static userinfo getDetailedUserInfo(JSONObject jo){
            JSONObject jo1;
            userinfo i = null;
            try{
                jo1=jo.getJSONObject("content");
                i=new userinfo();
                i.portrait_filename=jo1.getString("avatar_path");
                i.username=jo1.getString("username");
                i.total_comments=jo1.getInt("total_comment");
                i.post_count=jo1.getInt("post_count");
                i.totalclicks=jo1.getInt("total_click");
                i.UID=jo1.getInt("id");
            }catch(JSONException e) {e.printStackTrace();}
            return i;
        }

        /**
         * Builds one CommentElement per entry in content.items, with the author fields taken from
         * the nested user object. Any missing field makes the whole result null rather than a
         * partial list.
         */
        public static ArrayList<CommentElement> getComments(JSONObject jo){
            ArrayList<CommentElement> list;
            try {
                JSONArray ja = jo.getJSONObject("content").getJSONArray("items");
                list=new ArrayList<>();
                for (int j = 0; j < ja.length(); j++) {
                    JSONObject jo2 = ja.getJSONObject(j);
                    CommentElement element = new CommentElement();
                    element.content = jo2.getString("content");
                    element.commentdate = jo2.getString("comment_date");
                    element.cmtid = jo2.getInt("id");
                    JSONObject jousr = jo2.getJSONObject("user");
                    element.username = jousr.getString("username");
                    element.portrait_filename = jousr.getString("avatar_path");
                    element.uid = jousr.getInt("id");
                    list.add(element);
                }
            }catch (JSONException je){
                je.printStackTrace();
                list=null;
            }
            return list;
        }

        /**
         * Places two synthetic entries before the server's categories: index 0 is features (number
         * -1) and index 1 is newest (number -2). Each server category follows at index j+2 with
         * its name upper-cased, so a 3-element array gives a length of 5. Any exception returns
         * null.
         */
        public static catagory[] getcatagories(JSONArray ja){
            catagory[] catagorys;
            try {
                catagorys = new catagory[ja.length() + 2];
                catagory cfeature = new catagory();
                Resources res = LLPractice.getMe().getResources();
                cfeature.name = res.getString(R.string.catagory_features);
                cfeature.number = -1;
                catagory newest = new catagory();
                newest.name = res.getString(R.string.newest);
                newest.number = -2;
                catagorys[1] = newest;
                catagorys[0] = cfeature;
                for (int j = 0; j < ja.length(); j++) {
                    catagory c = new catagory();
                    JSONObject obj = ja.getJSONObject(j);
                    c.name = obj.getString("name").toUpperCase();
                    c.number = obj.getInt("id");
                    catagorys[j + 2] = c;
                }
            } catch (Exception e) {
                catagorys = null;
            }
            return catagorys;
        }

        /**
         * The five core fields are required and throw JSONException if absent, and memberonly is
         * optional. The remaining fields are read in order until the first missing one silently
         * ends the block, so every later field keeps its default.
         */
        private static liveinfo ReadOneSongInfo(JSONObject jo)throws IOException,JSONException{
            liveinfo info=new liveinfo();
            info.live_id=jo.getString("live_id");
            info.live_name=jo.getString("live_name");
            info.artist=jo.getString("artist");
            info.level=jo.getInt("level");
            info.Cover_filename=jo.getString("cover_path");
            if(jo.has("memberonly"))
                info.memberonly=jo.getBoolean("memberonly");
            try {
                info.click_count = jo.getInt("click_count");
                info.state = jo.getString("state");
                info.update_time = jo.getString("update_time");
                info.info = jo.getString("info");
                JSONObject jo1 = jo.getJSONObject("upload_user");
                info.uid = jo1.getInt("id");
                info.username = jo1.getString("username");
                info.userportrait=jo1.getString("avatar_path");
            }catch (JSONException e){}
            return info;
        }

        /**
         * Entries that fail to parse are logged and skipped, so the list can be shorter than the
         * array; it is never null.
         */
        static ArrayList<liveinfo> Readliveinfos(JSONArray ja) {
            ArrayList<liveinfo> infos = new ArrayList<>();
            if (ja.length() > 0) {
                for (int j = 0; j < ja.length(); j++) {
                    try {
                        infos.add(ReadOneSongInfo(ja.getJSONObject(j)));
                    }catch(IOException | JSONException e){e.printStackTrace();}
                }
            }
            return infos;
        }
    };

    /**
     * Converts between dp and px using the display density; adding 0.5f rounds non-negative
     * results to the nearest integer before the cast. For example, at density 2.0, dip2px(10) = 20
     * and px2dip(15) = (int)(7.5 + 0.5) = 8.
     */
    static class ScreenSizeHelper {
        public static int dip2px(Context context, float dipValue){
            float scale = context.getResources().getDisplayMetrics().density;
            return (int)(dipValue * scale + 0.5f);
        }
        public static int px2dip(Context context, float pxValue) {
            float scale = context.getResources().getDisplayMetrics().density;
            return (int)(pxValue / scale + 0.5f);
        }
        /**
         * Uses scaledDensity, which includes the user's font scale, so this differs from px2dip
         * when the font size is changed. For example, at scaledDensity 3.0, px2sp(40) =
         * (int)(13.33 + 0.5) = 13.
         */
        public static int px2sp(Context context, float pxValue) {
            float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
            return (int)(pxValue / fontScale + 0.5f);
        }
    }
}
