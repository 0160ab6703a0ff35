/*
 * Static helpers shared across the app: HTTP GET and HEAD requests with ten-second connect and
 * read timeouts, checks of network, storage and screen state, a point-in-polygon test, a device
 * identifier, push registration intents, and error reporting to ACRA that the public flag
 * sendHandledExceptions switches on. Each HTTP helper builds its own DefaultHttpClient, so no
 * connection state is shared between calls. Callers such as Stations.load chain getHttpResponse
 * and getHttpInputStream: the first throws on a non-200 status, and the second buffers the body
 * into a stream that can be read. Most helpers throw their exceptions to the caller, but a few
 * catch them and only log, or return a default.
 */
package com.renvolia.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.UUID;

import org.acra.ErrorReporter;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Utils
{	
	// --------------------------------------------------------------------------------------------------------------------------------------------
	// ============================================================================================================================================
	//
	//   Public fields
	// 
	// ============================================================================================================================================
	// --------------------------------------------------------------------------------------------------------------------------------------------					
	
	public static boolean sendHandledExceptions = false;
	
	// --------------------------------------------------------------------------------------------------------------------------------------------
	// ============================================================================================================================================
	//
	//   Private constants
	// 
	// ============================================================================================================================================
	// --------------------------------------------------------------------------------------------------------------------------------------------		

	private final static String TAG = Utils.class.getSimpleName();
	/**
	 * Both timeouts are in milliseconds, so connecting and each wait for data are limited to ten
	 * seconds.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 10000;
	
	// --------------------------------------------------------------------------------------------------------------------------------------------
	// ============================================================================================================================================
	//
	//   Public Static Methods
	// 
	// ============================================================================================================================================
	// --------------------------------------------------------------------------------------------------------------------------------------------					
	
	public static String getVersionName(Context context, Class<?> cls)
	{
		// Stays null when the package manager cannot find the package.
		String versionName = null;
		try 
		{
		    ComponentName comp = new ComponentName(context, cls);
		    // ComponentName takes its package name from the context, so this reads the versionName
		    // of the app that owns the context.
		    PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
		    versionName = pinfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {}
		return versionName;
	}
	
	public static String getCurrentTimestamp()
	{
		// Milliseconds since the Unix epoch, as a decimal string.
		return String.valueOf((new Date()).getTime());
	}
	
	/**
	 * The path argument is used only to create the directory, so filename must already be the full
	 * path. Any existing file is deleted, and a new one is then given a fixed size of size bytes;
	 * errors are logged and not thrown.
	 */
	public static void createMediaFile(String filename, String path, int size)
	{
		// create directory
		File mediaDirectory = new File(path);
		if (mediaDirectory.exists()==false)
		{
            mediaDirectory.mkdirs();
        }
		
    	// create media file so it can be downloaded
    	File mediaFile = new File(filename);
    	if (mediaFile.exists()==true)
    	{
    		Log.d(TAG, filename + " exists so delete it");
    		mediaFile.delete();
        }
    	
    	 // RandomAccessFile to download file
        try 
        {
        	Log.d(TAG, "Creating " + filename + " file [BEGIN]");
			RandomAccessFile newDownloadingMediaFile = new RandomAccessFile(filename , "rw");
			// The file is set to its full size up front, so data can later be written at any
			// offset.
			newDownloadingMediaFile.setLength(size);
			newDownloadingMediaFile.close();
			Log.d(TAG, "Creating " + filename + " file [END]");
		} 
        catch (Exception e) 
		{
			Log.e(TAG, "Cannot create stream file : " + e.getMessage());
		}
	}
			
	public static boolean isNetworkConnected(Context context) 
	{
	    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    // Returns true if either Wi-Fi or mobile data is connected. Other network types are not
	    // checked, so a device connected only through them gives false.
	    return (wifi!=null && wifi.isConnected()) ? true : ((mobile!=null && mobile.isConnected()) ? true : false);
	}
	
	public static boolean isNetworkWiFi(Context context) 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Only the CONNECTED state counts; CONNECTING, for example, gives false.
	    if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()==NetworkInfo.State.CONNECTED)
	    {
	        return true;
	    }
	    return false;
	}
	
	public static boolean isSDCardMounted() 
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
	}
	
	public static boolean isLocationInPolygon(Location location, String locationPolygon)
	{
		boolean isInPolygon = false;
		
		// A null or empty polygon means no area restriction, so any location, even a null one, is
		// inside. A non-empty polygon with a null location gives false.
		if (locationPolygon==null || locationPolygon.length()==0)
		{
			isInPolygon = true;
		}
		else
		{
			if (location!=null)
			{
				double currentLatitude = location.getLatitude();  
				double currentLongitude = location.getLongitude();
				  
				// extract required coordinates from polygon
				int startIdx = locationPolygon.indexOf("{")+1;
				int endIdx = locationPolygon.indexOf("}");
				// Only the text between the first "{" and the first "}" is used.
				String pointList = locationPolygon.substring(startIdx, endIdx);
						
				// get lat/lng points
				String[] pointArray = pointList.split(",*[ ]");
				  
				// Values alternate latitude then longitude, so an even count is expected. For "{1
				// 2, 3 4}" the split on zero or more commas followed by one space gives 1, 2, 3,
				// 4, which makes latitudes {1, 3} and longitudes {2, 4}.
				double[] latitudeList = new double[pointArray.length/2];
				double[] longitudeList = new double[pointArray.length/2];
				  
				int longIdx = 0;
				int latIdx = 0;
				for (int i=0; i<pointArray.length; i++)
				{
					if (i%2==0)
					{
						latitudeList[latIdx] = Double.parseDouble(pointArray[i]);
						latIdx++;
					}
					else
					{
						longitudeList[longIdx] = Double.parseDouble(pointArray[i]);
						longIdx++;
					}
				}
				  
				// Ray casting: each edge crossed flips the inside/outside state
				int noOfCoords = longitudeList.length;
				int next = 0;
				// Starting prev at the last vertex makes the first edge run from the last vertex
				// to the first, which closes the polygon.
				int prev = noOfCoords - 1;
				for ( ; next<noOfCoords; prev = next++)
				{
					// An edge counts when its two end longitudes lie on opposite sides of the
					// point and the point's latitude is below the edge's latitude at that
					// longitude. Because the longitudes then differ, the division is never by
					// zero. Worked example: for the square (0,0), (0,2), (2,2), (2,0) and the
					// point (1,1), only the edge from (2,2) to (2,0) matches, since 1 < 2, so
					// there is one flip and the result is true.
					if (((longitudeList[next] > currentLongitude) != (longitudeList[prev] > currentLongitude)) && 
						(currentLatitude < (latitudeList[prev]-latitudeList[next]) * (currentLongitude-longitudeList[next]) / 
						 (longitudeList[prev]-longitudeList[next]) + latitudeList[next]))
					{
						isInPolygon = !isInPolygon;
					}
				}					    
			}
		}
		
		return isInPolygon;
	}
	
	public static int getScreenOrientation(Activity activity) 
	{
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    int orientation;
	    // Equal width and height is reported as square, before portrait and landscape are
	    // compared.
	    if (display.getWidth() == display.getHeight()) 
	    {
	        orientation = Configuration.ORIENTATION_SQUARE;
	    } 
	    else 
	    { 
	        if(display.getWidth() < display.getHeight()) 
	        {
	            orientation = Configuration.ORIENTATION_PORTRAIT;
	        } 
	        else 
	        { 
	             orientation = Configuration.ORIENTATION_LANDSCAPE;
	        }
	    }
	    return orientation;
	}
	
	public static void sendHttpGetRequest(String httpUrl)
	{
		Log.d(TAG, "sendHttpGetRequest (" + httpUrl + ")");		
		
		final String _httpUrl = httpUrl;
		// Runs on a new thread so the caller is not blocked. The request is fire-and-forget: the
		// response body is not read, failures are swallowed, and a null or empty URL still starts
		// a thread that does nothing.
		new Thread(new Runnable() {
		    public void run() {
		    	if (_httpUrl!=null && _httpUrl.length()>0)
		    	{
					try
					{
						URL url = new URL(_httpUrl);              
					    HttpGet httpRequest = new HttpGet(url.toURI());
		
					    HttpParams httpParameters = new BasicHttpParams();	
					    // Set the timeout in milliseconds until a connection is established.
						HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
						// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
						HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);					    
		
					    DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
					    HttpResponse response = httpclient.execute(httpRequest);
					    if (response!=null)
					    {
					    	Log.d(TAG, "Response: " + String.valueOf(response.getStatusLine()));
					    }
					    // Shutting down the connection manager releases the connection of this
					    // client, which is used only once.
					    httpclient.getConnectionManager().shutdown();
				    }
					catch (Exception e) {}
		    	}
		    }
		}).start();
	}
	
	/**
	 * Reads the whole body line by line, joins the lines with "\n" and consumes the entity stream.
	 * Any failure returns "Error".
	 */
	public static String logHTTPResponse(HttpResponse response)
	{
		String result = "Error";
		try
		{
			InputStream in = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		    StringBuilder text = new StringBuilder();
		    String line;
		    while ((line = reader.readLine()) != null) {
		    	text.append(line + "\n");
		    }
		    in.close();
		    result =  text.toString();
		}
		catch (Exception e) {}		
		return result;
	}
		
	public static String getDeviceId(Context context)
	{
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the text "null", so the hashCode calls
		// below never see null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);

		// The high 64 bits of the UUID come from the hash of the Android ID, and the low 64 bits
		// combine the device ID hash, shifted into the upper half, with the SIM serial hash. The
		// same three inputs always give the same identifier.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString(); 
	}
	
	public void registerForPushNotifications(Context context, String senderEmail) 
	{
	    final Intent registrationintent = new Intent("com.google.android.c2dm.intent.REGISTER");
	    // The PendingIntent is passed as the "app" extra to the registration service.
	    registrationintent.putExtra("app", PendingIntent.getBroadcast(context, 0,
	        new Intent(), 0));
	    registrationintent.putExtra("sender",senderEmail);
	    registrationintent.setPackage("com.google.android.gsf"); // service intents must be explicit since Android 5
	    context.startService(registrationintent);
	}
	
	public void unregisterForPushNotifications(Context context)
	{
	    final Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
	    unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	    unregIntent.setPackage("com.google.android.gsf"); // as above
	    context.startService(unregIntent);
	}
	
	public static void handleAcraException(Exception exception)
	{
		// Reporting happens only while the public flag is true; otherwise the exception is dropped
		// without logging.
		if (sendHandledExceptions==true)
		{
			try
			{
				ErrorReporter.getInstance().handleSilentException(exception);
				Log.e(TAG, "Logging exception [" + exception.getMessage() + "]");
			}
			catch (NoClassDefFoundError e) 
			{
				Log.e(TAG, "Add ACRA JAR file to enable exception logging [" + e.getMessage() + "]");
			}
			catch (Exception e) 
			{
				Log.e(TAG, "Exception [" + e.getMessage() + "]");
			}
		}
	}	
	
	public static InputStream getHttpInputStream(HttpResponse response) throws Exception
	{
		// Throws on a null response or a non-200 status instead of returning null, so callers
		// never get a stream for an error page.
		if (response==null)
	    {
	    	Log.e(TAG, "response == null");
	    	throw new Exception("response == null");
	    }
		else if (response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
		{
			Log.e(TAG, "Status [" + response.getStatusLine() + "]");
			throw new Exception("Status [" + response.getStatusLine() + "]");
		}
		 
		HttpEntity entity = response.getEntity();
	    // BufferedHttpEntity reads a non-repeatable body fully into memory, and the returned
	    // stream then reads from that memory copy.
	    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	    
	    return bufHttpEntity.getContent();
	}
	
	public static HttpResponse getHttpResponse(String urlText) throws Exception
	{
		// A badly formed URL throws URISyntaxException here, before any request is made.
		URI uri = new URI(urlText);
		
		try 
		{
			// The host lookup result is discarded and UnknownHostException is ignored, so an
			// unknown host shows up as the exception thrown by execute below.
			InetAddress.getByName(uri.getHost());
		} 
		catch (UnknownHostException e) {}
				
		HttpGet httpRequest = new HttpGet(uri);
				
		HttpParams httpParameters = new BasicHttpParams();	
		
	    // Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);		
			
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		// execute throws on I/O errors and timeouts, and those exceptions go to the caller
		// unchanged.
		HttpResponse response = httpclient.execute(httpRequest);			
	    if (response==null)
	    {
	    	Log.e(TAG, urlText + " not found");
	    	throw new Exception(urlText + " not found");
	    }
		else if (response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
		{
			Log.e(TAG, urlText + " [" + response.getStatusLine() + "]");
			throw new Exception(urlText + " [" + response.getStatusLine() + "]");
		}
		 
		return response;
	}
	
	/**
	 * The value of noCache is not read, so any call to this overload sends the no-cache header;
	 * otherwise it matches the one-argument version.
	 */
	public static HttpResponse getHttpResponse(String urlText, boolean noCache) throws Exception
	{
		URI uri = new URI(urlText);
		
		try 
		{
			InetAddress.getByName(uri.getHost());
		} 
		catch (UnknownHostException e) {}
				
		HttpGet httpRequest = new HttpGet(uri);
				
		httpRequest.setHeader("Cache-Control", "no-cache, no-store");

		HttpParams httpParameters = new BasicHttpParams();	
		
	    // Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);			
			
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		HttpResponse response = httpclient.execute(httpRequest);			
	    if (response==null)
	    {
	    	Log.e(TAG, urlText + " not found");
	    	throw new Exception(urlText + " not found");
	    }
		else if (response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
		{
			Log.e(TAG, urlText + " [" + response.getStatusLine() + "]");
			throw new Exception(urlText + " [" + response.getStatusLine() + "]");
		}
		 
		return response;		
	}	
	
	public static Header[] getResponseHeaders(String urlText) throws Exception
	{
		Header[] headers = null;
		
		URI uri = new URI(urlText);
		
		try 
		{
			InetAddress.getByName(uri.getHost());
		} 
		catch (UnknownHostException e) {}
				
		// A HEAD request, so only headers come back and no body is downloaded.
		HttpHead httpRequest = new HttpHead(uri);
		
		HttpParams httpParameters = new BasicHttpParams();	
		
	    // Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);		
			
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		HttpResponse response = httpclient.execute(httpRequest);
		// The status code is not checked, so the headers of an error response are returned as
		// well; a null response gives null.
		if (response!=null)
		{
			headers = response.getAllHeaders();
		}
	    else
	    {
	    	Log.e(TAG, "getResponseHeaders: " + urlText + " not found");
	    }
		 		
		return headers;
	}
	
	public static String getResponseHeader(String urlText, String headerName) throws Exception
	{		
		URI uri = new URI(urlText);
		
		try 
		{
			InetAddress.getByName(uri.getHost());
		} 
		catch (UnknownHostException e) {}
				
		HttpHead httpRequest = new HttpHead(uri);
		
		HttpParams httpParameters = new BasicHttpParams();	
		
	    // Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);		
			
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		
		HttpResponse response = httpclient.execute(httpRequest);
		if (response!=null)
		{
			// Only the first header with that name is returned; null means the response was null
			// or had no such header.
			Header header = response.getFirstHeader(headerName);
			if (header!=null)
			{
				return header.getValue();
			}
		}
	    else
	    {
	    	Log.e(TAG, "getResponseHeader: " + urlText + " not found");
	    }
		 		
		return null;
	}		
}
