/*
 * Subclasses MyAdapter for grids shown inside a dialog: a tap dismisses that dialog, then
 * MyAdapter handles the tap as usual.
 */
package org.Calmevan.LLPractice;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

/**
 * A MyAdapter whose tap closes the dialog that holds the grid before opening the live.
 */
class MyAdapter_Closeable extends MyAdapter {
	private Dialog d;

	public MyAdapter_Closeable(Context context, Dialog d) {
		super(context);
		this.d = d;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Dismissed before MyAdapter handles the tap, so the dialog is gone whatever that handling
		// opens.
		d.dismiss();
		super.onItemClick(parent, view, position, id);
	}
}
