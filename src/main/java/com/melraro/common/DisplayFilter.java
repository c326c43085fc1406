/*
 * Loads error-code messages from an XML stream into a static SparseArray and formats codes into
 * display text. init builds the table once; later calls skip parsing and only replace the fallback
 * message. The SAX handler takes the code from each ErrorCode element's Number or Integer
 * attribute and collects the text of zh-CN elements nested in it, so only that language's text is
 * stored. translate looks up the code, falls back to the default message and appends the code in
 * parentheses.
 */
package com.melraro.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.melraro.android.mymodule.app2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import junit.framework.Assert;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DisplayFilter {
	
	public static final String LANG_TAG_EN = "en";
	public static final String LANG_TAG_ZH_CN = "zh-CN";

	private static final String ErrorCode = "ErrorCode";
	private static final String NUMBER = "Number";
	private static final String INTEGER = "Integer";

	private static SparseArray<String> sMap = null;

	private static String sLanguage;
	private static String sMsgIfNoExists;
	
	private static final String tag = "DisplayFilter";

	public static void init(Context context) {
		init(context, context.getResources().openRawResource(R.raw.error_explain),
				context.getResources().getString(R.string.error_other));
	}
	
	public static void init(Context context, InputStream is, String msgIfNoExists) {

		// A failed parse still leaves sMap non-null and possibly partial, so later calls do not
		// retry.
		if (sMap == null) {

			sMap = new SparseArray<String>();
			sLanguage = Locale.getDefault().getLanguage();

			if(sLanguage.equals("zh") || sLanguage.equals("zh-CN")){
				
			}else{
				
			}
			
			
			SAXParserFactory factory =	SAXParserFactory.newInstance();
			// the handler matches local names, which only a namespace-aware parser reports
			factory.setNamespaceAware(true);
			
			try {
				
				SAXParser parser = factory.newSAXParser();
				XMLReader xmlr = parser.getXMLReader();

				// do not resolve external entities if the parser supports turning them off
				try {
					xmlr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
				}
				
				xmlr.setContentHandler(new DefaultHandler() {
					
					private String mLastErrorCode = null;
					private String mLastLanguageTag  = null;
					
					@Override
					public void startElement(String uri, String localName,
							String qName, Attributes attributes)
							throws SAXException {
						
						if(localName.equals(ErrorCode)){
							// Integer is read only when Number is absent; with neither,
							// mLastErrorCode stays null.
							mLastErrorCode = attributes.getValue(NUMBER);
							
							if(mLastErrorCode == null){
								mLastErrorCode = attributes.getValue(INTEGER);
							}
							
						}else if(localName.equals(LANG_TAG_ZH_CN)){
							mLastLanguageTag = localName;
						}
						
					}

					@Override
					public void endElement(String uri, String localName,
							String qName) throws SAXException {
						super.endElement(uri, localName, qName);
						
						if(localName.equals(ErrorCode)){
							mLastErrorCode = null;
						}else if(localName.equals(LANG_TAG_ZH_CN)){
							mLastLanguageTag = null;
						}
						
					}

					@Override
					public void characters(char[] ch, int start, int length)
							throws SAXException {
						super.characters(ch, start, length);
						
						if(mLastLanguageTag != null){
							
							// zh-CN text outside an ErrorCode that has a code trips this, and the
							// resulting Error is caught neither by the handler nor by init.
							Assert.assertNotNull(mLastErrorCode);
							
							try{
							
								// A non-numeric code makes parseInt throw, and the catch below
								// drops that text.
								int error_code = Integer.parseInt(mLastErrorCode);
								// Pieces "ab" then "cd" for code 5 yield "abcd"; a second
								// ErrorCode with the same number appends to the first one's text.
								String error_string = new String(ch, start, length);
								
								// the text may arrive in several pieces
								sMap.put(error_code, sMap.get(error_code, "") + error_string);
								
							}catch(Exception e){
								
							}
							
						}
						
					}
					
				});
				
				xmlr.parse(new InputSource(is));
				
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			
		}

		// This runs on every call, so a later init replaces the fallback even though the table is
		// kept.
		sMsgIfNoExists = msgIfNoExists;

	}

	public static String translate(Context context, int errorCode) {

		// sMap is null until init runs, so calling translate first throws NullPointerException.
		String msg = sMap.get(errorCode);
		if (msg == null) {
			msg = sMsgIfNoExists;
		}
		
		String format;
		if(sLanguage.equals(LANG_TAG_ZH_CN)){
			format = "%s \uff08%s\uff09";
		}else{
			// Code 404 with message X gives "X (404)"; the zh-CN branch prints the code with %s
			// inside full-width parentheses.
			format = "%s (%d)";
		}

		return String.format(format, msg, errorCode);
	}
	
	public static String translate(int errorCode) {

		return translate(null, errorCode);

	}

	public static String translate(Context context, String msg, int errorCode) {
		
		// msg is a format string with one %s: "Failed: %s" for code 404 and message X gives
		// "Failed: X (404)".
		return String.format(msg, translate(context, errorCode));
	}
}
