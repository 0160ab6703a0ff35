/*
 * Builds the request URLs for the app's server API by joining path segments onto a shared base
 * address. The base URL, app id and device id are static settings, set once through the setters
 * and placed after the endpoint name in every URL. They must be set before any getter runs,
 * because an unset one is concatenated as the text "null". Where a Location is taken, a missing
 * one becomes "0,0", and passwords go out as the MD5 hex string from md5.
 */
package com.bratebex.absolutelistenbase.utils;

import android.location.Location;
import android.util.Log;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class APIManager {
	
	
	private static final String TAG = APIManager.class.getSimpleName();
	/**
	 * The endpoint name is appended directly to this value, as in apiUrl + "init/", so it must end
	 * with a slash.
	 */
	private static String apiUrl;
	private static String appId;
	private static String deviceId;
	
	public static void setApiUrl(String url) {
		apiUrl = url;
	}
	public static void setAppId(String id) {
		appId = id;
	}
	public static void setDeviceId(String id) {
		deviceId = id;
	}
	
	
	
	/**
	 * The user segment is added only for a positive userId, at the end with its own leading slash.
	 * For example, userId 7 with no location ends the URL in "/0,0/7", while 0 or less ends it at
	 * the coordinates.
	 */
	public static String getInitUrl(Location currentLoc, int userId) {
		String tempUserId = "";
		if (userId > 0) {
			tempUserId = "/" + userId;
		}
		
		if (currentLoc == null) {
			Log.d(TAG, "Init URL: " + apiUrl + "init/" + deviceId + "/" + appId + "/" + "0,0" + "" + tempUserId);
			return apiUrl + "init/" + deviceId + "/" + appId + "/" + "0,0" + "" + tempUserId;
		} else {
			Log.d(TAG, "Init URL: " + apiUrl + "init/" + deviceId + "/" + appId + "/" + currentLoc.getLatitude() + "," + currentLoc.getLongitude() + "" + tempUserId);
			return apiUrl + "init/" + deviceId + "/" + appId + "/" + currentLoc.getLatitude() + "," + currentLoc.getLongitude() + "" + tempUserId;
		}
	}
	
	/**
	 * Only the username is URL-encoded; the password appears only as its MD5 digest.
	 */
	public static String getLoginUrl(Location currentLoc, String username, String password) {
		if (currentLoc == null) {
			return apiUrl + "login/" + deviceId + "/" + appId + "/" + "0,0" + "/" + URLEncoder.encode(username) + "/" + md5(password);
		} else {
			return apiUrl + "login/" + deviceId + "/" + appId + "/" + currentLoc.getLatitude() + "," + currentLoc.getLongitude() + "/" + URLEncoder.encode(username) + "/" + md5(password);
		}
	}
	
	public static String getLogoutUrl(int userId) {
		return apiUrl + "logout/" + deviceId + "/" + appId + "/" + userId;
	}
	
	public static String getResetUrl(String email) {
		return apiUrl + "reset/" + deviceId + "/" + appId + "/" + email;
	}
	
	public static String getEventUrl(String stationId, int eventTime) {
		return apiUrl + "event/" + deviceId + "/" + appId + "/" + stationId + "/" + eventTime;
	}
	
	/**
	 * Here the optional user segment carries a trailing slash and sits between stationId and
	 * eventTime. So userId 5 gives ".../station/5/eventTime/...", and a non-positive id gives
	 * ".../station/eventTime/...".
	 */
	public static String getInstreamUrl(String stationId, String eventTime, String slotId, String location, int userId, String quality, Location currentLoc) {
		String tempUserId = "";
		if (userId > 0) {
			tempUserId = userId + "/";
		}
		if (currentLoc == null) {
			return apiUrl + "instream/" + deviceId + "/" + appId + "/" + stationId + "/" + tempUserId + eventTime + "/" + slotId + "/" + location + "/" + quality + "/0,0";
		} else {
			return apiUrl + "instream/" + deviceId + "/" + appId + "/" + stationId + "/" + tempUserId + eventTime + "/" + slotId + "/" + location + "/" + quality + "/" + currentLoc.getLatitude() + "," + currentLoc.getLongitude();
		}
	}
	
	/**
	 * Only -1 means no user; 0 or any other value is appended as a user segment.
	 */
	public static String getPodcastListUrl(int userId){
		if(userId == -1){
			return apiUrl + "podcast/list/" + deviceId + "/" + appId;
		}else{
			return apiUrl + "podcast/list/" + deviceId + "/" + appId + "/" + userId;
		}
	}
	
	/**
	 * For userId -1 the user segment is filled with 0 rather than dropped, so the page number
	 * keeps its path position.
	 */
	public static String getPodcastChannelUrl(int objectId, int userId, int page){
		if(userId == -1){
			return apiUrl + "podcast/channel/" + deviceId + "/" + appId + "/" + objectId + "/0/" + page;
		}else{
			return apiUrl + "podcast/channel/" + deviceId + "/" + appId + "/" + objectId + "/" + userId + "/" + page;
		}
	}
	
	public static String getPodcastFavouriteUrl(int channelId, int userId, String command){
		return apiUrl + "podcast/favourite/" + deviceId + "/" + appId + "/" + channelId + "/" + command + "/" + userId;
	}
	
	/**
	 * Uses the "podcast/favourite/" path with the episode id, plus the user unless userId is -1.
	 */
	public static String getPodcastListenUrl(int episodeId, int userId){
		if(userId == -1){
			return apiUrl + "podcast/favourite/" + deviceId + "/" + appId + "/" + episodeId;
		}else{
			return apiUrl + "podcast/favourite/" + deviceId + "/" + appId + "/" + episodeId + "/" + userId;
		}
	}
	
	/**
	 * Name, email and year of birth are URL-encoded; gender, newsletter and so are inserted as
	 * given.
	 */
	public static String getRegisterUrl(String firstname, String email, String gender, Location currentLoc, String yob, String password, String newsletter, String so) {
		if (currentLoc == null) {
			return apiUrl + "register/" + deviceId + "/" + appId + "/" + URLEncoder.encode(firstname) + "/" + URLEncoder.encode(email) + "/" + gender + "/" + "0,0" + "/" + URLEncoder.encode(yob) + "/" + md5(password) + "/" + newsletter + "/" + so;
		} else {
			return apiUrl + "register/" + deviceId + "/" + appId + "/" + URLEncoder.encode(firstname) + "/" + URLEncoder.encode(email) + "/" + gender + "/" + currentLoc.getLatitude() + "," + currentLoc.getLongitude() + "/" + URLEncoder.encode(yob) + "/" + md5(password) + "/" + newsletter + "/" + so;
		}
	}
	
	public static String getSaveUrl(String password, int userId, String newsletter, String sharing) {
		return apiUrl + "settings/save/" + deviceId + "/" + appId + "/" + userId + "/" + md5(password) + "/" + newsletter + "/" + sharing;
	}
	
	public static String getFollowUrl() {
		return apiUrl + "follow/" + deviceId + "/" + appId;
	}
	
	/**
	 * Hashes the bytes of s in the platform default charset. Each of the 16 digest bytes becomes
	 * two lowercase hex digits, high nibble first, so 0xA3 becomes "a3" and the result is 32
	 * characters. Returns null if there is no MD5 provider.
	 */
	private static String md5(String s) {
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.reset();    
	        digest.update(s.getBytes());
	        byte[] a = digest.digest();
	        int len = a.length;
	        StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) {
	            sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
	            sb.append(Character.forDigit(a[i] & 0x0f, 16));
	        }
	        return sb.toString();
		}
		catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return null;
		}
	}
	
}
