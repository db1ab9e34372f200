/*
 * Sends a keyword search for 20 results from offset 0 as a GET request, and returns the raw
 * response text, or null on any failure. On the UI thread the JSON must have a true "succeed"
 * flag; its content.items array is then turned into liveinfo objects, and a CoversAsyncTask
 * subclass loads their covers before showing them in a grid dialog. One progress dialog spans both
 * tasks, and cvt records which of the two its cancel handler should stop. Every failure path ends
 * in the same generic error toast.
 */
package org.Calmevan.LLPractice;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches lives by keyword in a background task and shows the results
 * in a dialog when the task is completed.
 */

public class SearchAsyncTask extends AsyncTask<String, Integer, String> {
    /**
     * Stays null unless the search succeeded. That decides both what cancelling the dialog stops
     * and whether onPostExecute dismisses the dialog itself.
     */
    CoversAsyncTask cvt;
    ProgressDialog pd;
    /**
     * Read when the task object is created, so LLPractice.getMe() must already return a live
     * context at that point.
     */
    Resources res=LLPractice.getMe().getResources();
    @Override
    protected String doInBackground(String... Keyword) {
    	HttpRequest r=null;
        String s=null;
        try {
        	LinkedHashMap<String,String> params=new LinkedHashMap<String,String>();
			params.put("keyword", Keyword[0]);
			params.put("limit", "20");
			params.put("offset", "0");
			r=Helpers.NetHelper.Perform_Request(params, Helpers.LinkHelper.API_Search, "GET");
        	s=Helpers.NetHelper.Perform_Read_plain_text(r);
        } catch (Exception e) {
            // Null stands for any request or read failure, and onPostExecute turns it into the
            // error toast.
            return null;
        }
        return s;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result!=null) {
            try {
            	JSONArray ja;
                JSONObject jo=new JSONObject(result);
            	if (jo.getBoolean("succeed")) {
            		ja=jo.getJSONObject("content")
            				.getJSONArray("items");
            		ArrayList<liveinfo> infos=Helpers.InfoHelper.Readliveinfos(ja);
            		cvt=new CoversAsyncTask() {
                        @Override
                        protected void onPostExecute(ArrayList<liveinfo> result) {
                            // The cover task closes the shared progress dialog itself once the
                            // covers are loaded.
                            pd.dismiss();
                            Dialog d = new Dialog(LLPractice.getMe());
                            LayoutInflater li = LayoutInflater.from(LLPractice.getMe());
                            View v = li.inflate(R.layout.dialog_searchresult, null);
                            GridView gv = (GridView) v.findViewById(R.id.SearchResults);
                            // The same adapter fills the grid and handles its item clicks, and it
                            // is given the result dialog d.
                            MyAdapter_Closeable m = new MyAdapter_Closeable(LLPractice.getMe(), d);
                            m.setData(result);
                            gv.setAdapter(m);
                            gv.setOnItemClickListener(m);
                            d.setContentView(v);
                            d.setTitle("搜索结果");
                            d.show();
                        }
                    };
                    cvt.execute(infos);
            	} else {
                    // A well-formed reply with succeed false gets the same toast as a network
                    // failure.
                    Toast.makeText(LLPractice.getMe(), LLPractice.getMe().getResources().getString(R.string.err_generic_fail),Toast.LENGTH_SHORT).show();            		
            	}           
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(LLPractice.getMe(), LLPractice.getMe().getResources().getString(R.string.err_generic_fail),Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(LLPractice.getMe(), LLPractice.getMe().getResources().getString(R.string.err_generic_fail),Toast.LENGTH_SHORT).show();
        }
        // The dialog stays up, and cancels the cover loading, until the covers are in.
        if (cvt == null)
            pd.dismiss();
    }

    @Override
    protected void onPreExecute() {
        pd = ProgressDialog.show(LLPractice.getMe(), res.getString(R.string.wait), res.getString(R.string.wait));
        pd.setCancelable(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // After a successful search this stops the cover loading; before that, it stops
                // the search itself.
                if (cvt != null) {
                    cvt.cancel(true);
                } else {
                    SearchAsyncTask.this.cancel(true);
                }
            }
        });
    }
}
