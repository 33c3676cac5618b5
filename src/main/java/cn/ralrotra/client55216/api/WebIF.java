/*
 * Wraps HttpURLConnection for the app's network calls: fetching a JSON object by GET or form POST,
 * saving an image to a file or to a caller's stream, decoding an image into a Bitmap, and
 * uploading files as multipart/form-data. Each network method runs the same loop. It opens a
 * connection, either directly or through an HTTP proxy at proxyip port 80 depending on the shared
 * static proxy flag, then sends the request and reads the body, unwrapping gzip when the server
 * reports it. A plain IOException is retried up to three more times and may flip the proxy flag
 * for the next attempt, while a bad URL, a timeout or any other error ends the loop at once.
 * Failures reach the caller only as a plain Exception carrying a message, and the proxy flag keeps
 * its value across calls of all methods.
 */
package cn.ralrotra.client55216.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.ralrotra.client55216.json.JSONException;
import cn.ralrotra.client55216.json.JSONObject;
import cn.ralrotra.client55216.json.JSONTokener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

public class WebIF {
	/**
	 * URL请求超时时间（单位：毫秒，默认为：20秒）
	 */
	private static int timeout=20000;
	/**
	 * 是否使用代理模式
	 */
	private static boolean proxy=false;
	/**
	 * 代理服务器IP
	 */
	public static String proxyip="10.0.0.172";	
	
	/**
	 * 获取服务器端写出的JSON字符串对象。
	 * @param jsonurl JSON对象连接（可包含或不包含形如“funcname?parames”形式的URL参数请求）
	 * @return JSON对象，可进行进一步处理
	 * @throws Exception 
	 */
	public static JSONObject GetJSONObject(String jsonurl) throws Exception {
		if(jsonurl.indexOf("?")>0)
			return GetJSONObject(jsonurl.substring(0,jsonurl.indexOf("?")),jsonurl.substring(jsonurl.indexOf("?")+1));
		else
			return GetJSONObject(jsonurl,"");
	}
	
	/**
	 * 获取服务器端写出的JSON字符串对象。
	 * @param url JSON对象连接
	 * @param params 附带传递的参数信息，格式为形如“param1=value&param2=value...”的形式；为空时使用GET方式请求
	 * @return JSON对象，可进行进一步处理
	 * @throws Exception 
	 */
	public static JSONObject GetJSONObject(String url,String params) throws Exception {
		// Holds the message of the most recent failure; it is only used when the loop ends without
		// returning.
		String errmsg="";
		// A system property is process-wide, not tied to this connection.
		System.setProperty("http.keepAlive", "false");
		// Counts IOException failures. With the check icount<=3, failures 1 to 3 retry and the
		// fourth stops, so at most four requests are made.
		int icount=0;
		boolean repeat=true;
		while(repeat) {
			try {
				URL getUrl = new URL(url);
				HttpURLConnection conn=null;
				// The flag is read fresh on each pass, so a change made in the IOException handler
				// takes effect on the retry.
				if(proxy) {
					//通过代理方式发送请求
					conn = (HttpURLConnection) getUrl.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyip, 80)));
				} else {
					//不使用代理方式发送请求
					conn = (HttpURLConnection) getUrl.openConnection();
				}
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				
				//设置连接请求方式等属性
				if(!params.equals("")) {
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				} else {
					conn.setRequestMethod("GET");
				}
				conn.setUseCaches(false);
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty( "Accept-Encoding",  "gzip");
				// writeBytes keeps only the low byte of each char, so params must already be
				// URL-encoded ASCII; for example, "a=1&b=2" goes out unchanged.
				if(!params.equals("")) {
					// 获取URLConnection对象对应的输出流	
					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					// 发送请求参数
					wr.writeBytes(params);
					// flush输出流的缓冲
					wr.flush();
					wr.close();
				}
				// Opening the output stream for a POST already connects, and connect() then does
				// nothing; for GET the connection opens here.
				conn.connect();
				int code = conn.getResponseCode();
				// Any other code, including other 2xx codes, ends the loop without retry and
				// records the code in the message.
				if (code == 200) //当且仅当正确返回200状态信息时，才进行正常的数据处理！
				{
					InputStream is = conn.getInputStream();
					String contentEncoding=conn.getContentEncoding();
					// Accept-Encoding was set by hand, so a gzip reply is wrapped here; a missing
					// or different encoding is read as is.
					if(contentEncoding!=null && contentEncoding.equalsIgnoreCase("gzip")) {
						GZIPInputStream gzin=new GZIPInputStream(is);
						is=gzin;
					}
					// The parser reads straight from the stream as UTF-8. A body that is not one
					// JSON object surfaces as JSONException and is not retried.
					JSONTokener jt=new JSONTokener(new BufferedReader(new InputStreamReader(is,"UTF-8")));
					JSONObject rst=new JSONObject(jt);
					is.close();
					conn.disconnect();
					return rst;
				} 
				else {
					errmsg="服务器端返回错误状态："+code;
					conn.disconnect();
					repeat=false;
				}
			} catch (MalformedURLException e) {
				errmsg="网址错误："+e.getMessage();
				repeat=false;
			} catch (SocketTimeoutException e) { 
				// SocketTimeoutException is an IOException subtype, so it has to be caught before
				// the IOException clause. A timeout ends the loop without retry and leaves the
				// proxy flag unchanged.
				Log.d("ZhuiNetworkError", "SocketTimeoutException:" + e.getMessage() + ",当前proxy：" + proxy); 
				errmsg="连接服务器超时，请重试";
				repeat=false;
			} catch (IOException e) {
				Log.d("ZhuiNetworkError", "IOException:" + e.getMessage());
				icount++;
				if(icount<=3) { //重复执行3次
					repeat=true;
				} else {
					errmsg="网络连接错误，请确认您的网络是否正常。具体错误信息："+e.getMessage();
					repeat=false;
				}
				//尝试使用其他方式连接
				if((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable")>-1 || String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved")>-1) && !proxy){ //网络不可达、无解析码
					proxy = true;
				} else { //以上状态判断后，都直接禁用代理方式即可
					if(proxy) proxy = false;
				}
			} catch (JSONException e) {
				errmsg="数据解析错误："+e.getMessage();
				repeat=false;
			} catch (Exception e) {
				errmsg="出现错误："+e.getMessage();
				repeat=false;
			}
		}
		// Reached only after the loop stops without a return; the message is the one recorded by
		// the last failing pass.
		throw new Exception(errmsg);
	}
	
	/**
	 * 根据指定的URL网址，在本地下载存储网页图片文件。
	 * @param webpath 图片的网址
	 * @param filepath 图片文件存到本地的路径，会按照内容格式加入后缀名
	 * @return 存储在本地的文件全路径
	 * @throws Exception 
	 */
	public static String DownloadImageToFile (String webpath,String filepath) throws Exception {
		System.setProperty("http.keepAlive", "false");
		String fpath=filepath;
		int icount=0;
		boolean repeat=true;
		String errmsg="";
		while(repeat) {
			try
			{
				URL url = new URL(webpath);
				HttpURLConnection conn=null;
				if(proxy) {
					//通过代理方式发送请求
					conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyip, 80)));
				} else {
					//不使用代理方式发送请求
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty( "Accept-Encoding",  "gzip");
				conn.connect();
				int code=conn.getResponseCode();
				// Read before the status check because it drives the suffix choice below.
				String contentType=conn.getContentType();
				if (code == 200) //当且仅当正确返回200状态信息时，才进行正常的图片数据处理！
				{
					InputStream is = conn.getInputStream();
	    			String contentEncoding = conn.getContentEncoding();    			
	    			if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
	    				is = new GZIPInputStream(is);
	    			}
	    			//按照内容格式加入后缀名
	    			fpath=filepath;
	    			// The suffix comes from the end of the Content-Type: "image/png" gives ".png"
	    			// and "image/jpeg" gives ".jpeg". A type with trailing parameters, or any
	    			// other format, adds nothing. The returned path is always the one actually
	    			// written.
	    			if(contentType.toLowerCase().endsWith("png"))
	    				fpath+=".png";
	    			else if(contentType.toLowerCase().endsWith("jpg"))
	    				fpath+=".jpg";
	    			else if(contentType.toLowerCase().endsWith("jpeg"))
	    				fpath+=".jpeg";
	    			else if(contentType.toLowerCase().endsWith("bmp"))
	    				fpath+=".bmp";
	    			else if(contentType.toLowerCase().endsWith("gif"))
	    				fpath+=".gif";
	    			
	    			// FileOutputStream creates or overwrites the file, so an earlier download with
	    			// the same path and suffix is replaced.
	    			File file = new File(fpath);
	    			FileOutputStream fos=new FileOutputStream(file);
	    			// Copies in chunks of up to 5000 bytes. Each read may return fewer, so only
	    			// tmpint bytes are written per pass; for example, a 12000-byte body needs at
	    			// least three reads.
	    			byte[] block=new byte[5000];
	    			int tmpint=0;
	    			while ((tmpint = is.read(block)) != -1) {
	    				fos.write(block, 0, tmpint);
	    			}
	    			fos.flush();
	    			fos.close();
	    			is.close();
	    			conn.disconnect();
					return fpath;
				}
				else {
					errmsg="服务器端返回错误状态："+code;
					conn.disconnect();
					repeat=false;
				}
			}
			catch (MalformedURLException e) {
				errmsg="网址错误："+e.getMessage();
				repeat=false;
			} catch (SocketTimeoutException e) { 
				Log.d("ZhuiNetworkError", "SocketTimeoutException:" + e.getMessage() + ",当前proxy：" + proxy); 
				errmsg="连接服务器超时，请重试";
				repeat=false;
			} catch (IOException e) {
				Log.d("ZhuiNetworkError", "IOException:" + e.getMessage());
				icount++;
				if(icount<=3) { //重复执行3次
					repeat=true;
				} else {
					errmsg="网络连接错误，请确认您的网络是否正常。具体错误信息："+e.getMessage();
					repeat=false;
				}
				//尝试使用其他方式连接
				if((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable")>-1 || String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved")>-1) && !proxy){ //网络不可达、无解析码
					proxy = true;
				} else { //以上状态判断后，都直接禁用代理方式即可
					if(proxy) proxy = false;
				}
			} catch (Exception e) {
				errmsg="出现错误："+e.getMessage();
				repeat=false;
			}
		}
		throw new Exception(errmsg);
	}
	
	/**
	 * 根据指定的URL网址，返回位Bitmap对象的图片文件。
	 * @param urlPath 图片的网址
	 * @return 解码后的Bitmap对象
	 * @throws Exception 
	 */
	public static Bitmap ImageShow(String urlPath)
			throws Exception {
		System.setProperty("http.keepAlive", "false");
		int icount=0;
		boolean repeat=true;
		String errmsg="";
        while(repeat) {
        	Bitmap bitmap=null;
			try
			{
				URL url = new URL(urlPath);
				HttpURLConnection conn=null;
				if(proxy) {
					//通过代理方式发送请求
					Log.d("CheckNewService", "ImageShow Proxy Mode"); 
					conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyip, 80)));
				} else {
					//不使用代理方式发送请求
					Log.d("CheckNewService", "ImageShow No Proxy Mode");
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				
				conn.setDoInput(true);
				// There is no status check here. For an error status, HttpURLConnection throws
				// from getInputStream, and the IOException retry path below handles it. No
				// Accept-Encoding is set, so the body goes to the decoder as received.
				InputStream is = conn.getInputStream();
    			// decodeStream returns null when the bytes cannot be decoded, and that null is
    			// handed back to the caller.
    			bitmap = BitmapFactory.decodeStream(is);
    			is.close();
    			conn.disconnect();
    			return bitmap;
			} catch (MalformedURLException e) {
				errmsg="网址错误："+e.getMessage();
				repeat=false;
			} catch (SocketTimeoutException e) { 
				Log.d("ZhuiNetworkError", "SocketTimeoutException:" + e.getMessage() + ",当前proxy：" + proxy); 
				errmsg="连接服务器超时，请重试";
				repeat=false;
   		    } catch (IOException e) {
   		    	Log.d("ZhuiNetworkError", "IOException:" + e.getMessage());
   		    	icount++;
   		    	if(icount<=3) { //重复执行3次
   		    		repeat=true;
   				} else {
   					errmsg="网络连接错误，请确认您的网络是否正常";
   					repeat=false;
   				}
   				//尝试使用其他方式连接
   				if((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable")>-1 || String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved")>-1) && !proxy){ //网络不可达、无解析码
   					proxy = true;
   				} else { //以上状态判断后，都直接禁用代理方式即可
   					if(proxy) proxy = false;
   				}
   		    } catch (Exception ex) {
				errmsg="Exception ex："+ex.getMessage();
				repeat=false;
			} 
        }
        throw new Exception(errmsg);
	}

	/**
	 * 缓存管理中的文件下载。可下载较大的文件。
	 * @param webpath 图片的网址
	 * @param fs 二进制文件操作流，下载完成后关闭
	 * @throws Exception 
	 */
	public static void DownloadImageToCacheFile (String webpath,FileOutputStream fs) throws Exception {
		System.setProperty("http.keepAlive", "false");
		int icount=0;
		boolean repeat=true;
		String errmsg="";
		while(repeat) {
			try
			{
				URL url = new URL(webpath);
				HttpURLConnection conn=null;
				if(proxy) {
					//通过代理方式发送请求
					conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyip, 80)));
				} else {
					//不使用代理方式发送请求
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty( "Accept-Encoding",  "gzip");
				conn.setRequestProperty("Connection", "Close");//使用非持久连接，将连接由长连接转换为短连接
				conn.connect();
				int code=conn.getResponseCode();
				if (code == 200) //当且仅当正确返回200状态信息时，才进行正常的图片数据处理！
				{
					InputStream is = conn.getInputStream();
	    			String contentEncoding = conn.getContentEncoding();    			
	    			if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
	    				is = new GZIPInputStream(is);
	    			}
	    			// A retry starts the file again, so bytes of a failed attempt are not kept.
	    			fs.getChannel().truncate(0);
	    			// FileChannel.truncate also moves a position beyond the new size back to it,
	    			// so the copy below starts at byte 0.
	    			byte[] block=new byte[5000];
	    			int tmpint=0;
	    			while ((tmpint = is.read(block)) != -1) {
	    				fs.write(block, 0, tmpint);
	    			}
	    			fs.flush();
	    			// The caller's stream is closed here after a full copy and cannot be reused.
	    			// On failure this method leaves it open for the caller.
	    			fs.close();
	    			is.close();
	    			conn.disconnect();
					return;
				}
				else {
					errmsg="服务器端返回错误状态："+code;
					conn.disconnect();
					repeat=false;
				}
			}catch (MalformedURLException e) {
				errmsg="网址错误："+e.getMessage();
				repeat=false;
			} catch (SocketTimeoutException e) { 
				Log.d("ZhuiNetworkError", "SocketTimeoutException:" + e.getMessage() + ",当前proxy：" + proxy); 
				errmsg="连接服务器超时，请重试";
				repeat=false;
			} catch (IOException e) {
				Log.d("ZhuiNetworkError", "IOException:" + e.getMessage());
				icount++;
				if(icount<=3) { //重复执行3次
					repeat=true;
				} else {
					errmsg="网络连接错误，请确认您的网络是否正常。具体错误信息："+e.getMessage();
					repeat=false;
				}
				//尝试使用其他方式连接
				if((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable")>-1 || String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved")>-1) && !proxy){ //网络不可达、无解析码
					proxy = true;
				} else { //以上状态判断后，都直接禁用代理方式即可
					if(proxy) proxy = false;
				}
			} catch (Exception e) {
				errmsg="出现错误："+e.getMessage();
				repeat=false;
			}
		}
		throw new Exception(errmsg);
	}

	/**
	 * 向指定URL地址批量上传文件
	 * @param path URL地址
	 * @param params 传递的参数信息
	 * @param files 上传文件（可以是一个或多个）
	 * @return 批量上传的回馈JSON对象
	 * @throws Exception 错误信息
	 */
	public static JSONObject PostFile(String path, String params, FormFile[] files) throws Exception {
		System.setProperty("http.keepAlive", "false");
		String errormsg="";
		int icount=0;
		boolean repeat=true;
        while(repeat) {
			try
			{
				URL url = new URL(path);
				HttpURLConnection conn=null;
				if(proxy) {
					//通过代理方式发送请求
					conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyip, 80)));
				} else {
					//不使用代理方式发送请求
					conn = (HttpURLConnection) url.openConnection();
				}
				// Uploads get a 2*60*1000 = 120000 ms (two-minute) connect and read timeout instead of
				// the shared 20-second one.
				conn.setConnectTimeout(2*60*1000);
				conn.setReadTimeout(2*60*1000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Close");//使用非持久连接，将连接由长连接转换为短连接
				conn.setRequestProperty("Charset", "UTF-8");
				// The same boundary appears in the Content-Type header and between body parts, and
				// it must not occur inside any part's data.
				String BOUNDARY = "7d4a6d158c9sf";
				conn.setRequestProperty("Content-Type", "multipart/form-data" + "; boundary=" + BOUNDARY);
				// The connection is opened before the body is built; getOutputStream below streams
				// the multipart body over it.
				conn.connect();
				DataOutputStream outStream=null;
				StringBuilder sb = new StringBuilder();
				// Each "name=value" pair becomes a text part. split drops trailing empty strings,
				// so "a=" yields one element and is skipped, as is "a=b=c" with three. Values are
				// URL-decoded, so "x%20y" is sent as "x y".
				String[] pv=params.split("&");
				for (String val:pv) {
					String[] tmpv=val.split("=");
					if(tmpv.length==2){
						sb.append("--" + BOUNDARY + "\r\n");
						sb.append("Content-Disposition: form-data; name=\"" + tmpv[0] + "\"" + "\r\n\r\n");
						sb.append(URLDecoder.decode(tmpv[1],"UTF-8"));
						sb.append("\r\n");
					}
				}
				outStream = new DataOutputStream(conn.getOutputStream());
				// getBytes() uses the platform default charset, so decoded non-ASCII values are
				// encoded that way.
				outStream.write(sb.toString().getBytes());
				// 发送文件数据
				for (FormFile file : files) {
					outStream.writeBytes("--" + BOUNDARY + "\r\n");
					outStream.writeBytes("Content-Disposition: form-data;" + "name=\"" + file.getFormname() + "\";" + "filename=\""
							+ URLEncoder.encode(file.getFilname()) + "\"\r\n");
					outStream.writeBytes("Content-Type: " + file.getContentType() + "\r\n\r\n");
					outStream.write(file.getData(), 0, file.getData().length);
					outStream.writeBytes("\r\n");
				}
				// The boundary followed by "--" marks the end of the multipart body.
				outStream.writeBytes("--" + BOUNDARY + "--" + "\r\n");
				outStream.flush();
				outStream.close();
				// 得到响应码
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream is = conn.getInputStream();
	    			String contentEncoding = conn.getContentEncoding();    			
	    			if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
	    				is = new GZIPInputStream(is);
	    			}
	    			JSONTokener jt=new JSONTokener(new BufferedReader(new InputStreamReader(is,"UTF-8")));
	    			JSONObject rf=new JSONObject(jt);
	    			is.close();
	    			conn.disconnect();
					return rf;
				}
				else {
					errormsg="服务器端返回错误状态："+conn.getResponseCode();
					conn.disconnect();
					repeat=false;
				}
			} catch (MalformedURLException e) {
				errormsg="网址错误："+e.getMessage();
				repeat=false;
			} catch (SocketTimeoutException e) { 
				errormsg="连接服务器超时："+e.getMessage();
				repeat=false;
			} catch (IOException e) {
				// A retry rebuilds and resends the complete multipart body, including every file.
				icount++;
				if(icount<=3) { //重复执行3次
					repeat=true;
				} else {
					errormsg="网络连接错误，请确认您的网络是否正常";
					repeat=false;
				}
				//尝试使用其他方式连接
				if((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable")>-1 || String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved")>-1) && !proxy){ //网络不可达、无解析码
					proxy = true;
				} else { //以上状态判断后，都直接禁用代理方式即可
					if(proxy) proxy = false;
				}
			} catch (JSONException e) {
				errormsg="数据解析错误："+e.getMessage();
				repeat=false;
			} catch (Exception e) {
				errormsg="出现错误："+e.getMessage();
				repeat=false;
			}
        }
        throw new Exception(errormsg);
	}
}
