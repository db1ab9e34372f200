/*
 * Builds and imports portrait packs. makeportraitpack requires the Portraits folder on external
 * storage to hold exactly nine PNG-named files. It writes an index JSON listing them and zips the
 * folder into Cards.zip with a fixed archive comment. processcustom unzips a pack from external
 * storage into the cache dir, reads the index and rescales each listed image in place to 152 by
 * 152 PNG. Failures that stop either step surface as PortraitException.
 */
package org.Calmevan.LLPractice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomPortrait {
	/**
	 * Index file name, written by makeportraitpack and read back by processcustom after unzipping,
	 * so both sides use this one constant.
	 */
	static final String JS = "Protraits.json";
	/**
	 * Same canonical-path containment test: true only for paths strictly under base, false on
	 * IOException.
	 */
	private static boolean isInsideDir(File base, File target) {
		try {
			return target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Adds resFile to the archive and recurses into folders. Entry names are the path below the
	 * starting point, e.g. folder a holding b.png gives a/b.png. Only files become entries, so
	 * empty folders are dropped.
	 */
	private static void zipFile(File resFile, ZipOutputStream zipout, String rootpath)
			throws FileNotFoundException, IOException {
		// A blank rootpath adds no leading separator, so top-level files are named by their file
		// name alone.
		rootpath = rootpath + (rootpath.trim().length() == 0 ? "" : File.separator)
				+ resFile.getName();
		if (resFile.isDirectory()) {
			File[] fileList = resFile.listFiles();
			for (File file : fileList) {
				zipFile(file, zipout, rootpath);
			}
		} else { 
			byte buffer[] = new byte[4096];
			int realLength;
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(resFile), 4096);
			zipout.putNextEntry(new ZipEntry(rootpath));
			while ((realLength = in.read(buffer)) != -1) {
				zipout.write(buffer, 0, realLength);
			}
			in.close();
			zipout.flush();
			zipout.closeEntry();
		}
	}
	/**
	 * Writes every top-level file into a new archive at zipFile, overwriting it. The comment is
	 * set before close because it is written when the stream finishes.
	 */
	private static void zipFiles(File[] resFileList, File zipFile, String comment) throws IOException { 
		ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(
				zipFile), 4096));
		for (File resFile : resFileList) {
			zipFile(resFile, zipout, "");
		}
		zipout.setComment(comment);
		zipout.close();
	}
	static void makeportraitpack(Context context) throws PortraitException{
		JSONArray ja = new JSONArray();
		String Dict = "Portraits";
		String Path = Environment.getExternalStorageDirectory().getPath()+File.separator+Dict;
		File Dir = new File(Path);
		// Fails before listing whether the folder is missing or the name is a plain file.
		if(!Dir.exists() || !Dir.isDirectory()){
			PortraitException ex = new PortraitException("Destination Dir unaccessable");
			ex.fillInStackTrace();
			throw ex;
		}
		File[] list = Dir.listFiles();
		// Counts every entry in the folder, including subfolders and any earlier Protraits.json or
		// Cards.zip, so the folder must hold the nine images only.
		if(list.length != 9){
			PortraitException ex = new PortraitException("Number of Pictures != 9");
			ex.fillInStackTrace();
			throw ex;
		}
		for(int i=0;i<9;i++){
			// Only the name is checked for "png" anywhere, e.g. a.png or png_a.jpg both pass; the
			// contents are not inspected.
			if(!list[i].getName().contains("png")){
				PortraitException ex = new PortraitException("Picture is not a PNG format");
				ex.fillInStackTrace();
				throw ex;
			}
			try{
				JSONObject jo = new JSONObject();
				jo.put("portrait", list[i].getName());
				ja.put(jo);
			}catch(JSONException e){
				PortraitException ex = new PortraitException("Error Parsing JS");
				ex.fillInStackTrace();
				throw ex;
			}			
		}
		try {
			FileOutputStream fos = new FileOutputStream(Path+File.separator+JS);
			byte[] towrite = ja.toString().getBytes();
			// The index is written as the JSON text followed by one extra zero byte.
			byte[] towrite_plus_zero = new byte[towrite.length+1];
			System.arraycopy(towrite, 0, towrite_plus_zero, 0, towrite.length);
			towrite_plus_zero[towrite_plus_zero.length-1] = 0;
			fos.write(towrite_plus_zero);
			fos.close();
		} catch (IOException e) {
			PortraitException ex = new PortraitException("Error Creating JS");
			ex.fillInStackTrace();
			throw ex;
		}
		// Listed again after the index is written, so the archive holds Protraits.json beside the
		// nine images; Cards.zip is created only after this listing.
		File[] toZip = new File(Path).listFiles();
		try {
			File zipfile = new File(Path+File.separator+"Cards.zip");
			String comment = "LLP\u0377\ufffd\ufffd";
			zipFiles(toZip,zipfile,comment);
		}catch(IOException e){
			PortraitException ex = new PortraitException("Error Packing Zip");
			ex.fillInStackTrace();
			throw ex;
		}
	}
	static void processcustom(Context context,String zipfile) throws PortraitException{
		// Ends in a separator, as Unzip and the Path+name joins below require.
		String Path = context.getCacheDir().getPath()+File.separator+"Portraits"+File.separator;
		// zipfile is a path relative to the external storage root.
		String zipfullpath = Environment.getExternalStorageDirectory().getPath()+File.separator+zipfile;
		Unzip(zipfullpath,Path); // Unzipping To Path
		// Find JS and rescale every listed portrait
		try{
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(Path+JS)));
			String x;
			String s ="";
			// Lines are joined without their line breaks before being parsed as one JSON array.
			while((x=br.readLine())!=null)
				s+=x;
			br.close();
			JSONArray ja = new JSONArray(s);

			for(int i=0;i<ja.length();i++){
				String filename = ((JSONObject)(ja.get(i))).getString("portrait");
				// Names that resolve outside the cache folder are skipped without failing the
				// import.
				if(!isInsideDir(new File(Path), new File(Path+filename)))
					continue;
				// Stretched to 152 x 152 whatever the aspect ratio, then written back over the
				// same file as PNG.
				Bitmap bm = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(Path+filename),152,152,false);
				FileOutputStream fos = new FileOutputStream(Path+filename);
				bm.compress(Bitmap.CompressFormat.PNG,100,fos);
				fos.close();
			}
		}catch(IOException | JSONException | NullPointerException e){
			// A listed portrait that is missing or can't be decoded gives a null bitmap
			PortraitException ex = new PortraitException("Error Unpacking Portraits");
			ex.fillInStackTrace();
			throw ex;
		}
	}

	/**
	 * targetDir must end with a separator, since entry names are appended directly. Entry errors
	 * are logged and the next entry is tried. A pack that can't be opened or read throws
	 * PortraitException, so no index from an earlier import is used.
	 */
	private static void Unzip(String zipFile, String targetDir)
	{
		try
		{
			int BUFFER = 4096; //这里缓冲区我们使用4KB，
			String strEntry; //保存每个zip的条目名称

			BufferedOutputStream dest = null; //缓冲输出流
			FileInputStream fis = new FileInputStream(zipFile);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry; //每个zip条目的实例
			while ((entry = zis.getNextEntry()) != null)
			{
				try
				{
					Log.i("Unzip: ","=" + entry);
					int count;
					byte data[] = new byte[BUFFER];
					strEntry = entry.getName();

					// Entry names are appended directly, e.g. .../Portraits/ plus a.png.
					File entryFile = new File(targetDir + strEntry);
					// Skip entries that would be written outside the target directory
					if (!entryFile.getCanonicalPath().startsWith(new File(targetDir).getCanonicalPath() + File.separator))
					{
						continue;
					}
					// Creates missing parent folders so entries in subfolders, e.g. sub/a.png, can
					// be written.
					File entryDir = new File(entryFile.getParent());
					if (!entryDir.exists())
					{
						entryDir.mkdirs();
					}

					FileOutputStream fos = new FileOutputStream(entryFile);
					dest = new BufferedOutputStream(fos, BUFFER);
					// zis.read reports the end at the close of the current entry, so each file
					// gets only its own bytes.
					while ((count = zis.read(data, 0, BUFFER)) != -1)
					{
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			zis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			PortraitException ex = new PortraitException("Error Unpacking Portraits");
			ex.fillInStackTrace();
			throw ex;
		}
	}
}
