/*
 * Carries out the install step of an app update on the handler's thread, driven by message codes.
 * START opens a wait dialog and sets the download path in the files directory. COMPLETE copies
 * that file into the cache, deletes the original, sets the FirstRun preference and opens the
 * package installer through a content URI. INTERRUPT shows an error whose OK button exits the
 * process. The static context must be set before any message arrives, and START must come before
 * COMPLETE, because only START assigns f.
 */
package org.Calmevan.LLPractice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

//Handles the messages of the update process.
public class UpdateHandler extends Handler {
	/**
	 * The shared instance is created when the class first loads, so the res field needs
	 * LLPractice.getMe() to be ready by then.
	 */
	static UpdateHandler Update=new UpdateHandler();
	Resources res=LLPractice.getMe().getResources();
	private String filename="update.apk";
	public static final int NOTIFY_PROGRESS=0;
	public static final int COMPLETE=1;
	public static final int INTERRUPT=2;
	public static final int START=3;
	/**
	 * Only START assigns it, which is why the failure paths check it for null before dismissing
	 * it.
	 */
	private static ProgressDialog pd;
	public File f;
	public static Context context;
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Accepted, but it changes nothing.
		case NOTIFY_PROGRESS:			
			break;
		case COMPLETE:
			if (f.exists()) {
				byte[] buffer=new byte[4096];
				// The package moves to the private cache, which UpdateProvider hands the installer
				try (FileInputStream fis=new FileInputStream(f);
						FileOutputStream fos=new FileOutputStream(context.getCacheDir().getPath()+File.separator+filename)) {
					int count;
					// Copies in 4096-byte chunks: a 10000-byte file is written as 4096, 4096 and
					// 1808 bytes before read returns -1.
					while((count=fis.read(buffer))!=-1)
					{
						fos.write(buffer, 0, count);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// A failed copy keeps the download and starts no installer
					if (pd != null) {
						pd.dismiss();
					}
					Toast.makeText(context,
							res.getString(R.string.err_generic_fail), Toast.LENGTH_LONG).show();
					break;
				}
				// The download is deleted only after the whole file has been copied.
				f.delete();
				SharedPreferences sp = context.getSharedPreferences(
						"Runconf", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed=sp.edit();
				// Saved before the installer opens, so the next launch reads FirstRun as true.
				ed.putBoolean("FirstRun", true);
				ed.commit();
				Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
				intent.setData(Uri.parse("content://"+UpdateProvider.AUTHORITY+"/"+filename));
				// The read grant lets the installer open the cached file through the provider.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);

				context.startActivity(intent);
			} else {
				if (pd != null) {
					pd.dismiss();
				}
				Toast.makeText(context,
						res.getString(R.string.err_download_canceled), Toast.LENGTH_LONG).show();
				
			}
			break;
		case INTERRUPT:
			AlertDialog al = new AlertDialog.Builder(context).create();
			al.setMessage(res.getString(R.string.err_generic_fail));
			al.setButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			});
			al.show();
			Toast.makeText(context, res.getString(R.string.err_nowifi), Toast.LENGTH_SHORT).show();
			break;
		case START:
			pd = ProgressDialog.show(context,res.getString(R.string.wait),res.getString(R.string.wait));
			f=new File(context.getFilesDir().getPath()+File.separator+filename);
			break;
		default:
			break;
		}
	}

}
