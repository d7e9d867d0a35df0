package com.cylalor.userportal.utility;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SwivelHomeUtil. This class returns the SwivelHome with the trailing
 * separator included.
 */
public class SwivelHomeUtil {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SwivelHomeUtil.class);

	/** The Constant FILESEPARATOR. */
	private static final String FILESEPARATOR = System
			.getProperty("file.separator");

	/**
	 * Returns the Swivel Home place(directory).
	 *
	 * @return the swivel home with a trailing separator
	 */
	public static String getSwivelHome() {
		// The first source giving a non-empty value wins. A null or empty string counts as missing
		// and falls through to the next source.
		// order of attempts
		// 1. Web.xml
		String swivelHome = returnSwivelHomeFromWebXml();
		// 2. Environment variable 'SWIVEL_HOME'
		if (isEmpty(swivelHome)) {
			swivelHome = returnSwivelHomeEnvVariable();
		}
		// 3. user.home
		if (isEmpty(swivelHome)) {
			swivelHome = returnSwivelHomeUserHome();
		}

		// returning Swivel Home with the separator at the end, if user forgets to add.
		return swivelHome.endsWith(FILESEPARATOR) ? swivelHome : swivelHome
				.concat(FILESEPARATOR);
	}

	/**
	 * Checks if empty.
	 * 
	 * @param srscConfig
	 *            the srsc config
	 * @return true, if is empty
	 */
	private static boolean isEmpty(final String srscConfig) {
		if (srscConfig == null || srscConfig.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Return the value of swivelHome from web.xml.
	 *
	 * @return the swivel home from web xml
	 */
	private static String returnSwivelHomeFromWebXml() {
		String swivelHome = null;
		try {
			Context env = (Context) new InitialContext()
					.lookup("java:comp/env");
			// Outside a container, or with no such entry, this throws NamingException. It is
			// logged at info level and null is returned.
			swivelHome = (String) env.lookup("swivelHome");
		} catch (NamingException err) {
			LOGGER.info("swivelHome not found in Web.xml");
		}
		return swivelHome;
	}

	/**
	 * Return the value of swivelHome from Environment Variables.
	 *
	 * @return the swivel home env variable
	 */
	private static String returnSwivelHomeEnvVariable() {
		// The value is used as given, with no check that the directory exists.
		String envPath = System.getenv("SWIVEL_HOME");
		if (envPath == null) {
			LOGGER.info("SWIVEL_HOME does not exist in properties");
		}
		return envPath;
	}

	/**
	 * Return user home directory to store the configuration files.
	 *
	 * @return the swivel home user home
	 */
	private static String returnSwivelHomeUserHome() {
		String userHome = System.getProperty("user.home");
		// Always ends with a separator, for example "/home/u" becomes "/home/u/.swivel/". This
		// source never yields an empty result, so the chain always ends with a value.
		String returnUserHomePath = new StringBuilder(userHome).append(
				FILESEPARATOR).append(".swivel").append(FILESEPARATOR)
				.toString();
		LOGGER.info("utilising user.home");
		return returnUserHomePath;
	}

}
