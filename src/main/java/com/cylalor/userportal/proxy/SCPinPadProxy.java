/*
 * Serves PIN pad digit images for a name or a session. When sc.isProxyPinpad() is true the request
 * is passed to sc unchanged. Otherwise getImage splits a "session:digit" value, takes the security
 * string from the static cache or fetches it as text through sc and caches it, and uses the
 * digit's position in that string to pick a numbered PNG from /WEB-INF/images, which it returns as
 * an in-memory stream.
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

public class SCPinPadProxy extends AbstractProxyServlet {
	
	//Proxy pin pad cache
	private static HashMap<String, HashMap<String, String>> stringCache = new HashMap<String, HashMap<String, String>>();
	
	//Read input stream from SwivelCore into a string
	public String convertStreamToString(InputStream is) {
	    
		// A null stream and a failed read both give "". The stream is closed in the finally block
		// on every path.
		if (is != null) {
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
	        	// Partly read text is dropped when a read fails.
	        	return "";
			} finally {
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        return writer.toString();
		} else {        
	        return "";
	    }
	}

	//Fetch correct PIN pad digit and return image to the user
	private synchronized InputStream getImage(String key, String pad, boolean byname) {

		InputStream is;
		String securityString = null;
		
		//Make sure a digit has been sent and not just the session string
		if (pad.contains(":")) {
			//Split session string into session: and digit label
			String session = pad.split(":")[0];
			// For "3:7", session is "3" and pad is "7". Any parts after a second colon are
			// ignored.
			pad = pad.split(":")[1];

			HashMap<String, String> sessionStrings = stringCache.get(key); 
			if (sessionStrings!=null)
				securityString = sessionStrings.get(session);
			
			if (securityString == null)
			{
				if (byname) {
					is = sc.singleChannelTextByName(key);
				} else {
		    		is = sc.singleChannelText(key);					
				}
				securityString = convertStreamToString(is);
				
				//Longer responses carry the pinpad string on the second line
				if (securityString.length() > 10)
				{
					// A response longer than 10 characters has its second line used, so
					// "abc\n0123456789" gives "0123456789". Shorter responses are used as they
					// are.
					String[] tmp = securityString.split("\\n");
					securityString = tmp[1];
				}
				
				sessionStrings = new HashMap<String, String>();
				sessionStrings.put(session, securityString);
				
				stringCache.put(key, sessionStrings);
			}
						
			// Label "10" stands for digit 0, so labels 1 to 10 cover the ten digits.
			if (pad.equals("10")) pad = "0";
			//Get the correct position in the string for generating the image name
			int index = securityString.indexOf(pad);
			String imageNumber = String.valueOf(index + 1);

			String imagePath = this.getServletContext().getRealPath("/WEB-INF/images")
					+ "/";

			if (index >= 0) {
				String imageName = imagePath+imageNumber+".png";              
	    		sessionStrings = new HashMap<String, String>();
	    		sessionStrings.put(session, securityString);
	        	stringCache.put(key, sessionStrings);
	            		
	        	is = null;
	        	try {
	            	// The PNG is decoded and re-encoded into a byte array, so the returned stream
	            	// holds no file handle. A read error returns null.
	            	BufferedImage img = ImageIO.read(new File(imageName));
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					ImageIO.write(img, "png", os);
					is = new ByteArrayInputStream(os.toByteArray());
	    		} 
	    		catch (IOException e) {
	    			return null;
	    		}
	            	
	            if (securityString.equals("qqqqqqqqqq"))
	            {
	            	//These characters have been disabled.
	            }
                    
                return is;
			}   
		}
	    // Also reached when pad has no colon, so no image is served.
	    return null;
	}

	@Override
	protected InputStream requestByName(String name, String padno) {
		// byname true makes a cache miss fetch the string with singleChannelTextByName.
		if (sc.isProxyPinpad()) {
	    	 return sc.pinpadDigitByName(name, padno);	
	    } else {
	    	return getImage(name, padno, true);
	    }		
	}
	
	@Override
	protected InputStream requestBySession(String session, String padno) {
    	if (sc.isProxyPinpad()) {
	    	return sc.pinpadDigit(session, padno);	
	    } else {
	    	// byname false makes a cache miss fetch the string with singleChannelText.
	    	return getImage(session, padno, false);
	    }
	}	

}
