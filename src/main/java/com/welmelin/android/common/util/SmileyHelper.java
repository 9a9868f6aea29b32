/*
 * Loads smiley definitions from two XML resources into static maps and uses them to convert chat
 * text between plain text, HTML with img tags, and spanned text holding ImageSpans. initSmileysMap
 * fills both maps; every other method reads them and sees nothing until it has run. strToHtml
 * swaps typed smiley text for img tags and escapes the rest, and filterHtml strips tags, turns
 * known img tags back into smiley text and decodes entities. convertToStr replaces ImageSpans with
 * description strings.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.belrito.android.common.chat.Smiley;
import com.belrito.android.utils.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.android.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SmileyHelper {

	private static final String TAG = Log.getTagClient(SmileyHelper.class);
	/**
	 * Smiley key to Smiley, in insertion order; synchronized so reads from several threads see
	 * consistent entries.
	 */
	private static final Map<String, Smiley> smileysMap = Collections.synchronizedMap(new LinkedHashMap<String, Smiley>());
	/**
	 * Typed smiley text to smiley key, in load order; strToHtml scans it in this order.
	 */
	private static final Map<String, String> smileysKeyMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());	
	/**
	 * Zero-length template for toArray, which then allocates a correctly sized Smiley array.
	 */
	private static Smiley[] nullSmily = new Smiley[0];

	public static final String smily_html_format = "<img src='%1$s'/>";
	public static final String temp_smiley_html_format = "[SMILYIMG_START]%1$s[SMILYIMG_END]";
	/**
	 * Matches an img tag case-insensitively; group 1 lazily captures the quoted src value, which
	 * filterHtml treats as a smiley key.
	 */
	private static final String regxpForImgSrc = "<img\\s+src=['\"]((.)*?)['\"](.)*?>";
	/**
	 * Matches p and u open or close tags with any attributes, plus <br> and <br/>.
	 */
	private static final String regxpreplace = "(</?p[^>]*>)|(</?u[^>]*>)|(<br>)|(<br/>)";

	/**
	 * Parses the smiley definitions, then the text-to-key list. Running it again puts the same
	 * keys again and replaces earlier entries.
	 */
	public static void initSmileysMap(Context context) throws XmlPullParserException, IOException{
		Log.started(TAG, "initSmileysMap()#started   context=" + context);

		XmlResourceParser xpp = context.getResources().getXml(R.xml.smiley);
		// Advances past START_DOCUMENT so the loop starts at the first real event.
		xpp.next();
		int eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				String key = xpp.getAttributeValue(null, "name");

				// Only item tags with a non-empty name become smileys; any other tag is skipped.
				if ("item".equals(name) && !TextUtils.isEmpty(key) ) {
					String text = xpp.getAttributeValue(null, "text");
					String image_ResName = xpp.getAttributeValue(null, "image");
					String description = xpp.getAttributeValue(null, "description");

					Smiley smiley = new Smiley();
					smiley.setKey(key);
					smiley.setText(text);
					smiley.setDrawableName(image_ResName);
					// The image attribute is resolved by ResUtils.getResourceId, so it must look
					// like "@drawable/x"; any other form stores 0.
					smiley.setDrawableResId(ResUtils.getResourceId(context, image_ResName));
					// Stored as a resource name string; convertToStr later resolves it as a
					// "string" resource.
					smiley.setDescriptionResource(description);

					smileysMap.put(key, smiley);
				}
			}
			eventType = xpp.next();
		}

		xpp = context.getResources().getXml(R.xml.smileylist);

		xpp.next();
		eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();

				if ("item".equals(name)) {
					String key = xpp.getAttributeValue(null, "key");
					String text = xpp.getAttributeValue(null, "text");

					// Keyed by text, so a repeated text keeps only the last key read.
					smileysKeyMap.put(text, key);
				}
			}
			eventType = xpp.next();
		}
	}



	public static Smiley[] getSmilys(){
		return smileysMap.values().toArray(nullSmily);
	}

	/**
	 * Returns null when the key is unknown or the maps are not loaded.
	 */
	public static Smiley findSimelyByKey(String key){
		return smileysMap.get(key);
	}

	/**
	 * Converts HTML to plain chat text in three passes: remove p, u and br tags; replace img tags
	 * whose src is a known smiley key with that smiley's text; decode &#N; and the named entities
	 * in htmlCharMap. Null or empty input is returned as-is.
	 */
	public static String filterHtml(String html){
		Log.started(TAG, "filterHtml()#started");

		if(!TextUtils.isEmpty(html)){
			
			Pattern pattern = Pattern.compile(regxpreplace);

			Matcher 		matcher    		= pattern.matcher(html);
			StringBuffer 	sbPTag 			= new StringBuffer();
			String 			leftPad    		= null;

			while (matcher.find()) {

				String matchText = matcher.group(0);
				// Both branches remove the match; leftPad is only logged.
				if(matchText.length()>3){
					leftPad = matchText.substring(0,3);
					Log.i(TAG, "leftPad=" + leftPad);
					matcher.appendReplacement(sbPTag, "");
				}else{
					matcher.appendReplacement(sbPTag, "");
				}
			}

			matcher.appendTail(sbPTag);

			Pattern patternImgSrc = Pattern.compile(regxpForImgSrc, Pattern.CASE_INSENSITIVE);
			Matcher matcherImgSrc = patternImgSrc.matcher(sbPTag.toString());
			StringBuffer sbImgSrc = new StringBuffer();
			while (matcherImgSrc.find())
			{
				// get the match result
				Log.i(TAG, "matcherImgSrc.group(0)=" + matcherImgSrc.group(0) + " matcherImgSrc.group(1)=" + matcherImgSrc.group(1));
				String key = matcherImgSrc.group(1);
				// Unknown img tags are not replaced, so appendTail keeps them in the output.
				if (smileysMap.containsKey(key))
				{
					matcherImgSrc.appendReplacement(sbImgSrc, smileysMap.get(key).getText());
				}
			}
			matcherImgSrc.appendTail(sbImgSrc);

			if(sbImgSrc.length()>0){

				int index = sbImgSrc.indexOf("&");
				if(index>=0){			   
					do{	
						int endindex = sbImgSrc.indexOf(";", index+1);
						// No ';' after this '&' ends decoding, leaving the rest untouched.
						if(endindex<=0){
							break;
						}

						int endindex1 = sbImgSrc.indexOf("&", index+1);
						// Another '&' before the ';' means this one is not an entity start, so the
						// scan restarts from the later '&'.
						if(endindex1>0 && endindex1<endindex){
							index = endindex1;
							continue;
						}

						String code = sbImgSrc.substring(index, index+2);
						if(code.equals("&#")){
							String value = sbImgSrc.substring(index+2, endindex);
							int valueInt;
							try{
								valueInt = Integer.parseInt(value);
							}catch(NumberFormatException e){
								index = sbImgSrc.indexOf("&", endindex);
								continue;
							}
							// The decimal value is cast to char, e.g. "&#65;" becomes "A".
							char insertValue = (char)valueInt;
							sbImgSrc.replace(index, endindex+1, String.valueOf(insertValue));				 
							// Keeps endindex on the replaced character: for "&#65;x", endindex 4
							// minus "65".length() minus 1 gives 1, so the next '&' search starts
							// just after "A".
							endindex = endindex - value.length() - 1;

							index = sbImgSrc.indexOf("&", endindex);

						}else{

							String value = sbImgSrc.substring(index, endindex+1);
							if(htmlCharMap.containsKey(value)){
								sbImgSrc.replace(index, endindex+1, htmlCharMap.get(value));
								// For "a&lt;b", endindex 4 minus 4 plus 2 gives 2, the position
								// just past the inserted "<".
								endindex = endindex - value.length() + 2;
							}
							index = sbImgSrc.indexOf("&", endindex);
						}

					}while(index >= 0);
				}


			}



			html = sbImgSrc.toString();
		}

		return html;
	}

	/**
	 * Builds HTML from typed text. Each known smiley text is first swapped for a bracketed
	 * placeholder holding its key, so toXmlCharacter cannot escape the tag's <, > and quotes; the
	 * placeholders then become img tags. For example, "hi :)" with ":)" mapped to key k becomes
	 * "hi&nbsp;<img src='k'/>".
	 */
	public static String strToHtml(String text){

		Log.started(TAG, "strToHtml()#started");

		String ret = text;

		if(!TextUtils.isEmpty(ret)){

			boolean b = false;
			for(String key: smileysKeyMap.keySet()){

				if(TextUtils.isEmpty(key)){
					continue;
				}
				if(ret.indexOf(key)>=0){
					String s = String.format(temp_smiley_html_format, smileysKeyMap.get(key));
					ret = ret.replace(key, s);
					b = true;
				}
			}		   

			ret = toXmlCharacter(ret);
			// Placeholders are expanded only when at least one smiley was found.
			if(b){
				ret = ret.replace("[SMILYIMG_START]", "<img src='");
				ret = ret.replace("[SMILYIMG_END]", "'/>");
			}			
		}

		return ret;
	}

	/**
	 * Builds plain text from spanned text, replacing each ImageSpan's range with its smiley's
	 * description string. Any CharSequence other than the three spanned classes is returned as
	 * toString() unchanged.
	 */
	public static String convertToStr(Context context, CharSequence text){

		Log.started(TAG, "convertToStr()#started");

		String ret = text.toString();

		ImageSpan spans[] = null; 

		if(text instanceof SpannableString){
			spans = ((SpannableString)text).getSpans(0, text.length(), ImageSpan.class);
		}else if(text instanceof SpannedString){
			spans = ((SpannedString)text).getSpans(0, text.length(), ImageSpan.class);
		}else if(text instanceof SpannableStringBuilder){
			spans = ((SpannableStringBuilder)text).getSpans(0, text.length(), ImageSpan.class);
		}else{
			return ret;
		}

		final Spanned spanned = (Spanned) text;
		// Sorted by span start so the reverse loop below handles the rightmost span first.
		Arrays.sort(spans, new Comparator<ImageSpan>() {
			@Override
			public int compare(ImageSpan a, ImageSpan b) {
				return spanned.getSpanStart(a) - spanned.getSpanStart(b);
			}
		});

		// Walking right to left keeps earlier start and end offsets valid in ret as each
		// replacement changes its length.
		for(int i=spans.length-1; i>-1; i--){
			ImageSpan span = spans[i];			
			// The span source is used as a smiley key; its description resource name is resolved
			// as a "string" id in this package.
			String imageText = context.getString(context.getResources().getIdentifier(
					findSimelyByKey(span.getSource()).getDescriptionResource(), "string", context.getPackageName()) );

			int start = 0;
			int end = 0;
			if(text instanceof SpannableString){
				start = ((SpannableString)text).getSpanStart(span);
				end = ((SpannableString)text).getSpanEnd(span);
			}else if(text instanceof SpannedString){
				start = ((SpannedString)text).getSpanStart(span);
				end = ((SpannedString)text).getSpanEnd(span);
			}else if(text instanceof SpannableStringBuilder){
				start = ((SpannableStringBuilder)text).getSpanStart(span);
				end = ((SpannableStringBuilder)text).getSpanEnd(span);
			}			

			ret = ret.substring(0, start) + imageText + ret.substring(end); 
		}		

		return ret;
	}

	/**
	 * Entity-to-character table used only when filterHtml decodes named entities; names not in it
	 * are left as they are.
	 */
	private static  final 	Map<String, String> htmlCharMap = new HashMap<String, String>(){			
		public static final long serialVersionUID = -6640726621902367739L;
		{
			put("&lt;"	,	"<");		
			put("&gt;"	,	">");
			put("&amp;"	,	"&");  
			put("&quot;", 	"\"");
			put("&copy;", 	String.valueOf((char) 169));
			put("&reg;", 	String.valueOf((char) 174));
			put("&reg;", 	String.valueOf((char) 174));
			put("&euro;", 	String.valueOf((char) 8364));
			put("&nbsp;", 	" ");  
		}
	};

	/**
	 * Escapes text for HTML and turns newlines into <br>. Null or empty input is returned
	 * unchanged.
	 */
	private static String toXmlCharacter(String text){

		Log.started(TAG, "toXmlCharacter()#started");
		if(!TextUtils.isEmpty(text)){
			// '&' is escaped first so the entities added by the later replacements are not escaped
			// again.
			text = text.replace("&", "&amp;");
			text = text.replace("<", "&lt;");
			text = text.replace(">", "&gt;");
			text = text.replace("\"", "&quot;");
			text = text.replace(" ", "&nbsp;");
			// Newlines are converted after '<' is escaped, so the <br> tags survive.
			text = text.replace("\n", "<br>");
			
			text = text.replace(String.valueOf((char) 169), "&copy;");
			text = text.replace(String.valueOf((char) 174), "&reg;");
			text = text.replace(String.valueOf((char) 8364), "&euro;");
		}

		return text;
	}	
}
