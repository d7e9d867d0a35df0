/*
 * Streams PNG images to the browser, most fetched from the ProxySwivelClient after starting a
 * session for a user. For pin pad keys without the proxy pin pad, it instead fetches the user's
 * security string, caches it per user and session for two minutes, finds the position of the
 * requested digit in it and serves the numbered file from WEB-INF/images, whose path is also
 * remembered. getDcpMessage depends on a username and password already set on the client by
 * earlier calls.
 */
package com.cylalor.userportal.controller;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cylalor.userportal.proxy.ProxySwivelClient;
import com.cylalor.userportal.security.UserPortalUser;
import com.cylalor.userportal.util.UserUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.ServletContextAware;

@Controller
public class ImageController implements ServletContextAware {

    /**
     * Keyed by "username-sessionId"; holds the chosen line of the security string, up to 1000
     * entries, each dropped two minutes after it was written, so repeated pad requests for one
     * session reuse one fetch.
     */
    private static final Cache<String, String> cache = CacheBuilder
                .newBuilder()
                .expireAfterWrite(2, TimeUnit.MINUTES)
                .maximumSize(1000)
                .build();
    /**
     * Maps a pin number to its image file path; read and written only inside the synchronized
     * getImage.
     */
    private static final Map<Integer, String> imagePathMap = new HashMap<Integer, String>();
    private final Object cacheLock = new Object();
    private ServletContext servletContext;
    @Autowired
    private ProxySwivelClient sc;

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @RequestMapping("/DCMessage.png")
    public void getDcMessage(HttpServletResponse response) throws IOException {
        UserPortalUser user = UserUtil.getCurrentUser();
        // A new session is started on every request and the image for that session is copied
        // straight into the response.
        String session = sc.startSession(user.getUsername());
        response.setContentType("image/png");
        IOUtils.copy(sc.dualChannelMessagebySession(session), response.getOutputStream());
    }

    @RequestMapping("/DCPMessage.png")
    public void getDcpMessage(HttpServletResponse response) throws IOException {
        // Uses the username and password held by the client from earlier calls, not the logged-in
        // user.
        String session = sc.startSession(sc.getUsername());
        String password = sc.getPassword();
        response.setContentType("image/png");
        IOUtils.copy(sc.dualChannelPasswordMessagebySession(session, password), response.getOutputStream());
    }

    @RequestMapping("/SCImage.png")
    public void getScImage(HttpServletResponse response) throws IOException {
        UserPortalUser user = UserUtil.getCurrentUser();
        String session = sc.startSession(user.getUsername());
        response.setContentType("image/png");
        IOUtils.copy(sc.singleChannelImage(session), response.getOutputStream());
    }

    @RequestMapping("/SCPinPad.png")
    public void getScPinPad(@RequestParam("padno") String padnoSessionPair, HttpServletResponse response) throws IOException {
        String name = UserUtil.getCurrentUser().getUsername();
        InputStream is = null;
        // With the proxy pin pad the server resolves the whole "session:pad" value itself by user
        // name.
        if (sc.isProxyPinpad()) {
            is = sc.pinpadDigitByName(name, padnoSessionPair);
        } else {
            // The parameter is split on ':' into the session id, which forms part of the cache
            // key, and the pad number.
            String[] arr = padnoSessionPair.split(":");
            String securityString = getSecurityString(name, arr[0], true);

            // step 1: get pindigit
            String pad = arr[1];
            // Pad 10 is looked up as the digit "0".
            if ("10".equals(pad.trim())) {
                pad = "0";
            }
            // Example: with security string "5830291746" and pad "3", indexOf gives 2, so image
            // 3.png is served; a digit that is not found gives -1 and so image 0.png.
            int pinNumber = securityString.indexOf(pad) + 1;

            // step 2: get image
            is = getImage(pinNumber);
        }

        response.setContentType("image/png");
        IOUtils.copy(is, response.getOutputStream());
    }

    /**
     * Reads the whole stream as UTF-8 in 1024-character chunks; a null stream yields "". The
     * stream is not closed here; getSecurityString closes it.
     */
    public String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    @RequestMapping("/TCImage.png")
    public void getTCImage(@RequestParam("sessionId") String session, HttpServletResponse response) throws IOException {
        // The session id comes straight from the request parameter; no session is started here.
        response.setContentType("image/png");
        IOUtils.copy(sc.telephoneCallbySession(session), response.getOutputStream());
    }

    /**
     * get the securitystring by username from cache
     *
     * @param username
     * @param sessionId
     * @param byname
     * @return the security string, empty if it could not be read
     */
    private String getSecurityString(String username, String sessionId, boolean byname) {
        String key = username + "-" + sessionId;
        String securityString = cache.getIfPresent(key);
        if (securityString == null) {
            synchronized (cacheLock) {
                // Checked again under the lock so a thread that waited while another filled this
                // key reuses that value rather than asking the server again.
                securityString = cache.getIfPresent(key);
                if (securityString == null) {
                    InputStream is = null;
                    try {
                        if (byname) {
                            is = sc.singleChannelTextByName(username);
                        } else {
                            is = sc.singleChannelText(username);
                        }

                        securityString = convertStreamToString(is);
                    } catch (IOException e) {
                        // A read failure is cached as "" for the two minutes, so each digit lookup
                        // in that window gives pin number 0.
                        securityString = "";
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                    // securitystring format is multilines:obtx:otc: the 2nd
                    // line is needed
                    if (securityString.length() > 10) {
                        String[] tmp = securityString.split("\\n");
                        securityString = tmp[1];
                    }

                    // put it into cache so can be reused
                    cache.put(key, securityString);
                }
            }
        }
        return securityString;
    }

    /**
     * get image by pinnumber, cache the path in memory map
     */
    private synchronized InputStream getImage(Integer pinNumber) throws IOException {
        // The path is built once per pin number from the real path of /WEB-INF/images, e.g. pin 3
        // maps to ".../WEB-INF/images/3.png".
        String imageName = imagePathMap.get(pinNumber);
        if (!StringUtils.hasText(imageName)) {
            String webInfImagesFolder = File.separator + "WEB-INF" + File.separator + "images";
            String imagePath = servletContext.getRealPath(webInfImagesFolder) + File.separator;
            imageName = imagePath + pinNumber + ".png";
            // put path into map
            imagePathMap.put(pinNumber, imageName);
        }

        InputStream imgIs = null;
        InputStream bais = null;
        try {
            // The file is decoded and re-encoded as PNG into memory, so the returned stream is a
            // byte array that needs no closing; the file stream is closed in finally.
            imgIs = new FileInputStream(imageName);
            // tmp image object for write converted binary data
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // create image object
            ImageIO.write(ImageIO.read(imgIs), "png", os);
            bais = new ByteArrayInputStream(os.toByteArray());
        } finally {
            IOUtils.closeQuietly(imgIs);
        }
        return bais;
    }
}
