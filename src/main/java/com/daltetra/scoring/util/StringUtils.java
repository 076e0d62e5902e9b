package com.daltetra.scoring.util;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/** Characters to escape: anything but letters, digits and dashes. */
	public static final Pattern KEEP_ALPHANUM_DASHES = Pattern.compile("[^0-9a-zA-Z-]");
	/** Characters to escape: anything but letters and digits. */
	public static final Pattern KEEP_ALPHANUM = Pattern.compile("[^0-9a-zA-Z]");
	
	/** Pattern to decode a string; its matches are a succession of _xx */
	private static final Pattern DECODE = Pattern.compile("(?:_[0-9a-fA-F]{2})+");
	private static final Charset CHARSET = Charset.forName("UTF-8");

	/** Replace everything that is not a letter nor a number by an underscore followed by a hex-encoded UTF-8 byte.
	 * 
	 * @param str
	 * @return the escaped string
	 */
	public static String escape(String str) {
		return escape(str, KEEP_ALPHANUM);
	}
	
	/** 
	 * Replace each match of encodedChars by its UTF-8 bytes, each written as "_" followed by its hex value.
	 * 
	 * @param str
	 * @param encodedChars
	 * @return the escaped string
	 */
	public static String escape(String str, Pattern encodedChars) {
		final Matcher matcher = encodedChars.matcher(str);
		final StringBuffer buf = new StringBuffer(str.length());
		
		while(matcher.find()) {
			final String match = matcher.group();
			// appendReplacement copies the text before the match; the empty replacement avoids '$'
			// and '\\' being interpreted.
			matcher.appendReplacement(buf, "");
			
			for (byte b : match.getBytes(CHARSET)) {
				buf.append('_').append(String.format("%02x", b & 0xff));
			}
		}
		matcher.appendTail(buf);
		return buf.toString();
	}

	/**
	 * Replace all sequences of the form _[hex number][hex number] with the corresponding UTF-8 bytes.
	 * @param str
	 * @return the unescaped string
	 */
	
	public static String unescape(String str) {
		final Matcher matcher = DECODE.matcher(str);
		final StringBuffer buf = new StringBuffer(str.length());
		
		while(matcher.find()) {
			final String hex = matcher.group();
			// Each group is exactly three characters, "_" plus two hex digits.
			int len = hex.length() / 3; // the _ take 1 char each
			byte[] bytes = new byte[len];

			for (int i=0; i < len; i++)
				bytes[i] = Integer.valueOf(hex.substring(3*i + 1 , 3*i+3), 16).byteValue();

			matcher.appendReplacement(buf, "");
			buf.append(new String(bytes, CHARSET));
		}
		matcher.appendTail(buf);
		
		return buf.toString();
	}
}
