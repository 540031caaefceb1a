/*
 * Holds one shared configuration read from the MCSocial.xml asset. Its root MCSocial must hold
 * Options, then ExternalSDK; Options may set the debug flag, and each ExternalSDK child is handed
 * to the registered handler whose name matches the element name. Handlers must be registered
 * before loadFromFile, or their settings are skipped. Load failures are logged, not thrown, and
 * debug stays true unless the file sets it.
 */
package com.my.mcsocial;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class MCSConfig {

	public static final String CONFIG_FILE_NAME = "MCSocial.xml";
	private static final String NS = ""; 
	
	/**
	 * readSettings is called with the parser on the SDK's start tag.
	 */
	public interface ExternalSDK {
		String getSdkName();
		void readSettings(XmlPullParser xpp) throws XmlPullParserException, IOException;
	}
	
	private Map<String, ExternalSDK> mExternalSDKs;
	private boolean mDebug;
	
	private MCSConfig() {
		mExternalSDKs = new Hashtable<String, MCSConfig.ExternalSDK>();
		mDebug = true;
	}
	
	private static MCSConfig mInstance;
	public static synchronized MCSConfig instance() {
		if (mInstance == null) {
			mInstance = new MCSConfig();
		}
		
		return mInstance;
	}
	
	public boolean debug() {
		return mDebug;
	}

    public void registerExternalSDK(ExternalSDK sdk) {
    	// A second handler with the same name replaces the first.
    	mExternalSDKs.put(sdk.getSdkName(), sdk);
    }
    
    /**
     * Values set before a failure are kept, so a partly read file can still change debug.
     */
    public void loadFromFile(Context context) {
		try {
		
			InputStream inputStream = context.getAssets().open(CONFIG_FILE_NAME);
			loadFromInputStream(inputStream);
			
		} catch (XmlPullParserException e){
			MCSLog.error(CONFIG_FILE_NAME + " parsing error - " + e.getMessage(), e);
		}
		catch (IOException e){ 
			MCSLog.error(CONFIG_FILE_NAME + " read file error - " + e.getMessage(), e);
		} catch (Exception e) {
			MCSLog.error(CONFIG_FILE_NAME + " other error - " + e.getMessage(), e);
		}
    }
    
	private void loadFromInputStream(InputStream inputStream) throws XmlPullParserException, IOException
	{
		try 
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
			factory.setNamespaceAware(true); 
			XmlPullParser xpp = factory.newPullParser(); 
			xpp.setInput(new InputStreamReader(inputStream)); 
	
			// nextTag skips whitespace and moves to the first tag, which must be the MCSocial
			// root.
			xpp.nextTag();
			xpp.require(XmlPullParser.START_TAG, NS, "MCSocial");
			xpp.nextTag();
			// The order is fixed: Options must come before ExternalSDK, and each reader ends where
			// the next one's require expects.
			readOptions(xpp);
			readSDKs(xpp);
			// readSDKs stops on the ExternalSDK end tag, so one nextTag reaches the root's end
			// tag.
			xpp.nextTag();
			xpp.require(XmlPullParser.END_TAG, NS, "MCSocial");			
		}
		finally
		{
			inputStream.close();
		}
	}
	
	
	private void readOptions(XmlPullParser xpp) throws IOException, XmlPullParserException {
		
        xpp.require(XmlPullParser.START_TAG, NS, "Options");
		// The loop stops at the first end tag reached. readBoolean leaves the parser on the debug
		// end tag, so the next call moves past it, and in a well-formed Options holding only debug
		// the loop ends on the Options end tag.
		while (xpp.next() != XmlPullParser.END_TAG && !"Options".equals(xpp.getName()) && xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
			
			if (xpp.getEventType() == XmlPullParser.START_TAG) {
				if (xpp.getName().equals("debug")) {
					mDebug = readBoolean(xpp, "debug");
				}
			}
        }
		xpp.require(XmlPullParser.END_TAG, NS, "Options");
		// Moves onto the ExternalSDK start tag that readSDKs requires.
		xpp.nextTag();
	}
	
	private void readSDKs(XmlPullParser xpp) throws XmlPullParserException, IOException {
		
        xpp.require(XmlPullParser.START_TAG, NS, "ExternalSDK");
		while (xpp.next() != XmlPullParser.END_TAG && !"ExternalSDK".equals(xpp.getName()) && xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
			if (xpp.getEventType() == XmlPullParser.START_TAG) {
				// Elements whose names match no registered SDK are skipped to their own end tag.
				// readSettings must leave the parser on that SDK's end tag.
				if (mExternalSDKs.containsKey(xpp.getName())) {
					ExternalSDK sdk = mExternalSDKs.get(xpp.getName());
					sdk.readSettings(xpp);
				} else {
					skip(xpp);
				}
			}
        }
		xpp.require(XmlPullParser.END_TAG, NS, "ExternalSDK");		
	}
	
	/**
	 * Must be called on a start tag. For <a><b/></a>, depth goes 1, 2, 1, 0 and stops on the end
	 * of a.
	 */
	private void skip(XmlPullParser xpp) throws XmlPullParserException, IOException {
		for (int depth = 1; depth > 0; ) {
			int event = xpp.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			}
		}
	}
	
	private boolean readBoolean(XmlPullParser xpp, String key) throws XmlPullParserException, IOException
	{
	    xpp.require(XmlPullParser.START_TAG, NS, key);
		String res = readText(xpp);
	    xpp.require(XmlPullParser.END_TAG, NS, key);
	    // Only the exact text "true" gives true; "TRUE" or an empty element gives false.
	    return res.equals("true");
	}
	
	private String readText(XmlPullParser xpp) throws IOException, XmlPullParserException{
		String result = "";
	    // For an empty element next returns the end tag and "" is returned with the parser already
	    // there; otherwise nextTag moves from the text to the end tag.
	    if (xpp.next() == XmlPullParser.TEXT) {
	        result = xpp.getText();
	        xpp.nextTag();
	    }
	    return result;
	}
}
