package com.cylalor.userportal;

import com.cylalor.userportal.utility.CurrentUserFactory;
import com.cylalor.userportal.utility.PinUtils;
import com.cylalor.userportal.utility.SwivelCoreConnector;
import com.cylalor.userportal.utility.SwivelExceptionResolver;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The Change PIN Controller deals with requests related to changing the user's
 * PIN. It determines the type of input prompt that the system should display.
 */
@Controller
public class ChangePINController {
	private static final String CONTENT_TYPE_PNG = "image/png";
	private static final String SUCCESS_MESSAGE = "sucessMessage";
	private static final String PINPAD_SESSION_ID = "pinpadSessionId";
	private static final String SESSION_ID = "sessionId";
	private static final String SUCCESS_PAGE = "menu";
	
	private static final Logger LOGGER = LoggerFactory
		    .getLogger(ChangePINController.class);

	@Autowired
	private HttpSession session;
	
	@Autowired
	private SwivelCoreConnector swivelCoreConnector;
	
	@Autowired
	private CurrentUserFactory currentUserFactory;
	
	private PinUtils pinUtils = new PinUtils();
	
	@Value("${changepin.page:notFound}") String changepinPageName;
	
	@RequestMapping(value = "/changePIN", method = RequestMethod.GET)
	public String changePIN(ModelMap model) {
		if (StringUtils.equals(changepinPageName, "pinpadEntry")){
			String username = (String) session.getAttribute("username");
			model.put(SESSION_ID, swivelCoreConnector.startSession(username));
			model.put(PINPAD_SESSION_ID, Integer.toString((int) Math.ceil(10000 * Math.random())));
		}
		return new StringBuilder("changePIN/").append(changepinPageName).toString();
	}
	
	@RequestMapping(value = "/getScImage", method = { RequestMethod.POST, RequestMethod.GET })
	public void getSingleChannelImage(HttpServletResponse response) throws IOException {
		String sessionId = swivelCoreConnector.startSession(currentUserFactory.getUsername());
		response.setContentType(CONTENT_TYPE_PNG);
		response.getOutputStream().write(swivelCoreConnector.singleChannelImage(sessionId));
	}
	
	@RequestMapping(value = "/getPinPadImage", method = { RequestMethod.POST, RequestMethod.GET })
	public void getPinPadImage(@RequestParam("padno") String padno,
								@RequestParam(SESSION_ID) String sessionId, 
								@RequestParam(PINPAD_SESSION_ID) String pinpadSessionId, 
								HttpServletResponse response) throws IOException{
		
		response.setContentType("image/png");
		response.getOutputStream().write(swivelCoreConnector.pinpadImage(sessionId, pinpadSessionId, padno));
	}
	
	@RequestMapping(value = "/changePINDirectEntry", method = { RequestMethod.POST, RequestMethod.GET })
	public String changePINDirectEntry(ModelMap model,
			@RequestParam(value = "currentPIN", required = true) String currentPIN,
			@RequestParam(value = "newPIN", required = true) String newPIN) {
		String username = (String) session.getAttribute("username");
		boolean successful = changePINWithPins(username, currentPIN, newPIN);
		if (successful) {
			model.addAttribute(SUCCESS_MESSAGE, "Change of PIN successful");
			return SUCCESS_PAGE;
		} else {
			SwivelExceptionResolver exception = new SwivelExceptionResolver("Failed to change PIN");
			model.addAttribute("exception", exception);
			return changePIN(model);
		}
	}
	
	@RequestMapping(value = "/refreshImageTuring", method = {RequestMethod.POST, RequestMethod.GET})
	public String refreshImageTuring(ModelMap model, HttpServletRequest request){
		return changePIN(model);
	}
	
	@RequestMapping(value = "/changePINOTCEntry", method = { RequestMethod.POST, RequestMethod.GET })
	public String changePINOTCEntry(ModelMap model,
			@RequestParam(value = "currentOTC", required = true) String currentOTC,
			@RequestParam(value = "newOTC", required = true) String newOTC) {
		String username = (String) session.getAttribute("username");
		boolean successful = swivelCoreConnector.changePIN(username, currentOTC, newOTC);
		if (successful) {
			model.addAttribute(SUCCESS_MESSAGE, "Change of PIN successful");
			return SUCCESS_PAGE;
		} else {
			SwivelExceptionResolver exception = new SwivelExceptionResolver("Failed to change PIN");
			model.addAttribute("exception", exception);
			return changePIN(model);
		}
	}
	
	
	/**
	 * Changes the token's PIN. This assume that the PIN is a direct entry
	 * type. This does an additional web service call to get the secutiry string
	 * that is used to compute the OTC equivalent of the PIN
	 * @param username the user's account name with SCAS
	 * @param currentPIN the user's current PIN
	 * @param newPIN the user's desired PIN
	 * @return true if the PIN was changed successfully. 
	 */
	public boolean changePINWithPins(String username, String currentPIN, String newPIN) {
		String securityString = this.getSecurityString(username);
		if (securityString == null) {
			return false;
		}
		String currentOTC = pinUtils.getOTCFromPIN(securityString, currentPIN);
		String newOTC = pinUtils.getOTCFromPIN(securityString, newPIN);
		return swivelCoreConnector.changePIN(username, currentOTC, newOTC);
	}
	
	/**
	 * Convenience method to conduct a Swivel Web service call to get the user's
	 * security string. This is used by the user's PIN
	 * @param username the account name in SCAS of the user
	 * @return the user's security string
	 */
	public String getSecurityString(String username) {
		String sessionID = swivelCoreConnector.startSession(username);
		return swivelCoreConnector.getSecurityStringBySessionID(sessionID);
	}

}
