/*
 * Answers pad picture requests by turning a pressed pad position into a numbered picture file. For
 * each key (user name or session ID) it fetches the single-channel text twice, keeps the second
 * line of each reply, joins them and caches the result under the key and the session token taken
 * from the pad parameter. It then looks up the pad digit's position in that string and returns
 * pictures/<position+1>.png re-encoded as PNG. getImage is synchronized on the servlet instance,
 * which serialises the cache access made through it.
 */
package com.cylalor.userportal.proxy;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class SCPicturePad extends AbstractProxyServlet {

	/**
	 * Maps each key to a map holding one session entry; every store puts a fresh map, so a new
	 * session replaces the key's earlier one.
	 */
	private static HashMap<String, HashMap<String, String>> stringCache= new HashMap<String, HashMap<String, String>>();

	/**
	 * Returns "" for a null stream or a read error, and closes the stream in either case.
	 */
	public String convertStreamToString(InputStream is) {
		
		if(is != null) {
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch (Exception e) {
			return "";
		} finally {
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		return writer.toString();
		}

		return "";
	}
	
	/**
	 * pad arrives as "session:pad", e.g. "abc:3" gives session "abc" and pad "3"; without a colon
	 * the method returns null.
	 */
	private synchronized InputStream getImage(final String key,String pad, boolean byname) {

		InputStream is;
		String saltSecurityString = null;
		String securityString = null;
		
		String session = null;
		
		System.out.println(key + ":" + pad);
		if (pad.contains(":")) {
			session = pad.split(":")[0];
			pad = pad.split(":")[1];
		} else return null;
		
		HashMap<String, String> entry = stringCache.get(key);
		
		if(entry != null) {
			securityString = entry.get(session);
		}
		
		
		// On a cache miss, the first text fetched is used as the salt and the second as the
		// security string.
		if (securityString == null) {
			System.out.println("Start session");
			if(byname) {
				is = sc.singleChannelTextByName(key);
				saltSecurityString = convertStreamToString(is);
				is = sc.singleChannelTextByName(key);
				securityString = convertStreamToString(is);
			} else {
				is = sc.singleChannelText(key);
				saltSecurityString = convertStreamToString(is);
				is = sc.singleChannelText(key);
				securityString = convertStreamToString(is);
			}
			
			// Replies longer than 10 characters are treated as multi-line and reduced to their
			// second line; shorter ones are kept whole.
			if (securityString.length() > 10) {
				String[] tmp = securityString.split("\\n");
				securityString = tmp[1];
				
				tmp = saltSecurityString.split("\\n");
				saltSecurityString = tmp[1];
			}
			
			HashMap<String, String> sessionStrings = new HashMap<String, String>();
			// The cached string is the security part followed by the salt part.
			securityString = securityString.concat(saltSecurityString);
			sessionStrings.put(session, securityString);
			stringCache.put(key, sessionStrings);
		}
		
		if (pad.endsWith("0")) {
			System.out.print("pad" + pad);
		}

		// "10" becomes "0" and "20" becomes "10", so "20" then takes the two-character branch
		// below.
		if (pad.equals("10"))
			pad = "0";

		if (pad.equals("20"))
			pad = "10";
		
		int index;
		// A two-character pad searches its last characters from index 10, in the appended salt
		// part: "20" becomes "10" and looks for "0" from 10, while "10" becomes "0" and is
		// searched from the start.
		if ( pad.length() > 1 ) {
			index = securityString.indexOf(pad.substring(1), 10);
		} else {
			index = securityString.indexOf(pad);
		}

		// For a digit found at index 12 this gives "13", so the file is 13.png.
		String imageNumber = String.valueOf(index + 1);
		String imagePath = getServletContext().getRealPath("/WEB-INF/images/pictures") + "/";
 
		BufferedImage img = null;
		if (index >= 0) {
			String imageName = imagePath + imageNumber + ".png";

			// Stores the string again, replacing any other session entry for this key.
			HashMap<String, String> sessionStrings = new HashMap<String, String>();
			sessionStrings.put(session, securityString);
			stringCache.put(key, sessionStrings);
			
			is = null;
			// The file is decoded and re-encoded to PNG in memory; an I/O failure returns null.
			try {
				img = ImageIO.read(new File(imageName));
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				ImageIO.write(img, "png", os);
				is = new ByteArrayInputStream(os.toByteArray());
			} catch (IOException e) {
				return null;
			}

			if(securityString.equals("qqqqqqqqqq")) {

			}
			return is;
		}
		return null;
	}

	/**
	 * The second argument carries the pad value, not a password.
	 */
	@Override
	protected InputStream requestByName(final String name, final String padno) {
		return getImage(name, padno, true);
	}

	@Override
	protected InputStream requestBySession(final String session, final String padno) {
		return getImage(session, padno, false);
	}

}
