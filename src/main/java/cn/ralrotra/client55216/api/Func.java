/*
 * Helpers for list and widget images. An MD5 hex digest of an image URL names a file in the app's
 * files directory, and setViewImage and the background download task share that naming. A cached
 * file is decoded directly; a missing one is downloaded on a background task and then decoded,
 * with the app icon as the fallback on failure. The remaining methods return new bitmaps:
 * grayscale, rounded corners, or a rendered Drawable.
 */
package cn.ralrotra.client55216.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import cn.ralrotra.client55216.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/** 
 * ClassName:Func<br/> 
 * Description: 公用功能函数
 */
public class Func {

	/**
	 * 用于字符串参数进行MD5哈希，出错时返回空字符串
	 * @param strMsg
	 * @return
	 */
	public static  String EncodeMD5Hex(String strMsg)   
	{   	
		 String s=null; 
		    char hexDigits[]={   
		    '0','1','2','3','4','5','6','7','8','9',   
		    'a','b','c','d','e','f'};             
		    try   
		    {   
		        MessageDigest md=   
		        MessageDigest.getInstance("MD5");   
		        // The digest covers the string's US-ASCII bytes, so the same URL always gives the
		        // same cache name.
		        md.update(strMsg.getBytes("US-ASCII"));   
		        byte tmp[]=md.digest();            
		        char str[]=new char[16*2];   
		        int k=0;   
		        for(int i=0; i<16; i++){            
		            byte byte0=tmp[i];  
		             // Each digest byte becomes two lowercase hex digits, high nibble first. The
		             // mask after the unsigned shift drops the sign bits of the widened byte, so
		             // byte 0xA3 gives "a3"; 16 bytes fill the 32 chars.
		             str[k++]=hexDigits[byte0>>>4 & 0xf];   
		             str[k++]=hexDigits[byte0 & 0xf];                 
		        }   
		        s=new String(str);             
		    }   
		    catch(Exception e)   
		    {   
		        e.printStackTrace();   
		        s="";   
		    }   
		    return s;   
		}   
	/**
	 * 设置图片,如本地有，则本地加载，如没有，则从网络拉去
	 * @param context
	 * @param IV
	 * @param URL
	 */
	public static void setViewImage(Context context, ImageView IV, String URL)
	{
		try
		{	
			// ImageDownloadTask uses this same key, so a file written by either path is found by
			// the other.
			String cachekey="ZHUI_ICONCACHE_"+EncodeMD5Hex(URL);
			File file=context.getFileStreamPath(cachekey);
			// A zero-length file counts as absent and leads to a new download.
			if(file.exists()&&file.length()>0)
			{
				FileInputStream in = context.openFileInput(cachekey);
				Bitmap bitmap=BitmapFactory.decodeFile(context.getFileStreamPath(cachekey).getAbsolutePath());
				in.close();
				IV.setImageBitmap(bitmap);
			}
			else
			{
				//异步下载图片
				new Func.ImageDownloadTask().execute(URL,IV,context);
			}
		}
		catch(Exception e)
		{
			// Any failure leaves the ImageView showing whatever it had before.
			return;
		}
	}
	
	//远程图片下载异步操作，用于过程中不影响其他操作功能
	private static class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
		/**
		 * Set on the background thread and read in onPostExecute on the UI thread, so each task
		 * instance serves a single view.
		 */
		private ImageView IV=null;
		//后台执行
	    @Override
	    protected Bitmap doInBackground(Object... params)
	    {
	    	
	    	Log.d("CheckNewService", (String) params[0]);
	    	// Parameters arrive in the order URL, ImageView, Context, matching the execute call in
	    	// setViewImage.
	    	IV=(ImageView) params[1];
	    	Context context=(Context)params[2];
			Bitmap bm=null;
	    	try
	    	{
				String cachekey="ZHUI_ICONCACHE_"+Func.EncodeMD5Hex((String) params[0]);
				File file=context.getFileStreamPath(cachekey);
				// The cache is checked again here, so a file written since setViewImage looked is
				// decoded instead of downloaded again.
				if(file.exists()&&file.length()>0)
				{
					FileInputStream in = context.openFileInput(cachekey);
					bm=BitmapFactory.decodeFile(context.getFileStreamPath(cachekey).getAbsolutePath());
					in.close();
				}
				else
				{
					// Opening the stream creates or truncates the file before the download. A failed
					// download deletes it, so no partial file stays cached, and the icon is shown.
					FileOutputStream out = context.openFileOutput(cachekey, Context.MODE_PRIVATE);
					try
					{
						WebIF.DownloadImageToCacheFile((String) params[0], out);
					}
					catch(Exception err)
					{
						out.close();
						file.delete();
						// Rethrowing sends control to the outer catch, which supplies the app
						// icon.
						throw err;
					}
					FileInputStream in = context.openFileInput(cachekey);
					bm=BitmapFactory.decodeFile(context.getFileStreamPath(cachekey).getAbsolutePath());
					in.close();
					
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				// The returned icon bitmap is what onPostExecute shows when the download or decode
				// fails.
				bm=((BitmapDrawable)context.getResources().getDrawable(R.drawable.icon)).getBitmap();
			}
	        return bm;
	    }
	 
	    //完成后
	    @Override
	    protected void onPostExecute(Bitmap bm)
	    {
	    	//显示
	    	IV.setImageBitmap(bm);
	    }
	}
	/**
	 * 把图片变成灰度图片
	 * @param bmpOriginal
	 * @return
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal)
	{
		
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();
        
        // RGB_565 has no alpha channel, so transparent pixels of the source end up opaque.
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps every colour to its luminance.
        cm.setSaturation(0);
        ColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);

       return bmpGrayscale;

   }  

	/**
	 * Drawable/图片变成Bitmap
	 * @param drawable 图片
	 * @return
	 */
	public static Bitmap drawableToBitmap(Drawable drawable)
	{  
		// Non-opaque drawables get ARGB_8888 to keep transparency, and opaque ones get the smaller
		// RGB_565. A drawable with no intrinsic size reports -1, which makes createBitmap throw.
		Bitmap bitmap= Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), 
		drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);  
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  
		drawable.draw(canvas);  
		return bitmap;  
	}  
	/**
	 * 灰度及圆角处理
	 * @param bmpOriginal
	 * @param pixels
	 * @return
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal, int pixels)
	{
		// The grayscale step runs first; the rounding step then outputs ARGB_8888, so the cut
		// corners are transparent even though the grayscale bitmap had no alpha.
		return toRoundCorner(toGrayscale(bmpOriginal),pixels);

   }  
	
	/**
	 * 图片圆角处理
	 * @param bmpOriginal 原图
	 * @param pixels 圆角弧度
	 * @return 圆角图片
	 */
	public static Bitmap toRoundCorner(Bitmap bmpOriginal, int pixels)
	{
		// The rounded rectangle is drawn as a mask, and SRC_IN then copies the source only where
		// the mask is opaque. The mask colour matters only for its alpha. pixels is both corner
		// radii, e.g. 10 on a 100x100 bitmap rounds each corner with a 10-pixel arc.
		Bitmap bitmap = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888); 
        Canvas canvas = new Canvas(bitmap); 
        final int color = 0xff424242; 
        final Paint paint = new Paint(); 
        final Rect rect = new Rect(0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight()); 
        final RectF rectF = new RectF(rect); 
        final float roundPx = pixels; 
        paint.setAntiAlias(true); 
        canvas.drawARGB(0, 0, 0, 0); 
        paint.setColor(color); 
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
        canvas.drawBitmap(bmpOriginal, rect, rect, paint); 
        return bitmap; 
	}  
	
	/**
	 * 把Drawable图片转成圆角图片
	 * @param Drawable 原图
	 * @param pixels 圆角弧度
	 * @return 圆角图片
	 */
	public static BitmapDrawable toRoundCorner(BitmapDrawable Drawable, int pixels)
	{
		Bitmap bitmap = Drawable.getBitmap();
		// Returns a new drawable around the rounded bitmap; the drawable passed in and its bitmap
		// are not modified.
		Drawable= new BitmapDrawable(toRoundCorner(bitmap,pixels));
		return Drawable;
			

  } 
}
