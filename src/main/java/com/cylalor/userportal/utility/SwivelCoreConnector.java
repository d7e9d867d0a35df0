package com.cylalor.userportal.utility;

import com.cylalor.swivelclient.SwivelClient;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * SwivelCoreConnector.
 * 
 * 
 */
@Component
public class SwivelCoreConnector {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SwivelCoreConnector.class);

	/** The pinsafe context. */
	@Value("${pinsafecontext:sentry}")
	private String pinsafeContext;

	/** The pinsafe port. */
	@Value("${pinsafeport:8181}")
	private String pinsafePort;

	/** The pinsafe secret. */
	@Value("${pinsafesecret:secret}")
	private String pinsafeSecret;

	/** The pinsafe server. */
	@Value("${pinsafeserver:localhost}")
	private String pinsafeServer;

	/** The pinsafe ssl. */
	@Value("${pinsafessl:false}")
	private String pinsafeSsl;

	/** The message source. */
	@Autowired
	private MessageSource messageSource;

	/** The swivel client. */
	private SwivelClient swivelClient;

	/**
	 * Creates the Swivel Client.
	 */
	@PostConstruct
	public void initializeSwivelClient() {
		// Runs once, after the @Value fields are injected. Missing properties fall back to context
		// sentry, port 8181, secret "secret", server localhost and no SSL.
		swivelClient = new SwivelClient();
		swivelClient.setContext(pinsafeContext);
		swivelClient.setPort(pinsafePort);
		swivelClient.setSecret(pinsafeSecret);
		swivelClient.setServer(pinsafeServer);
		// Any value other than "true" (ignoring case) turns SSL off. getPathToPinsafeServer
		// applies the same rule, so its scheme matches the client.
		swivelClient.setSSL(Boolean.parseBoolean(pinsafeSsl));
		LOGGER.trace("Swivel client set");
	}

	/**
	 * Checks if is logged.
	 * 
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * @param otc
	 *            the otc
	 * @return true, if is logged
	 */
	public boolean isLogged(String username, String password, String otc) {
		return swivelClient.login(username, password, otc);
	}

	/**
	 * User exists.
	 * 
	 * @param username
	 *            the username
	 * @return true, if successful
	 */
	public boolean userExists(String username) {
		return swivelClient.getUserExists(username);
	}

	/**
	 * Start session.
	 * 
	 * @param username
	 *            the username
	 * @return the string
	 */
	public String startSession(String username) {
		String sessionID = swivelClient.startSession(username);
		// With a null default message, this overload throws NoSuchMessageException if the key is
		// missing, after the session has already been started.
		LOGGER.debug(messageSource.getMessage("logger.session_started", null,
				null) + username);
		return sessionID;
	}

	/**
	 * Gets the security string by session id.
	 * 
	 * @param sessionID
	 *            the session id
	 * @return the security string by session id
	 */
	public String getSecurityStringBySessionID(String sessionID) {
		String securityString = swivelClient.getSecurityString(sessionID);
		// an HTML page instead of a security string means the request failed
		if (securityString.contains("http://www.w3.org/TR/html4/loose.dtd")) {
			// Callers get null instead of the page and must check for it.
			return null;
		}

		return securityString;
	}

	/**
	 * Gets the single channel image as a byte array using the session id.
	 * 
	 * @param sessionID
	 *            the session id
	 * @return the single channel image
	 */
	public byte[] singleChannelImage(String sessionID) {
		return swivelClient.sendImageRequestBySessionId(sessionID);
	}

	/**
	 * Gets the pin pad image.
	 * 
	 * @param sessionID
	 *            the session id
	 * @param pinpadSessionId
	 *            the pinpad session id
	 * @param padno
	 *            the padno
	 * @return pinpad image bytes is returned.
	 */
	public byte[] pinpadImage(String sessionID, String pinpadSessionId,
			String padno) {
		return swivelClient
				.sendPinPadRequest(sessionID, pinpadSessionId, padno);
	}

	/**
	 * Send provision code.
	 * 
	 * @param username
	 *            the username
	 * @return true, if all right, false if any issue
	 */
	public boolean sendProvisionCode(String username) {
		return swivelClient.provisionCode(username);
	}

	/**
	 * Send reset to user.
	 * 
	 * @param username
	 *            the username
	 * @return true, if successful
	 */
	public boolean sendUserTheirConfirmationCodeForResettingPIN(String username) {
		return swivelClient.resetCode(username);
	}

	/**
	 * Reset user pin.
	 * 
	 * @param username
	 *            the username
	 * @param confirmationCode
	 *            the confirmation code
	 * @return true, if successful
	 */
	public boolean resetUserPIN(String username, String confirmationCode) {
		return swivelClient.reset(username, confirmationCode);
	}

	/**
	 * Gets the federated id.
	 * 
	 * @param username
	 *            the username
	 * @return the federated id
	 */
	public String getFederatedID(String username) {
		// The federated ID is the user's "email" attribute.
		return swivelClient.getUserAttribute(username, "email");
	}

	/**
	 * Gets the DC message url for the user.
	 * 
	 * @param username
	 *            the username
	 * @return the DC message url
	 */
	public String getDCMessageURL(String username) {
		return new StringBuilder(getPathToPinsafeServer())
				.append("/DCMessage?username=").append(username).toString();
	}

	/**
	 * Gets the path to pinsafe Server.
	 * 
	 * @return the path to pinsafe server
	 */
	public String getPathToPinsafeServer() {
		String protocol = "";
		if (Boolean.valueOf(pinsafeSsl)) {
			protocol = "https://";
		} else {
			protocol = "http://";
		}
		String pathToServer = new StringBuilder(protocol).append(pinsafeServer)
				.append(":").append(pinsafePort).append("/")
				.append(pinsafeContext).toString();
		return pathToServer;
	}

	/**
	 * Change pin.
	 * 
	 * @param userName
	 *            the user name
	 * @param otc
	 *            the otc
	 * @param newOtc
	 *            the new otc
	 * @return true, if successful
	 */
	public boolean changePIN(String userName, String otc, String newOtc) {
		// Empty passwords are sent, so the change rests only on the current and new OTCs.
		String oldPassword = "";
		String newPassword = "";
		return swivelClient.changePIN(userName, oldPassword, newPassword, otc,
				newOtc);
	}

	/**
	 * Gets the provision url.
	 * 
	 * @param username
	 *            the username
	 * @return the provision url
	 */
	public String getProvisionURL(String username) {
		return swivelClient.getProvisionCodeURL(username);
	}

	/**
	 * Sync token.
	 * 
	 * @param username
	 *            the username
	 * @param otp1
	 *            the otp1
	 * @param otp2
	 *            the otp2
	 * @return true, if successful
	 */
	public boolean syncToken(String username, String otp1, String otp2) {
		return swivelClient.getSyncedToken(username, otp1, otp2);
	}

	/**
	 * Gets the user's mobile number.
	 * 
	 * @param username
	 *            the username
	 * @param attributeName
	 *            the name of the attribute that holds the number
	 * @return the mobile number
	 */
	public String getMobileNumber(String username, String attributeName) {
		return swivelClient.getUserAttribute(username, attributeName);
	}

	/**
	 * Sends a test message to the user's mobile number.
	 * 
	 * @param username
	 *            the username
	 * @return true, if the message was sent
	 */
	public boolean getTestMessageResponse(String username) {
		return swivelClient.sendTestMessage(username);
	}

	/**
	 * Changes the user's mobile number.
	 * 
	 * @param username
	 *            the username
	 * @param currentMobileNumber
	 *            the number held now
	 * @param newMobileNumber
	 *            the new number
	 * @return true, if successful
	 */
	public boolean changeUserMobileNumber(String username,
			String currentMobileNumber, String newMobileNumber) {
		return swivelClient.changeUserAttribute(username, "phone",
				currentMobileNumber, newMobileNumber);
	}
}
