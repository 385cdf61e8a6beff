/*
 * Talks to a catalogue web service over HTTP and turns its XML replies into entity objects. Each
 * public call builds a GET request, either as query pairs on the single request URL or as a
 * hand-built URL, and sends it through a fresh client from getHttpClient. The text body then goes
 * to a restricted XStream, set up on each call with aliases for that reply's shape. The device and
 * subscriber ids read in the constructor are added to the catalogue, account and download
 * requests. Failures are caught inside and come back as null, an empty string or false instead of
 * exceptions, while getRequestAsStream also serves raw downloads as bytes, a stream or a file.
 */
package com.garsalia.smartmusik.api;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.garsalia.smartmusik.Constants;
import com.garsalia.smartmusik.api.entity.AlbumCatalogue;
import com.garsalia.smartmusik.api.entity.AlbumInfo;
import com.garsalia.smartmusik.api.entity.AlbumTracks;
import com.garsalia.smartmusik.api.entity.ArtistCatalogue;
import com.garsalia.smartmusik.api.entity.Response;
import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.api.entity.TrackInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

/**
 * This API is used to access the music catalogue web service.
 */
public class SmartMusikAPI {


	
	/**
	 * Among the methods here, getDownloadLink is the one that sends this, as api_key.
	 */
	public static String API_KEY = "1-234";
	public static int DEFAULT_PAGE_LIMIT = 10;
	
	/**
	 * In milliseconds; getHttpClient passes it as the socket read timeout, so a stalled read waits
	 * 30 seconds before failing.
	 */
	public static int CONNECTION_TIMEOUT = 30000; // 1/2 minute
	public static int SOCKET_TIMEOUT = 30000; // 1/2 minute
	public static int READ_TIMEOUT = 30000;
	
	/**
	 * getServer returns this for every catalogue and account call; the lock and update checks use
	 * their own addresses and are not affected by a change here.
	 */
	public static String REQUEST_URL = "http://catalog.example/api/request.php";
	
	
	/**
	 * Selectors for getRequestAsStream's returnType; any other value acts like AS_BYTE_ARRAY,
	 * since only the other two are tested.
	 */
	public static final int AS_BYTE_ARRAY = 1;
	public static final int AS_INPUT_STREAM = 2;
	public static final int AS_CACHED_FILE = 3;
	
	/**
	 * Set once by the constructor and added to requests as IMEI and MIN; they stay null when the
	 * telephony lookup returns null.
	 */
	public String mIMEI = null;
	public String mMIN = null;
	
	static class SimpleMD5 {
		
		
		/**
		 * Each byte becomes two lowercase hex digits, high nibble first; masking with 0x0F after
		 * the unsigned shift removes sign extension, so the byte -1 gives "ff" and 0x3A gives
		 * "3a".
		 */
		static String convertToHex(byte[] data) {
	        StringBuffer buf = new StringBuffer();
	        for (int i = 0; i < data.length; i++) { int halfbyte = (data[i] >>> 4) & 0x0F;
	            int two_halfs = 0;
	                do {
	                        if ((0 <= halfbyte) && (halfbyte <= 9))
	                                buf.append((char) ('0' + halfbyte));
	                        else
	                                buf.append((char) ('a' + (halfbyte - 10)));
	                        halfbyte = data[i] & 0x0F;
	                } while(two_halfs++ < 1);
	        }
	        return buf.toString();
		}	
		/**
		 * Hashes the ISO-8859-1 bytes of text; that charset has one byte per char, so
		 * text.length() matches the byte count, and the 16-byte digest comes out as 32 hex
		 * characters.
		 */
		static String MD5( String text ) throws NoSuchAlgorithmException, UnsupportedEncodingException  { 
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes("iso-8859-1"), 0, text.length());
			return convertToHex(md.digest());
		}
	}
	
	
	public SmartMusikAPI(Context context) {
		
		// getDeviceId and getSubscriberId need the phone-state permission; without it the platform
		// throws SecurityException and construction fails.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		mIMEI = telephonyManager.getDeviceId();
		mMIN = telephonyManager.getSubscriberId();
	}

	/**
	 * Get Http Client.
	 */
	private static HttpClient getHttpClient() {
		// Each request builds a new client with its own parameters; nothing is pooled or shared
		// between calls.
		HttpClientParams httpParams = new HttpClientParams();
		httpParams.setSoTimeout(CONNECTION_TIMEOUT);
		
		HttpClient httpClient = new HttpClient();
		httpClient.setParams(httpParams);
		
		
		return httpClient;
	}
	
	private String getServer() {
		return REQUEST_URL;
	}
	
	/**
	 * Create an XStream instance limited to the catalogue reply types. It builds the replies with
	 * their constructors, so their lists start empty when a reply has no items.
	 */
	private static XStream newXStream() {
		XStream xstream = new XStream(new PureJavaReflectionProvider());
		// NONE first denies every type, and the lines after it reopen only null, primitives,
		// collections, String and the entity package, so a reply naming any other class makes
		// fromXML throw and the caller's catch turns that into null.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypesByWildcard(new String[] { "com.garsalia.smartmusik.api.entity.*" });
		return xstream;
	}
	
	
	/**
	 * Joins the body's lines with no separator, because readLine drops line breaks; any exception
	 * gives null instead of throwing, despite the declared IOException.
	 */
	public String getRequest( GetMethod getMethod ) throws IOException {
		
		String responseBody = "";
		
		BufferedReader br = null;
		try {
			HttpClient httpClient = getHttpClient();
			int responseCode = httpClient.executeMethod(getMethod);
			// Any status other than 501, error pages included, is read line by line; since both
			// branches return the body text, callers cannot tell an error page from a reply.
			if( responseCode != HttpStatus.SC_NOT_IMPLEMENTED ) {
				br= new BufferedReader ( new InputStreamReader(getMethod.getResponseBodyAsStream()) );
				String line = null;
				while((line = br.readLine()) != null){
				    responseBody += line;
				}
			} else {
				responseBody = getMethod.getResponseBodyAsString();
			}

		} catch (Exception e) {
			responseBody = null;
		} finally {
			// Runs on success and on failure, so the connection is released even when reading
			// throws.
			getMethod.releaseConnection();
			if (br != null)
				try{ br.close(); } catch (Exception ex){}
		}

		return responseBody;
	}
	/**
	 * 
	 * @param getMethod
	 * @param returnType
	 * AS_BYTE_ARRAY Return Byte Array
	 * AS_INPUT_STREAM Return input Stream
	 * AS_CACHED_FILE Return the cached File
	 * @param targetPath
	 * @return object, either byte[], InputStream or File depending of returnType. Return null if failed.
	 * @throws IOException 
	 */
	public Object getRequestAsStream( GetMethod getMethod, int returnType, String targetPath ) throws IOException {
		InputStream in = null;
		ByteArrayOutputStream bos = null;
		FileOutputStream fos = null;
		
		Object returnValue = null;
		
		try {
			HttpClient httpClient = getHttpClient();
			int responseCode = httpClient.executeMethod(getMethod);
			
			// A 501 body comes back as a String rather than the requested type, so callers must
			// check the type before casting, as downloadUpdate does.
			if( responseCode == HttpStatus.SC_NOT_IMPLEMENTED ) {
				returnValue = getMethod.getResponseBodyAsString();
				return returnValue;
			}
			// Any other error page is no file
			if( responseCode != HttpStatus.SC_OK ) {
				return null;
			}
			
			// The body is read in chunks of up to 4000 bytes, and each chunk goes to memory and,
			// when a path is given, to the file in the same pass.
			byte[] buffer = new byte[4000];
			in = getMethod.getResponseBodyAsStream();
			
			// Returned before any copying starts, so targetPath plays no part in this mode.
			if( returnType == AS_INPUT_STREAM ) {
				// The caller reads the stream, and closing it releases the connection
				returnValue = in;
				return in;
			}
			
			bos = new ByteArrayOutputStream();
			
			// A null or empty path means memory only; otherwise the file is opened, and truncated,
			// before the first byte arrives.
			if( !TextUtils.isEmpty(targetPath) ) {
				fos = new FileOutputStream(targetPath);
			}
			
			try {
				int byteRead;
				while((byteRead = in.read(buffer)) != -1) {
					bos.write(buffer, 0, byteRead);
					if (fos != null)
						fos.write(buffer, 0, byteRead);
				}
			} catch(Exception e) {
				e.printStackTrace();
				// A file cut short is no file
				if (fos != null)
					new File(targetPath).delete();
				return null;
			}
			
			// File mode needs a path: with AS_CACHED_FILE and no path, control falls through and
			// the byte array is returned. The finally block closes the file before the caller
			// receives the File.
			if( returnType == AS_CACHED_FILE && !TextUtils.isEmpty(targetPath)) {
				return new File(targetPath);
			}
	
			returnValue = bos.toByteArray();
			
		} catch (Exception e) {
			// Covers failures in executing the request, opening the file and the steps above; each
			// one yields null.
			returnValue = null;
			
		} finally {
			// A stream handed to the caller stays open
			if (returnValue == null || returnValue != in) {
				getMethod.releaseConnection();
				
				if (in != null)
					try{ in.close(); } catch (Exception ex){}
			}
			
			if (bos != null)
				try{ bos.close(); } catch (Exception ex){}
			
			if (fos != null)
				try{ fos.close(); } catch (Exception ex){}
		}
		
		return returnValue;
	}
	
    	
	/**
	 * 
	 * @param postMethod
	 * @throws IOException
	 */
	public String postRequest( PostMethod postMethod ) throws IOException {
		

		// Mirrors the GET version for a POST: lines are joined with no breaks, a 501 body is read
		// in one piece, and any failure is printed and turned into null.
		String responseBody = "";
		BufferedReader br = null;

			try {
				HttpClient httpClient = getHttpClient();
				int responseCode = httpClient.executeMethod(postMethod);
				if( responseCode != HttpStatus.SC_NOT_IMPLEMENTED ) {
					br= new BufferedReader ( new InputStreamReader(postMethod.getResponseBodyAsStream()) );
					String line = null;
					while((line = br.readLine()) != null){
					    responseBody += line;
					}
				} else {
						responseBody = postMethod.getResponseBodyAsString();
				}
	
			} catch (Exception e) {
				e.printStackTrace();
				responseBody = null;
			} finally {
				postMethod.releaseConnection();
				if (br != null)
					try{ br.close(); } catch (Exception ex){}
			}
	
			return responseBody;
		
	}
	
	/**
	 * True only when the lock service answers exactly "0"; any other text leaves it false, and so
	 * does a failed request, because the null body makes equals throw and the exception is
	 * swallowed.
	 */
	public boolean getLockStatus() {
		boolean isLocked = false;
		String responseBody = "";
		String url = "http://lock.example/uni/service.php?act=lock&app=sfm";
		
		try {
			GetMethod getMethod = new GetMethod( url );
			responseBody = getRequest( getMethod );
			isLocked = responseBody.equals("0") ? true : false;
		} catch( Exception e ) {
			
		}

		return isLocked;
	}
	
	/**
	 * Returns the update service's body for this version code unparsed, or null when the request
	 * fails.
	 */
	public String getUpdate(String versionCode) {
		
		String responseBody = "";
		String url = "http://updates.example/auto/download/service.php?act=update&app=sfm&ver="+versionCode;
		
		try {
			GetMethod getMethod = new GetMethod( url );
			responseBody = getRequest( getMethod );
		} catch( Exception e ) {
			e.printStackTrace();
		}

		return responseBody;
	}
	
	 /**
	  * Same as getArtistCatalogue except that the caller supplies the ACT value; both page from
	  * startIndex in steps of Constants.DEFAULT_LIMIT items.
	  */
	 public ArtistCatalogue getCatalogue( String catalogueType, int startIndex ) {
    	 
    	 ArtistCatalogue catalogue = null;
    	 
    	 try {

    		// ?TASK=CATALOG&ACT=<catalogueType>&START=0&LIMIT=20&IMEI
    		 
    		 NameValuePair[] queryParams = { 
         			new NameValuePair( "TASK", "CATALOG"),
         			new NameValuePair( "ACT", catalogueType),
         			new NameValuePair( "START", ""+startIndex),
         			new NameValuePair( "LIMIT", ""+Constants.DEFAULT_LIMIT),
         			new NameValuePair( "IMEI", mIMEI),
         			new NameValuePair( "MIN", mMIN)
         			};
    		 
    		 // The NameValuePair overload gives "" instead of null on a network failure; an empty
    		 // or non-XML body makes fromXML throw, and the catch leaves catalogue null.
    		 String response = getRequest( queryParams );
    		 
			 XStream xstream = newXStream();
		     xstream.alias("reply", ArtistCatalogue.class);
		     // Each Artist element becomes a plain String, and the implicit collection lets those
		     // elements sit directly inside reply with no wrapping list element.
		     xstream.alias("Artist", String.class);
		   	 xstream.addImplicitCollection(ArtistCatalogue.class, "artists");
		   	 catalogue = (ArtistCatalogue)xstream.fromXML(response);

		} catch (Exception e) {
			e.printStackTrace();
		}
    	 
    	 return catalogue;
     }
	 
	 public ArtistCatalogue getArtistCatalogue( int startIndex ) {
    	 
    	 ArtistCatalogue catalogue = null;
    	 
    	 try {

    		// ?TASK=CATALOG&ACT=ARTIST&START=0&LIMIT=10&IMEI
    		 
    		 NameValuePair[] queryParams = { 
         			new NameValuePair( "TASK", "CATALOG"),
         			new NameValuePair( "ACT", "ARTIST"),
         			new NameValuePair( "START", ""+startIndex),
         			new NameValuePair( "LIMIT", ""+Constants.DEFAULT_LIMIT),
         			new NameValuePair( "IMEI", mIMEI),
         			new NameValuePair( "MIN", mMIN)
         			};
    		 
    		 String response = getRequest( queryParams );
    		 
			 XStream xstream = newXStream();
		     xstream.alias("reply", ArtistCatalogue.class);
		     xstream.alias("Artist", String.class);
		   	 xstream.addImplicitCollection(ArtistCatalogue.class, "artists");
		   	 catalogue = (ArtistCatalogue)xstream.fromXML(response);

		} catch (Exception e) {
			e.printStackTrace();
		}
    	 
    	 return catalogue;
     }
	 
	 public AlbumCatalogue getAlbumCatalogue( String artistName, int startIndex) {
    	 
		 AlbumCatalogue catalogue = null;
    	 
    	 try {

    		// ?TASK=CATALOG&ACT=ALBUM&ARTIST=foo&START=0&LIMIT=10

    		 NameValuePair[] queryParams = { 
	     			new NameValuePair( "TASK", "CATALOG"),
	     			new NameValuePair( "ACT", "ALBUM"),
	     			new NameValuePair( "ARTIST", artistName),
	     			new NameValuePair( "START", ""+startIndex),
	     			new NameValuePair( "LIMIT", ""+Constants.DEFAULT_LIMIT),
	     			new NameValuePair( "IMEI", mIMEI),
         			new NameValuePair( "MIN", mMIN)
	     			};
		 
			 String response = getRequest( queryParams );

			 XStream xstream = newXStream();
		     xstream.alias("reply", AlbumCatalogue.class);
		     // Each Album element becomes an AlbumInfo in the albums list, placed straight under
		     // reply.
		     xstream.alias("Album", AlbumInfo.class);
		   	 xstream.addImplicitCollection(AlbumCatalogue.class, "albums");
		   	 catalogue = (AlbumCatalogue) xstream.fromXML(response);

		} catch (Exception e) {
			e.printStackTrace();
		}
    	 
    	 return catalogue;
     }
	 
	 public AlbumTracks getAlbumTracks( String albumId, int startIndex) {
    	 
		 AlbumTracks catalogue = null;
    	 
    	 try {

    		//?TASK=CATALOG&ACT=TRACK&ALBUMID=1625&START=0&LIMIT=10"

   		 NameValuePair[] queryParams = { 
	     			new NameValuePair( "TASK", "CATALOG"),
	     			new NameValuePair( "ACT", "TRACK"),
	     			new NameValuePair( "ALBUMID", albumId),
	     			new NameValuePair( "START", ""+startIndex),
	     			new NameValuePair( "LIMIT", ""+Constants.DEFAULT_LIMIT),
	     			new NameValuePair( "IMEI", mIMEI),
     	 			new NameValuePair( "MIN", mMIN)
	     			};
		 
			 String response = getRequest( queryParams );

			 XStream xstream = newXStream();
		     xstream.alias("reply", AlbumTracks.class);
		     xstream.alias("Track", TrackAlbum.class);
		     xstream.aliasAttribute(TrackAlbum.class, "ID", "ID");
		   	 xstream.addImplicitCollection(AlbumTracks.class, "tracks");
		   	 catalogue = (AlbumTracks) xstream.fromXML(response);

		} catch (Exception e) {
			e.printStackTrace();
		}
    	 
    	 return catalogue;
     }
	 
	 /**
	  * Results have the same reply shape as getAlbumTracks, so the same aliases are reused, with
	  * the title sent as FILTER.
	  */
	 public AlbumTracks searchTracks( String title, int startIndex) {
	    	 
		 AlbumTracks catalogue = null;
    	 
    	 try {

    		// ?TASK=CATALOG&ACT=SEARCH&FILTER=inna&START=0&LIMIT=20
    		 
    		 NameValuePair[] queryParams = { 
	     			new NameValuePair( "TASK", "CATALOG"),
	     			new NameValuePair( "ACT", "SEARCH"),
	     			new NameValuePair( "FILTER", title),
	     			new NameValuePair( "START", ""+startIndex),
	     			new NameValuePair( "LIMIT", ""+Constants.DEFAULT_LIMIT),
	     			new NameValuePair( "IMEI", mIMEI),
     				new NameValuePair( "MIN", mMIN)
	     			};
		 
			 String response = getRequest( queryParams );
			 
			 XStream xstream = newXStream();
		     xstream.alias("reply", AlbumTracks.class);
		     xstream.alias("Track", TrackAlbum.class);
		     xstream.aliasAttribute(TrackAlbum.class, "ID", "ID");
		   	 xstream.addImplicitCollection(AlbumTracks.class, "tracks");
		   	 catalogue = (AlbumTracks) xstream.fromXML(response);

		} catch (Exception e) {
			e.printStackTrace();
		}

    	 return catalogue;
     }
	 
	 /**
	  * No START or LIMIT is sent, and the single reply element maps straight onto one TrackInfo
	  * with no collection.
	  */
	 public TrackInfo getTrackInfo( String trackId ) {
    	 
		 TrackInfo trackInfo = null;
    	 
    	 try {

    		// ?TASK=CATALOG&ACT=INFO&TRACKID=1625

    		 NameValuePair[] queryParams = { 
	     			new NameValuePair( "TASK", "CATALOG"),
	     			new NameValuePair( "ACT", "INFO"),
	     			new NameValuePair( "TRACKID", trackId),
	     			new NameValuePair( "IMEI", mIMEI),
     	 			new NameValuePair( "MIN", mMIN)
	     			};
		 
			 String response = getRequest( queryParams );

			 XStream xstream = newXStream();
		     xstream.alias("reply", TrackInfo.class);
		   	 trackInfo = (TrackInfo) xstream.fromXML(response);

		} catch (Exception e) {
			e.printStackTrace();
		}
    	 
    	 return trackInfo;
     }
	 
	 /**
	  * Unlike the catalogue calls, the values are concatenated into the URL as given instead of
	  * being passed as query pairs; jsFunc is sent as CID.
	  */
	 public Response buyTrack( String actionType, String trackId, String jsFunc ) {

		// ?TASK=BUY&ACT=SINGLE&IDRING=1235&CID=add2playlist

		 Response response = null;
		 	try {
		 		 String urlCall = getServer()+"?TASK=BUY&ACT="+actionType+"&IDRING="+trackId+"&CID="+jsFunc+"&IMEI="+mIMEI+"&MIN="+mMIN; 
		 		 GetMethod getMethod = new GetMethod(urlCall);
		 		 // The GetMethod overload yields null on failure, fromXML then throws on it, and
		 		 // the catch leaves response null.
		 		 String xml = getRequest( getMethod );
			 
		 		 XStream xstream = newXStream();
		 		 xstream.alias("reply", Response.class);
		 		 response = (Response) xstream.fromXML(xml);
			 
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return response;
	  }
	 
	 	/**
	 	 * Follows the same request-and-parse steps as buyTrack, under TASK=MYACCOUNT.
	 	 */
	 	public Response removeSongFromSubscription( String trackId ) {
			// ?TASK=MYACCOUNT&ACT=REMOVE&IDRING=4435
	 		 	
		 		Response response = null;
			 	try {
			 		 String urlCall = getServer()+"?TASK=MYACCOUNT&ACT=REMOVE&IMEI="+mIMEI+"&MIN="+mMIN+"&IDRING="+trackId; 
			 		 GetMethod getMethod = new GetMethod(urlCall);
			 		 String xml = getRequest( getMethod );
			 		 XStream xstream = newXStream();
			 		 xstream.alias("reply", Response.class);
			 		 response = (Response) xstream.fromXML(xml);
		 
			 	} catch (Exception e) {
			 		e.printStackTrace();
			 	}
				
				return response;
		  }
	 
		/**
		 * getAccountInfo, subscribe and unsubscribe differ only in ACT, and all three parse into
		 * the generic Response.
		 */
		public Response getAccountInfo() {

			Response response = null;
			try {
					String urlCall = getServer()+"?TASK=MYACCOUNT&ACT=INFO&IMEI="+mIMEI+"&MIN="+mMIN; 
					GetMethod getMethod = new GetMethod(urlCall);
					String xml = getRequest( getMethod );
					 
					XStream xstream = newXStream();
					xstream.alias("reply", Response.class);
					response = (Response) xstream.fromXML(xml);
			 
			} catch (Exception e) {
				 		e.printStackTrace();
			}
			
			return response;
		}
	 
		public Response subscribe() {

			Response response = null;
			try {
					String urlCall = getServer()+"?TASK=MYACCOUNT&ACT=SUBSCRIBE&IMEI="+mIMEI+"&MIN="+mMIN; 
					GetMethod getMethod = new GetMethod(urlCall);
					String xml = getRequest( getMethod );
					 
					XStream xstream = newXStream();
					xstream.alias("reply", Response.class);
					response = (Response) xstream.fromXML(xml);
			 
			} catch (Exception e) {
				 		e.printStackTrace();
			}
			
			return response;
		}

		public Response unsubscribe() {

			Response response = null;
			try {
					String urlCall = getServer()+"?TASK=MYACCOUNT&ACT=UNSUBSCRIBE&IMEI="+mIMEI+"&MIN="+mMIN; 
					GetMethod getMethod = new GetMethod(urlCall);
					String xml = getRequest( getMethod );
					 
					XStream xstream = newXStream();
					xstream.alias("reply", Response.class);
					response = (Response) xstream.fromXML(xml);
			 
			} catch (Exception e) {
				 		e.printStackTrace();
			}
			
			return response;
		}
	 
	 /**
	  * Only builds the URL and sends nothing; it starts from getServer and uses lowercase
	  * parameter names plus the api key.
	  */
	 public String getDownloadLink (String trackId) {
	    	String link = "";
				link = getServer() + "/?action=track" 
			    	     		   + "&method=download"
				    	 	       + "&idring="+trackId
				    	 	       + "&api_key="+API_KEY
				    	 	       +"&IMEI="+mIMEI
				    	 	       +"&MIN="+mMIN;
	    	return link;
	    }

	    public byte[] downloadTrack ( String trackId, String targetPath ) {
	 		 String urlCall = getDownloadLink(trackId);
	 		 byte[] data = null;
			try {
				GetMethod getMethod = new GetMethod(urlCall);
				// With a non-empty targetPath the bytes are also written to that file as they
				// arrive; null comes back when the status is not 200 or reading fails.
				data = (byte[]) getRequestAsStream( getMethod, AS_BYTE_ARRAY, targetPath );
			} catch (IOException e) {
				e.printStackTrace();
			}

			return data;

	    }
	    
	    /**
	     * Returns the body decoded with the platform default charset even for a non-200 status,
	     * printing only the status line; an HttpException or IOException leaves "" rather than
	     * null.
	     */
	    public String getRequest(NameValuePair[] queryParams) {

			HttpClient httpclient = getHttpClient();
			String responseStr = "";
			GetMethod getMethod = new GetMethod(getServer());
	
			
			// add query parameters
			getMethod.setQueryString(queryParams);
	
			try {
				// execute the request
				int status = httpclient.executeMethod(getMethod);
				// status 200 means all ok.
				responseStr = new String(getMethod.getResponseBody());
				if (status != HttpStatus.SC_OK) {
					System.out.println("Failed: " + getMethod.getStatusLine());
				}
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	
			// Placed after the catch blocks, so it also runs after an HttpException or
			// IOException.
			getMethod.releaseConnection();
			return responseStr;
		}
	    
	    
	    /**
	     * Returns a File only when the download got status 200 and a non-empty targetPath was
	     * given; a 501 String body, a failure, or a byte array from an empty path all give null.
	     */
	    public  File downloadUpdate( String address, String targetPath  ) {

			try {
	 			GetMethod getMethod = new GetMethod( address );
				Object obj = getRequestAsStream( getMethod, AS_CACHED_FILE, targetPath );
				if( obj == null )
					return null;
				if( obj instanceof String )
					return null;
				if( obj instanceof File )
					return (File) obj;
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
	    }
}
