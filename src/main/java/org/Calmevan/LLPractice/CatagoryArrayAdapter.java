/*
 * Lists the categories in a dialog and wires the page controls of the LLPractice activity. A
 * category click stores the position in currentcatagory, rebinds the controls and loads that
 * category's saved page from pages[]. setNavigation attaches Refresh, NextPage, LastPage and Skip
 * listeners that read and change pages[currentcatagory] and call GetLivelist. When side is false,
 * GetLivelist is called with one of the negative constants instead of a category number. Each
 * listener first runs initAsync when catagories is still null.
 */
package org.Calmevan.LLPractice;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

class CatagoryArrayAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener {
	private LLPractice mActivity;
	/**
	 * Used in place of a category number when side is false: paging and Skip pass
	 * GET_LOCAL_VIDEOBG, and Refresh passes FETCH_REMOTE_VIDEOBG.
	 */
	static final int GET_LOCAL_VIDEOBG = -25252;
	static final int FETCH_REMOTE_VIDEOBG = -25253;

	Dialog d;
	
	public CatagoryArrayAdapter(Context context, int resource, String [] objects,Dialog d) {
		super(context, resource,objects);
		// context must be an LLPractice, or this cast throws ClassCastException.
		mActivity = (LLPractice)context;
		this.d = d;
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mActivity.catagories == null){
			mActivity.new initAsync().execute();
		}else{
			// currentcatagory is set before setNavigation, because the listeners read it each time
			// they fire. catagories and pages are indexed in parallel by position.
			mActivity.currentcatagory = position;
			setNavigation(true);
			mActivity.GetLivelist(mActivity.catagories[position].number,mActivity.pages[position]);
			String Label = "Catagory:"+mActivity.catagories[position].name;
			LLPractice.SendEventAnalytics(AnalActions.Catagory_navi,AnalActions.Action_NAVIGATION,Label,0L);
			d.dismiss();
			d = null;
			}
	}
	
	/**
	 * Calling this again replaces the earlier listeners, because setOnClickListener keeps only one
	 * listener per view.
	 */
	public static void setNavigation(final boolean side){
		final LLPractice llp = LLPractice.getMe();
		final Resources res = llp.getResources();
		final EditText ed = (EditText)llp.findViewById(R.id.Pagecount); 
		llp.findViewById(R.id.Refresh).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View w) {
				if (llp.catagories == null){
					llp.new initAsync().execute();
				}else{
					if (side)
						llp.GetLivelist(llp.catagories[llp.currentcatagory].number,llp.pages[llp.currentcatagory]);
					else
						llp.GetLivelist(FETCH_REMOTE_VIDEOBG, llp.pages[llp.currentcatagory]);
					}
			}
		});
		llp.findViewById(R.id.NextPage).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View w) {
				if (llp.catagories == null){
					llp.new initAsync().execute();
				}else{
					// A next page exists while songs remain after the current page. For example,
					// with 45 songs and 20 per page, page 2 leaves 45-40 = 5 and moves on, while
					// page 3 gives 45-60 and shows the last-page toast.
					if (llp.Total_Songnum_current - llp.pages[llp.currentcatagory]*LLPractice.SongCount_in_single_page <= 0){
						Toast.makeText(llp, (res.getString(R.string.err_lastpage)), Toast.LENGTH_SHORT).show();	
					}else{
						llp.pages[llp.currentcatagory]++;
						ed.setText(llp.pages[llp.currentcatagory]+"");
						if (side)
							llp.GetLivelist(llp.catagories[llp.currentcatagory].number,llp.pages[llp.currentcatagory]);
						else
							llp.GetLivelist(GET_LOCAL_VIDEOBG, llp.pages[llp.currentcatagory]);
						}
					}
			}
		});
		llp.findViewById(R.id.LastPage).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View w) {
				if (llp.catagories == null){
					llp.new initAsync().execute();
				}else{
					// Pages are numbered from 1, so page 1 cannot go back.
					if (llp.pages[llp.currentcatagory] <= 1){
						Toast.makeText(llp, (res.getString(R.string.err_firstpage)), Toast.LENGTH_SHORT).show();	
					}else{
						llp.pages[llp.currentcatagory]--;
						ed.setText(llp.pages[llp.currentcatagory]+"");
						if (side)
							llp.GetLivelist(llp.catagories[llp.currentcatagory].number,llp.pages[llp.currentcatagory]);
						else
							llp.GetLivelist(GET_LOCAL_VIDEOBG, llp.pages[llp.currentcatagory]);
						}
					}
			}
		});
		llp.findViewById(R.id.Skip).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View w) {
				String s = ed.getText().toString();
				try{
					if (llp.catagories == null){
						llp.new initAsync().execute();
					}else{
						// Text that is not a number throws NumberFormatException, which is caught
						// below and shows the same out-of-range toast.
						int i = Integer.parseInt(s);
						// Page i is accepted when i >= 1 and songs remain before it. With 45 songs
						// and 20 per page, 3 passes (45-40 = 5) and 4 fails (45-60).
						if ((llp.Total_Songnum_current - LLPractice.SongCount_in_single_page*(i-1) <= 0)||(i<1)){
							Toast.makeText(llp, (res.getString(R.string.err_page_outofrange)), Toast.LENGTH_SHORT).show();	
						}else{
							llp.pages[llp.currentcatagory] = i;
							if (side)
								llp.GetLivelist(llp.catagories[llp.currentcatagory].number,i);
							else
								llp.GetLivelist(GET_LOCAL_VIDEOBG, llp.pages[llp.currentcatagory]);
							}
						}
				}catch (Exception ex){
					Toast.makeText(llp, (res.getString(R.string.err_page_outofrange)), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
