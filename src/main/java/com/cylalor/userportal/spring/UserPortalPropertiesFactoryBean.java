package com.cylalor.userportal.spring;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

/**
 * - Responsible for reading the configured properties files from the portal home folder.
 * - The portal home is taken from the JNDI entry portalHome, else from SWIVEL_PORTAL_HOME,
 *   else $HOME/.swivelportal is used.
 * - Locations ending in .xml are read as XML properties files.
 * 
 *   <bean id="properties" class="com.cylalor.userportal.spring.UserPortalPropertiesFactoryBean">
 *	    <property name="locations">
 *	      <value>swivel.properties</value>
 *	    </property>
 *	  </bean>  
 *
 * - These locations are relative to the portal home folder.
 */
public class UserPortalPropertiesFactoryBean implements FactoryBean, InitializingBean {

	@Autowired
	private ApplicationContext applicationContext;
	
	private String[] locations;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.noNullElements(locations);
	}
	
	public void setLocation(final String location) {
		this.locations = new String[] { location };
	}
	
	public void setLocations(final String[] locations) {
		this.locations = locations;
	}
	
	@Override
	public Object getObject() throws Exception {		
		Properties properties = new Properties();
		
		// The home folder is resolved on every getObject call.
		String portalHome = this.getPortalHome();
		
		// Defaults are copied before reading, so first start on a fresh home finds the files.
		createTransientDataAreaAndCopyFilesIfRequired(portalHome);
		
		// On duplicate keys, later locations override earlier ones.
		for (final String location : this.locations) {
			InputStream is = null;
			
			try {
				is = new FileInputStream(portalHome + File.separator + location);
				properties.putAll(this.loadProperties(is, location.endsWith(".xml")));
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
		
		return properties;
	}

	/**
	 * Should the portal home area not exist then copy the default resources into it.
	 */
	private void createTransientDataAreaAndCopyFilesIfRequired(String portalHome) {
		final File portalHomeDirectory = new File(portalHome);
		// Copies only when the folder is entirely absent. An existing folder, even a partial one,
		// is left untouched.
		if (!portalHomeDirectory.exists()) {
			try {
				File resourcesDirectory = applicationContext.getResource("resources").getFile();
				System.out.println("Deploying resources to " + portalHome);
				// false means copied files do not keep their original modification dates.
				FileUtils.copyDirectory(resourcesDirectory, portalHomeDirectory, false);
			} catch (IOException e) {
				System.out.println("Exception here");
				e.printStackTrace();
				// A partly copied home is removed, so the next start copies it again.
				FileUtils.deleteQuietly(portalHomeDirectory);
			}
		}
	}

	@Override
	public Class<?> getObjectType() {
		return Properties.class;
	}

	@Override
	public boolean isSingleton() {
		// As a singleton, Spring calls getObject once and reuses the result.
		return true;
	}
	
	private String getPortalHome() {
		String portalHome = "";
		
		try {
			// A failed JNDI lookup is ignored and falls through to the environment variable.
			final Context env = (Context) new InitialContext().lookup("java:comp/env");
			portalHome = (String) env.lookup("portalHome");
		} catch (final NamingException e) {
			// ignore
		}
		
		if (portalHome == null || portalHome.isEmpty()) {
			portalHome = System.getenv("SWIVEL_PORTAL_HOME");
		}
		
		if (portalHome == null || portalHome.isEmpty()) {
			String userHome = System.getProperty("user.home");
			
			System.out.println("***********************************************");
			System.out.println("userHome" + userHome);
			System.out.println("***********************************************");
			// For example, a user.home of /opt/app gives /opt/app/.swivelportal.
			portalHome = userHome + File.separator + ".swivelportal";
		}
		return portalHome;
	}
	
	private Properties loadProperties(final InputStream in, final boolean isXml) throws IOException {
		Properties properties = new Properties();

		// A null stream returns null instead of throwing.
		if (null == in) {
			System.out.println("Properties files not found. Have you remembered to create the configuration folder for the user portal?");
			System.out.println("If not then other errors will follow...");
			return null;
		}
		
		if (isXml) {
			properties.loadFromXML(in);
		} else {
			properties.load(in);
		}
		return properties;
	}
}
