/*
 * Holds one process-wide table of configuration file locations, filled by loadPaths and read
 * through get or getPath. The portal home is taken from the JNDI entry portalHome, then the
 * SWIVEL_PORTAL_HOME environment variable, then a .swivelportal folder under the user's home.
 * Every other path appends conf and a file name to it. Until loadPaths runs, lookups return null.
 */
package com.cylalor.userportal.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class PathStore {

	public enum Paths {
		PortalHome, ConfigurationPath, ClientFile, PortalFile, PagesFile, ErrorsFile
	}
	
	
	private final Map<Paths,String> paths = new ConcurrentHashMap<Paths, String>();

	/**
	 * The instance is created when getInstance first touches this class, and class initialisation
	 * makes that creation thread-safe.
	 */
	private static class Holder{
		private static PathStore instance = new PathStore();
	}
	
	
	public static PathStore getInstance(){
		return Holder.instance;
	}
	
	public static String getPath(Paths name){
		return getInstance().get(name);
	}

	private PathStore() {
	}
	
	
	public String get(Paths name){
		return paths.get(name);
	}
	
	String getPortalHome(String fileSeparator){
		String portalHome = "";
		String portalConfig = "";
		try {
			Context env = (Context) new InitialContext().lookup("java:comp/env");
			portalConfig =(String) env.lookup("portalHome");
		} catch (NamingException e) {
			System.out.println("variable portalHome not found in web.xml");
		}

		// A missing or empty JNDI value falls through to the environment variable.
		if (portalConfig == null || portalConfig.isEmpty()) {
			System.out.println("checking for SWIVEL_PORTAL_HOME in environment");
			portalConfig = System.getenv("SWIVEL_PORTAL_HOME");
		}

		if (portalConfig == null || portalConfig.isEmpty()) {
			System.out.println("using portal home in default area");
			String userHome = System.getProperty("user.home");
			portalConfig = userHome + fileSeparator + ".swivelportal";
		}

		// Adds a trailing separator, so /opt/portal becomes /opt/portal/ and callers can append
		// names directly.
		portalHome = portalConfig + fileSeparator;
		System.out.println("portal home is " + portalHome);
		return portalHome; 
	}
	
	/**
	 * Builds the configuration file paths below the portal home directory.
	 */
	public void loadPaths() {

		String fileSeparator = System.getProperty("file.separator");

		String portalHome = getPortalHome(fileSeparator);
		paths.put(Paths.PortalHome,portalHome);
		
		// With home /opt/portal/, this gives /opt/portal/conf/ and the client file
		// /opt/portal/conf/settings.xml.
		String configurationPath = portalHome + "conf" + fileSeparator;
		paths.put(Paths.ConfigurationPath, configurationPath );
		
		paths.put(Paths.ClientFile,configurationPath  + "settings.xml" );
		paths.put(Paths.PortalFile, configurationPath  + "portalsettings.xml" );
		paths.put(Paths.PagesFile, configurationPath  + "pages.xml" );
		paths.put(Paths.ErrorsFile,configurationPath  + "errors.xml" );

	}

}
