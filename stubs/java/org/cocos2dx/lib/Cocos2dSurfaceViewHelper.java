/*
 * Stand-in for the cocos2d-x game surface (the game engine, not served anywhere): performonCreate()
 * puts a plain surface, tagged "GameSurface", over the activity where the game would draw.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class Cocos2dSurfaceViewHelper {
	private final Activity activity;

	private Cocos2dSurfaceViewHelper(Activity activity) {
		this.activity = activity;
	}

	public static Cocos2dSurfaceViewHelper getHelper(Context context) {
		return new Cocos2dSurfaceViewHelper((Activity) context);
	}

	public void performonCreate() {
		TextView surface = new TextView(activity);
		surface.setTag("GameSurface");
		surface.setBackgroundColor(Color.rgb(20, 20, 40));
		surface.setTextColor(Color.WHITE);
		surface.setGravity(Gravity.CENTER);
		surface.setText("GAME");
		activity.addContentView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
