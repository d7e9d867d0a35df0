/*
 * Builds the Spring placeholder configurer from three properties files in a user-portal folder
 * under the Swivel home, and keeps an img directory in step between that folder's custom subfolder
 * and the deployed classpath. properties() runs the base step first, then the custom step. Each
 * properties file is copied from the classpath on first run and left alone after that, so local
 * edits survive restarts. Both steps build their paths from SwivelHomeUtil.getSwivelHome(), which
 * always ends with a separator.
 */
package com.cylalor.userportal.properties;

import com.cylalor.userportal.utility.SwivelHomeUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * SamPropertySourcesPlaceholderConfigurer.
 * 
 * 
 */
@Configuration
public class SamPropertySourcesPlaceholderConfigurer {

	/** The Logger. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SamPropertySourcesPlaceholderConfigurer.class);

	/** The Constant SECURITY_PROPERTIES. */
	private static final String SECURITY_PROPERTIES = "security.properties";

	/** The Constant PORTAL_CONFIG_PROPERTIES. */
	private static final String PORTAL_CONFIG_PROPERTIES = "portalconfig.properties";

	/** The Constant SETTINGS_PROPERTIES. */
	private static final String SETTINGS_PROPERTIES = "settings.properties";
	
	/** The Constant FILESEPARATOR. */
	private static final String FILESEPARATOR = System.getProperty("file.separator");
	/**
	 * Properties.
	 *
	 * @return the property sources placeholder configurer
	 */
	@Bean(name = "propertySourcesPlaceholderConfigurer")
	public static PropertySourcesPlaceholderConfigurer properties() {
		PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer = new PropertySourcesPlaceholderConfigurer();
		configureBaseProperties(propertySourcesPlaceholderConfigurer);
		configureCustomProperties(propertySourcesPlaceholderConfigurer);
		return propertySourcesPlaceholderConfigurer;
	}

	/**
	 * Configure base properties.
	 *
	 * @param propertySourcesPlaceholderConfigurer the property sources placeholder configurer
	 */
	private static void configureBaseProperties(
			PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer) {
		// The Swivel home already ends with a separator, so "/opt/swivel/" becomes
		// "/opt/swivel/user-portal/".
		String swivelHome = SwivelHomeUtil.getSwivelHome();
		String userportalHome = new StringBuilder(swivelHome).append("user-portal").append(FILESEPARATOR)
				.toString();
		File settingsFile = copyFileIfNotPresent(userportalHome,
				SETTINGS_PROPERTIES);
		File configFile = copyFileIfNotPresent(userportalHome,
				PORTAL_CONFIG_PROPERTIES);
		File securityFile = copyFileIfNotPresent(userportalHome,
				SECURITY_PROPERTIES);
		// Later locations override earlier ones for a duplicate key, so portalconfig wins over
		// security, which wins over settings. Each File is used even if its copy failed.
		Resource[] resources = { new FileSystemResource(settingsFile),
				new FileSystemResource(securityFile),
				new FileSystemResource(configFile) };
		propertySourcesPlaceholderConfigurer.setLocations(resources);
	}

	/**
	 * Configure custom properties.
	 *
	 * @param propertySourcesPlaceholderConfigurer the property sources placeholder configurer
	 */
	private static void configureCustomProperties (PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer){
		String swivelHome = SwivelHomeUtil.getSwivelHome();
		String userportalCustom = new StringBuilder(swivelHome).append("user-portal").append(FILESEPARATOR).append("custom").append(FILESEPARATOR)
				.toString();
		
		try {
			// Targets an img folder two levels above the classpath root directory. getFile()
			// throws IOException when the classpath root is not a plain directory; the outer catch
			// logs that case.
			File imgDir = new File(new ClassPathResource("").getFile().getParentFile().getParentFile(), "img");
			File userportalCustomImageDir = new File(userportalCustom, "img");
			// If a custom image folder exists, it overwrites the deployed images. If it does not,
			// it is seeded from the deployed images so that later starts find it.
			if (userportalCustomImageDir.exists()) {
				// copy custom images to class path
				try {
					FileUtils.copyDirectory(userportalCustomImageDir, imgDir);
				} catch (IOException e) {
					LOGGER.error("Copying custom images failed", e);
				}
			} else {
				// copy images from class path to custom folder.
				try {
					FileUtils.copyDirectory(imgDir, userportalCustomImageDir);
				} catch (IOException e) {
					LOGGER.error("Creating custom image directory failed", e);
				}
			}
		} catch (IOException e) {
			LOGGER.error("Could not find image directory", e);
		}
	}
	/**
	 * Copy file if not present.
	 *
	 * @param destinationPath the destination path
	 * @param filename the filename
	 * @return the file
	 */
	private static File copyFileIfNotPresent(String destinationPath,
			String filename) {
		// destinationPath is joined with no separator between, so it must already end in one.
		String fullPathAndName = new StringBuilder(destinationPath).append(filename)
				.toString();
		File settingsSrscFile = new File(fullPathAndName);
		// An existing file is never overwritten. A failed copy is only logged, and the path is
		// still returned.
		if (!settingsSrscFile.exists()) {
			try {
				File internalFile = new ClassPathResource(filename).getFile();
				FileUtils.copyFile(internalFile, settingsSrscFile);
			} catch (IOException e) {
				LOGGER.error("Error Creating: {}", fullPathAndName, e);
			}
		}
		return settingsSrscFile;
	}

}
