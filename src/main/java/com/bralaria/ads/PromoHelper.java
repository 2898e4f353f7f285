package com.bralaria.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoHelper {	
	
	public static boolean checkWhetherExists(Context context, String pkgname){
		PackageInfo packinfo = null;
		try {
			packinfo = context.getPackageManager().getPackageInfo(
					pkgname, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (packinfo == null)
			return false;

		else
			return true;
	
	}	
	public void announceInstalledT(String advertiseId, String trackId) {
		String params = AppConnector.getURLParams();
		try {
			String result = CookieUrlConnection.connectToURL("http://apt.qumi.com/api/sdk"
					+ AdConstants.QM_INSTALLED_ANNOUNCE_PATH, params
					+ "&ad_id=" + advertiseId + "&track_id=" + trackId + "&"
					+ "from=banner" + "&");
			if(result!=null)
			{
				JSONObject joResult = new JSONObject(result);
				String state = joResult.getString("state");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void alertstart(final String appId,final String trackId) {
		String params = AppConnector.getURLParams();
		
		try {
			CookieUrlConnection.connectToURL(
					"http://cfg.qumi.com/api/sdk/stat/downstarted?", params
							+ "&ad_id=" + appId + "&track_id=" + trackId + "&"
							+"from=banner" + "&");
		} catch (Exception e1) {
		}			
				
		
		return;	
	}
	public static void announceInstalledpop(String advertiseId, String trackId) {
		String params = AppConnector.getURLParams();
		try {
			CookieUrlConnection.connectToURL("http://cut.qumi.com/api/sdk/intercut/stat/installed?",
					params + "&ad_id="
					+ advertiseId + "&track_id=" + trackId + "&from="
					+ "intercut");
		} catch (Exception e) {
		}
	}
	public static void showToast(final Context context,final String text)
	{
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	public  static boolean fileexist( Context context,final String AppName)
	{
		File file;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{File sdCardDir = Environment.getExternalStorageDirectory();
		String path="/"+AppName+".apk";
		file = new File(sdCardDir, path);
		}
		else{
			file=new File(context.getFilesDir().getPath(),File.separator+AppName+".apk");
			}
		if(file.exists()==true)
		{
			return true;
		}
		return false;
	}
	public static int getNextAdIndex( Context mContext,JSONArray ads,int start)throws JSONException {

		for (int j = 0; j < ads.length(); j++) {
			int n;
			n = j + start;
			if (n >= ads.length()) {
				n = n - ads.length();
			}
			
			JSONObject ad = (JSONObject) ads.get(n);

			String packageName = ad.getString("package_name");
			
			String actname = "acts" + packageName + "acttime";

			PrefsStore mSharePreferenceUtil = new PrefsStore(mContext,"hmbanneractan");
			final long acttime= mSharePreferenceUtil.getLong(actname);
			boolean apkexist = PromoHelper.checkWhetherExists(mContext,packageName);
			if (acttime==1111111111l&& apkexist == false) {
				return n;
			}										
		}
		return -1;
	}
	public static void downimg( Context mContext, final String url)  {
		try{
		final String TEMP_STORGE_PATH_DIR = "/hm/";
		HttpURLConnection httpConn=null;
		  URL aURL = new URL(url);
          httpConn = (HttpURLConnection)aURL.openConnection();  
		  
          httpConn.setConnectTimeout(6000);
          httpConn.setDoInput(true);
          httpConn .connect();          
          InputStream is = httpConn.getInputStream();
    
		final String[] urlparam = new URL(url).toString().split("/");
		String TEMP_STORGE_PATH_FILE =TEMP_STORGE_PATH_DIR+urlparam[urlparam.length-1];;
		
        
        
        long nSize = httpConn.getContentLength();
        String path;
        File file;		
        boolean needDownload = true;
		//加载图片
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))//有储存卡
		{
		path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else{
			path = mContext.getFilesDir().getPath();
			}
		file = new File(path + TEMP_STORGE_PATH_FILE);
        
		if(file.exists()){  //判断存在的文件，

            FileInputStream fips = new FileInputStream(file);

            long size = fips.available(); //得到文件流的大小，是多大

            fips.close(); //关闭流

            if(size == nSize)//判断其大小是否符合要求，与实际大小一致。
                
            	{

                needDownload = false;
            }
            else
            {
                needDownload = false;
            }}else{
            	
            	//创建目录 
            	 File dir;
            		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))//有储存卡
            		 dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+TEMP_STORGE_PATH_DIR);
            		else
            		dir = new File(mContext.getFilesDir().getPath(),"/hm");
            		  
            		//可以创建多个目录。
            		  dir.mkdirs();
            }
		if(needDownload)
		{
		final Bitmap bmp = BitmapFactory.decodeStream(is);
		// 创建文件
		file.createNewFile();
		// 输出流
		FileOutputStream fops = new FileOutputStream(file);


		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// 将byte[] 的字节流生成为一个ByteArrayInputStream对象
		final ByteArrayInputStream bis = new ByteArrayInputStream(
				baos.toByteArray());

		// 将ByteArrayInputStream的对象转换成字节流的形式交有buf来装载

		final byte[] buf = new byte[bis.available()];

		// 当bis里面的数据全部装入buf结束。
		while (true) {
			final int read = bis.read(buf);
			if (read == -1) {
				break;
			}
			fops.write(buf, 0, read);
		}
		// 关闭缓存区
		if (null != bis)
			bis.close();
		// 关闭输出流
		if (null != fops)
			fops.close();
		}
		// 将本地文件解码成bitmap
		if(file.exists())
        {
		FileInputStream cached = new FileInputStream(file);
		 final Bitmap bitmap = BitmapFactory.decodeStream(cached);
		cached.close();}
		else{
		 final Bitmap bitmap = BitmapFactory.decodeStream(is);
		}
			          
		httpConn.disconnect();          
		is.close();
		}catch(Exception e){
			Log.i("hm","1001");
		}
	}
}
