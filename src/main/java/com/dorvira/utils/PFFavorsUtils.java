package com.dorvira.utils;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PFFavorsUtils {

	public final static String KEY_REQUEST_ID = "KEY_REQUEST_ID";
	
	public static final int REQUEST_ANSWER_OK = 1;
	public static final int REQUEST_ANSWER_PF_NOT_APPLICABLE = 2;
	public static final int REQUEST_ANSWER_UNKNOWN_REQUEST = 3;
	public static final int REQUEST_ANSWER_KNOWN_FAILED = 4;
	public static final int REQUEST_ANSWER_INCOMPLETE_REQUEST = 5;
	
	private static final String TAG = "PFFavorsUtils";
	
	private static long uniqueId;
	
	/**
	 * Executes a method of an object
	 * @param p_o_obj - the Object containing this method
	 * @param p_s_methodName - the name of the method
	 * @param p_o_params - the parameters of the method
	 */
	public static Object executeMethod(Object p_o_obj, String p_s_methodName, Object ... p_o_params) {
		try {
			// Any failure, including a null target object, is logged and turns into a null return.
			return executeMethod(p_o_obj.getClass(), p_o_obj, p_s_methodName, p_o_params);
		} catch (Throwable t) {
			log(TAG, "there was an error invoking method " + p_s_methodName + ">" + t);
		}
		return null;
	}
	
	/**
	 * Executes a method
	 * @param p_s_class - the full name of the class
	 * @param p_s_methodName - the name of the method
	 * @param p_o_params - the parameters of the method
	 */
	public static Object executeMethod(final String p_s_class, final String p_s_methodName, Object ... p_o_params) {
		try {
			// The target is null here, so only static methods can be called this way.
			Class c = Class.forName(p_s_class);
			return executeMethod(c, null, p_s_methodName, p_o_params);
		} catch (Throwable t) {
			log(TAG, "there was an error invoking method " + p_s_methodName + ">" + t);
		}
		return null;
	}
	
	/**
	 * Executes a method
	 * @param p_c_class - The class containing the method
	 * @param p_o_obj - the Object containing this method (or null for a static method)
	 * @param p_s_methodName - the name of the method
	 * @param p_o_params - the parameters of the method
	 */
	public static Object executeMethod(final Class p_c_class, final Object p_o_obj, final String p_s_methodName, Object ... p_o_params) {
		try {
			// Only methods declared on this exact class are searched, not inherited ones. The
			// first one whose name matches is invoked, whatever its parameter types.
			final Method[] mList = p_c_class.getDeclaredMethods();
			for (int i = 0; i < mList.length; i++) {
				if (mList[i].getName().equals(p_s_methodName)) {
					// found it
					return mList[i].invoke(p_o_obj, p_o_params);
				}
			}
		} catch (Throwable t) {
			log(TAG, "there was an error invoking method " + p_s_methodName + ">" + t);
			t.printStackTrace();
			return null;
		}
		log(TAG, "there was an error invoking method " + p_s_methodName + ">method not found in the list");
		return null;
	}

	/**
	 * Deletes the content of a directory
	 * Note : The directory itself will not be deleted
	 * @param p_f_dir - the folder containing the items you want to delete
	 * @return false if p_f_dir is not a directory, true otherwise. 
	 */
	public static boolean deleteDirectoryContent(File p_f_dir) {
		// Subdirectories are emptied recursively but left in place. The result is true for any
		// directory, even when some deletions fail.
		boolean ret = true;
		if (p_f_dir.isDirectory() == false) {
			return false;
		}
		File[] listOfFiles = p_f_dir.listFiles();
		if (listOfFiles != null) {
			for (int i = 0; i < listOfFiles.length; i++) {
				File f =  listOfFiles[i];
				if (f.isDirectory()) {
					deleteDirectoryContent(f);
				} else {
					boolean deleted = f.delete();
					log(TAG, "deleting>" + f.getAbsolutePath() + "<" + deleted);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Deletes a directory content according to its extension
	 * @param p_f_dir - The directory to parse
	 * @param p_al_extensions - The extensions of the files to delete
	 */
	public static void deleteDirectoryContent(File p_f_dir, ArrayList p_al_extensions)
	{
		if (p_f_dir.isDirectory() == false) {
			return;
		}
		File[] listOfFiles = p_f_dir.listFiles();
		if (listOfFiles != null) {
			for (int i = 0; i < listOfFiles.length; i++) {
				File f =  listOfFiles[i];
				if (f.isDirectory()) {
					deleteDirectoryContent(f, p_al_extensions);
				} else {
					// check the extension
					if (p_al_extensions != null) {
						boolean bFound = false;
						for (int a = 0; a < p_al_extensions.size(); a++) {
							bFound = f.getName().toLowerCase().endsWith(((String)p_al_extensions.get(a)).toLowerCase());
							if (bFound) {
								boolean deleted = f.delete();
								log(TAG, "deleting>" + f.getAbsolutePath() + "<" + deleted);
								break;
							}
						}
						if (!bFound) {
							log(TAG, "File>" + f.getAbsolutePath() + "< is not deleted (no matching extension).");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Parses a name-value pairs list and go through all pairs
	 * @param p_s_qs - the query string
	 * @return A Hashtable containing the elements found
	 */
	public static Hashtable insertQueryString(final String p_s_qs)
	{
		// Example: "a=1&b='x&y'&c=3" gives a=1, b=x&y and c=3. A value that opens with a quote
		// runs to the matching quote, so it may contain '&'. Any other value runs to the next '&'
		// or to the end. A repeated key keeps its last value.
		Hashtable ht_nvp = new Hashtable();
	    int pos = 0, i1, i2, i3;
		char c = 0;
		String s_key = null;
		String s_value = null;
		
	    int i4 = p_s_qs.length();
	    while (pos < i4) {
			// take namevalue up to =
			// store it as key
		    i1 = p_s_qs.indexOf('=',pos);

		    if (i1 == -1) {
			// we are at the end
			// the rest has no value and is ignored
			break;
		    }
		    s_key = p_s_qs.substring(pos,i1);
	
		    i1++;
		    // if there is no value - store an empty one
		    if (i1 >= i4) {
		    	ht_nvp.put(s_key, "");
		    	break;
		    }
		    c = p_s_qs.charAt(i1);
		    
		    if(c=='\'' || c=='"'){
		    	c = (c == '\'') ? '\'' : '"';
		    	i1++;
		    }else {
		    	c = '&';
		    }

		    i2 = p_s_qs.indexOf(c,i1);
		    i3 = i4;
			if (i2 != -1) {
		    	i3 = i2;
			}

		    s_value = p_s_qs.substring(i1,i3);
		    // Text up to the last '&' in the key belongs to a preceding part that had no '='. So
		    // "x&k=v" gives key "k".
		    i1 = s_key.lastIndexOf('&');
		    if (i1 > 0) {
		    	s_key = s_key.substring(i1+1, s_key.length());
		    }
		    
		    ht_nvp.put(s_key, s_value);
		    
		    // skip the closing quote
		    if(c == '\'' || c == '"'){
		    	i3++;
		    }
		    
		    // Resume after the '&' that follows the value. For a quoted value, resume after the
		    // closing quote and the separator that follows it.
		    pos = i3 + 1;
		} // while
	    
		return ht_nvp;
	}
	
	/**
	 * Parses a name-value pairs list string and go through all pairs
	 * @param p_s_qs - the query string
	 * @return A Hashtable containing the elements found
	 */
	public final static Hashtable insertQueryStringSecure (String p_s_qs)
	{
		Hashtable ht_nvp = new Hashtable();
		int pos = 0, i1, i2, i3;
		char c = 0;
		String s_key = null;
		String s_value = null;
		
		int i4 = p_s_qs.length();
	
	    while (pos < i4) {
			// take namevalue up to =
		    i1 = p_s_qs.indexOf('=',pos);
			// store it as key
			if (i1 == -1) {
					// we are at the end
					// the rest has no value and is ignored
					break;
			}
		
			s_key = p_s_qs.substring(pos,i1);
	
			i1++;
			// if there is no value - store an empty one
			if (i1 >= i4) {
			        ht_nvp.put(s_key, "");
					break;
			}
			
			c = p_s_qs.charAt(i1);
			
			if(c=='\'' || c=='"'){
				c = (c == '\'') ? '\'' : '"';
				i1++;
			}else {
				c = '&';
			}
	
			i2 = p_s_qs.indexOf(c,i1);
			i3 = i4;
			if (i2 != -1) {
					i3 = i2;
			}
	
			s_value = p_s_qs.substring(i1,i3);
			
			i1 = s_key.lastIndexOf('&');
		    if (i1 > 0) {
		    	s_key = s_key.substring(i1+1, s_key.length());
		    }
			ht_nvp.put(s_key, s_value);
			// skip the closing quote
			if(c == '\'' || c == '"'){
		    	i3++;
			}
			pos = i3 + 1;
		} // while
	
		return ht_nvp;
	}

	/**
	 * Converts a list of query strings to a JSON-like String
	 * @param p_s_type - The type of the JSON Object
	 * @param p_al_parts - The paramater of the described object
	 * @return The String representation of the json
	 */
	public final static String qsToJson(final String p_s_type, ArrayList p_al_parts)
	{
		// A null list yields "{}" with no type field.
		if (p_al_parts == null) {
			return "{}";
		}
		int length = p_al_parts.size();
		StringBuilder buf = new StringBuilder();
		buf.append("{\n");
		buf.append("\"type\" : \"" + p_s_type + "\" ,\n");
		for (int i = 0; i < length; i++) 
		{
			StringBuilder _buf = new StringBuilder();
			_buf.append("\n{\n");
			// Each list entry becomes its own object. A null entry gives an empty object.
			String s_part = (String)p_al_parts.get(i);
			if (s_part != null) {
				Hashtable ht_parts = insertQueryStringSecure(s_part);
				// Hashtable enumeration order is unspecified, so keys may appear in any order.
				Enumeration _keys = ht_parts.keys();
				while (_keys.hasMoreElements()) {
					String key = (String)_keys.nextElement();
					String val = (String)ht_parts.get(key);
					_buf.append("\"" + key + "\" : ");
					_buf.append("\"" + val + "\" ,\n");					
				}
			}
			buf.append(_buf.append("} ,\n").toString());
		}
		
		buf.append("}\n");
		return buf.toString();
	}
	
	/**
	 * Does an HTTP GET request
	 * @param p_s_params - The URL to call
	 * @return The content of the response, null if the status is not 200
	 */
	public static InputStream httpGet(String p_s_params) throws Throwable {		
		// A new client is made per call. Only status 200 returns the body stream; any other status
		// returns null.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(new URI(p_s_params));
        httpget.setHeader("user-agent", "Dorvira Kaleido Client v1.0");
        // disable Cache 
        httpget.setHeader("Cache-Control", "no-cache");
        httpget.setHeader("Pragma", "no-cache");
        HttpResponse response = httpclient.execute(httpget);	     
        int status = response.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_OK) {
            return response.getEntity().getContent();
        }
        return null;
	}
	
	/**
	 * Reads a line of an input stream
	 * @param p_is_data - The input stream
	 * @return The line read, null at the end of the stream
	 */
	public static String readLine(InputStream p_is_data) throws Exception {
		int b = p_is_data.read();
		if (b == -1) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		// Each byte becomes one char, so multi-byte characters are not decoded. '\r' is dropped so
		// that both CRLF and LF end a line. A last line without a newline is still returned, and
		// an empty line gives "" rather than null.
		while (b != -1 && b != '\n') {
			if (b != '\r') {
				buf.append((char)b);
			}
			b = p_is_data.read();
		}
		
		return buf.toString();
	}
	
	public static void log(String tag, String message){
		Log.d(tag, message);
	}
	
	/**
	 * Converts a hexadecimal character to its value.
	 * @param ch A character decimal value to convert to a digit.
	 * @return A digit bounded by radix 16.
	 */
	private static int toDigit(char ch) {
		// Accepts 0-9, a-f and A-F.
		int digit = Character.digit(ch, 16);
		if (digit == -1) {
			throw new IllegalArgumentException("Invalid Hexadecimal Character: "+ ch);
		}
		return digit;
	}

	/**
	 * convert an hexadecimal string to byte
	 */
	public static byte hexToByte(String hexString) {
		// Only the first two characters are read. For example, "ff" gives 15*16+15 = 255, stored
		// as byte -1.
		int firstDigit = toDigit(hexString.charAt(0));
		int secondDigit = toDigit(hexString.charAt(1));
		return (byte) ((firstDigit << 4) + secondDigit);
	}
	
	/**
	 * convert an hexadecimal string to byte[] bytes
	 */
	public static byte[] decodeHexString(String hexString) {
		// An empty string gives an empty array. For example, "0aFF" gives {10, -1}.
		if (hexString.length() % 2 == 1) {
			throw new IllegalArgumentException("Invalid hexadecimal String supplied.");
		}
		
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < hexString.length(); i += 2) {
			bytes[i / 2] = hexToByte(hexString.substring(i, i + 2));
		}
		return bytes;
	}
	
	/**
	 * convert byte[] bytes to a hexadecimal String
	 */
	public static String bytesToHex(byte[] in) {
		StringBuilder builder = new StringBuilder();
		for (byte b : in) {
			// The byte is formatted as unsigned, so -1 becomes "ff". Output is lowercase, two
			// digits per byte.
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}
	
	/**
	 * Handles the answer to a request. Currently does nothing.
	 * @param a
	 * @param p_i_answer one of the REQUEST_ANSWER_ codes
	 * @param p_s_requestId
	 */
	public static void manageRequestAnswer(Activity a, int p_i_answer, String p_s_requestId) {
	}
	
}
