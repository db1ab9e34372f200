/*
 * Builds the favorites version of the cover grid. It keeps MyAdapter's sizing, default-cover
 * fallback and click handling, and overrides drawtext to write a localized manage hint under the
 * wrapped live name. getView repeats the parent's body, so every cover it produces goes through
 * this drawtext.
 */
package org.Calmevan.LLPractice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

class MyAdapter_Favorites extends MyAdapter
{
    public MyAdapter_Favorites(Context context) {
        super(context);
    }
    @Override
    Bitmap drawtext(Bitmap src, int Scaled_Height, String msg)
    {
        // Same layers as the parent: scaled copy, play icon, dark bottom strip and yellow text at
        // one twelfth of the height.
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
        // Resolved from the res field inherited from MyAdapter.
        String Message1 = res.getString(R.string.manage_live);
        int size = msg.length();
        p.getFontMetrics();
        StringBuilder b = new StringBuilder();
        int startY = Scaled_Height*2/3+Scaled_Height/12;
        // Wrap the name into lines, then add the "manage" hint below the last line
        for(int i=0;;) {
            // Lines break once the measured width exceeds 11/12 of the height, as in the parent.
            if (p.measureText(b.toString()) > 11*Scaled_Height / 12 || i >= size) {
                cv.drawText(b.toString(), 0, startY, p);
                startY += Scaled_Height/12;
                b.delete(0,b.length());
                if(i>=size) {
                    // The hint is drawn one line below the next free baseline, leaving a blank
                    // line between. For example, at height 240 a one-line name is drawn at 180 and
                    // the hint at 220.
                    cv.drawText(Message1,0,startY+Scaled_Height/12,p);
                    break;
                }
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
        int SizeHeight = llp.getAvailbleScreenHeight();
        int Scaled_Height;
        // Same sizing as MyAdapter: a quarter of the available height when 12 or more lives fit on
        // a page, otherwise height/2.5.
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
            // A cover file that is missing or cannot be decoded falls back to the default
            // drawable, which still gets the name and hint drawn over it.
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
}
