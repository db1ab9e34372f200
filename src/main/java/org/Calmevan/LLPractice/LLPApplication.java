/*
 * Application subclass whose four lifecycle callbacks call the framework implementation and log a
 * debug line under the tag "Tag". It also holds a static progress dialog and a flag set through
 * setShouldDisplayLicense.
 */
package org.Calmevan.LLPractice;

import android.app.Application;
import android.app.ProgressDialog;
import android.util.Log;

import java.util.Random;

public class LLPApplication extends Application {
    //锁
    private Object BitmapPoolObj=new Object();
    private int maxPicnum;
    private boolean firstrun;
    private Random r=new Random();
    /**
     * Public and static, so any class can assign or read this dialog without an Application
     * instance.
     */
    static public ProgressDialog pd_update;
    @Override
    public void onCreate(){
        Log.d("Tag", "Application onCreate");
        super.onCreate();
    }
    @Override
    public void onTrimMemory(int level){
        super.onTrimMemory(level);
        Log.d("Tag", "Application onTrim");
    }
    @Override
    public void onLowMemory(){
        super.onLowMemory();
        Log.d("Tag", "Application onLowMem");
    }
    @Override
    public void onTerminate(){
        super.onTerminate();
        Log.d("Tag", "Application onTerm");
    }
    /**
     * Assigns the caller's value to firstrun on every call, replacing any earlier value.
     */
    public void setShouldDisplayLicense(boolean should_display)
    {
        firstrun=should_display;
    }
}
