/*
 * Supplies the grid of live covers. Each cell shows the cached cover, or a default picture, scaled
 * to a square sized from the screen height, with a play icon and the wrapped live name drawn over
 * a dark strip. A click checks the network and is ignored while LLPractice.Retrivingliveinfo is
 * true. Member-only lives are also checked with the server through CheckLogin before
 * getliveAsyncTask starts. The context passed in must be the LLPractice activity, because it is
 * cast to that type.
 */
package org.Calmevan.LLPractice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    protected LLPractice llp;
    /**
     * Starts empty, so getCount is 0 before setData. setData keeps the given list object itself,
     * so later changes to that list show up here.
     */
    protected ArrayList<liveinfo> liveinfos = new ArrayList<liveinfo>();
    Resources res = LLPractice.getMe().getResources();
    public MyAdapter(Context context)
    {
        llp = (LLPractice) context;
    }
    public void setData(ArrayList<liveinfo> list)
    {
        liveinfos = list;
    }
    @Override
    public int getCount() {
        return liveinfos.size();
    }
    @Override
    public liveinfo getItem(int position) {
        return liveinfos.get(position);
    }
    @Override
    public long getItemId(int position) {
        return liveinfos.get(position)._id;
    }
    class ViewHolder
    {
        ImageView Img;
    }
    /**
     * Draws on a mutable ARGB_8888 copy of the scaled source: the play icon at 180 alpha near the
     * centre, a dark strip over the bottom third, and the name in yellow at one twelfth of the
     * height per line. The icon's height is used for both of its offsets.
     */
    Bitmap drawtext(Bitmap src, int Scaled_Height, String msg)
    {
        Bitmap bm1 = Bitmap.createScaledBitmap(src, Scaled_Height, Scaled_Height, false);
        Bitmap bm2 = bm1.copy(Bitmap.Config.ARGB_8888, true);
        Canvas cv = new Canvas(bm2);
        Paint p = new Paint();
        Bitmap bm3 = BitmapFactory.decodeResource(llp.getResources(),R.drawable.liveplay);
        p.setAlpha(180);
        cv.drawBitmap(bm3, Scaled_Height/2-bm3.getHeight()/2,  Scaled_Height/2-bm3.getHeight()/2, p);
        p.setARGB(160, 0, 0, 0);
        cv.drawRect(0, Scaled_Height*2/3,Scaled_Height, Scaled_Height,p);
        p.setTextSize(Scaled_Height/12);
        p.setARGB(0xff, 0xff, 0xfa, 0x00);
        int size = msg.length();
        p.getFontMetrics();
        StringBuilder b = new StringBuilder();
        // The first baseline sits one text line below the top of the strip. For example, height
        // 240 gives a strip from 160, text size 20, a first line at 180 and the next at 200.
        int startY = Scaled_Height*2/3+Scaled_Height/12;
        // Wrap the name into lines; the last (possibly empty) line is drawn once all characters are consumed
        for(int i=0;;) {
            // A line is drawn once its measured width already exceeds 11/12 of the height, so it
            // can run one character past that width. An empty name draws one empty line and stops.
            if (p.measureText(b.toString()) > 11*Scaled_Height / 12 || i >= size) {
                cv.drawText(b.toString(), 0, startY, p);
                startY += Scaled_Height/12;
                b.delete(0,b.length());
                if(i>=size) break;
            }
            b.append(msg.charAt(i));
            i++;
        }
        cv.save(Canvas.ALL_SAVE_FLAG);
        cv.restore();
        return bm2;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(llp).inflate(R.layout.thissong, null);
            ImageView Im = (ImageView)convertView.findViewById(R.id.Cover);
            viewHolder.Img = Im;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        liveinfo liv = getItem(position);
        // With SongCount_in_single_page of 12 or more, a cell is a quarter of the available
        // height; otherwise it is height/2.5. For example, 1000 px gives 250 or 400.
        int SizeHeight = llp.getAvailbleScreenHeight();
        int Scaled_Height;
        if(LLPractice.SongCount_in_single_page>=12)
            Scaled_Height = SizeHeight/4;
        else
            Scaled_Height = (int)(SizeHeight/2.5);
        Bitmap bm1;
        if(llp==null)
        {
            bm1 = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(llp.getResources(),R.drawable.defaultcover),
                    Scaled_Height,Scaled_Height,false);
            viewHolder.Img.setImageBitmap(bm1);
        }
        else
        {
            // The path is a plain concatenation, so mFileDirectory must end with a separator. A
            // missing or undecodable file makes decodeFile return null, and the default cover is
            // used instead.
            String s = LLPractice.mFileDirectory+liv.Cover_filename;
            File file = new File(s);
            Bitmap bm = BitmapFactory.decodeFile(file.getPath(),null);
            Bitmap bm2;
            if(bm != null)
                bm2 = drawtext(bm,Scaled_Height,liv.live_name);
            else
            {
                bm = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(llp.getResources(),R.drawable.defaultcover),
                        Scaled_Height,Scaled_Height,false);
                bm2 = drawtext(bm,Scaled_Height,liv.live_name);
            }
            viewHolder.Img.setImageBitmap(bm2);
        }
        return convertView;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // No usable network blocks opening a live and shows the no-WiFi message.
        if(Helpers.NetHelper.getNetWorkType(llp) == Helpers.NetHelper.NETWORKTYPE_INVALID)
        {
            Toast.makeText(llp, res.getString(R.string.err_download_no_wifi), Toast.LENGTH_LONG).show();
            return;
        }
        // Clicks do nothing while LLPractice.Retrivingliveinfo is true, so no new live fetch
        // starts during that time.
        if(!LLPractice.Retrivingliveinfo)
        {
            if(liveinfos.get(position).memberonly)
            {
                if(!LLPractice.logininfo.getislogin()) {
                    Toast.makeText(LLPractice.getMe(),res.getString(R.string.err_notlogin),Toast.LENGTH_LONG).show();
                    return;
                }
                // Member-only lives need both the local login flag and a server check. If succeed
                // is false, the user is logged out locally. A null or unparsable reply shows the
                // generic error. The live is looked up by position again after the check
                // completes.
                new CheckLogin()
                {
                    @Override
                    protected void onPostExecute(String result) {
                        try {
                            if(result==null)
                            {
                                Toast.makeText(LLPractice.getMe(),res.getString(R.string.err_generic_fail),Toast.LENGTH_LONG).show();
                                return;
                            }
                            JSONObject jo = new JSONObject(result);
                            if(jo.getBoolean("succeed"))
                                new getliveAsyncTask().execute(liveinfos.get(position).live_id);
                            else
                            {
                                LoginUtils.Logout();
                                Toast.makeText(LLPractice.getMe(),res.getString(R.string.err_notlogin),Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            Toast.makeText(LLPractice.getMe(),res.getString(R.string.err_generic_fail),Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                    }
                }.execute("");
            }
            else
                new getliveAsyncTask().execute(liveinfos.get(position).live_id);
        }
    }
    public void onClick(View v)
    {
    }
}
