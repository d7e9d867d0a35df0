package com.cylalor.userportal;

import com.cylalor.userportal.utility.SwivelCoreConnector;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The Reset PIN Controller deals with the user's request to reset their PIN.
 * In particular, it deals with sending reset messages to the user
 * and confirming that.
 */
@Controller
public class ResetPINController {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ResetPINController.class);
	
	private static final String RESET_PIN_MESSAGE_SENT = "resetPINMailSent";
	private static final String RESET_PIN_MESSAGE_NOT_SENT = "resetPINMailNotSent";
	private static final String RESET_PIN_NEW_DETAILS_SENT = "resetPINNewDetailsSent";
	private static final String RESET_PIN_NEW_DETAILS_NOT_SENT = "resetPINNewDetailsNotSent";
	
	@Autowired
	private SwivelCoreConnector swivelCoreConnector;
	
	@Autowired
	private HttpSession session;
	
	/**
	 * This is called to send a confirmation code to the user
	 * This will allow the user to reset their PIN
	 * @return either RESET_PIN_MESSAGE_SENT or RESET_PIN_MESSAGE_NOT_SENT
	 */
	@RequestMapping(value = "/sendSelfResetMessage", method = { RequestMethod.POST, RequestMethod.GET })
	public String sendSelfResetMessage(ModelMap model) {
		String username = (String) session.getAttribute("username");
		boolean successful = swivelCoreConnector.sendUserTheirConfirmationCodeForResettingPIN(username);
		if (successful) {
			return RESET_PIN_MESSAGE_SENT;
		} else {
			return RESET_PIN_MESSAGE_NOT_SENT;
		}
	}
 
	/**
	 * This is called to confirm that the current user can reset their PIN.
	 * @param confirmationCode is the confirmation code sent to the user
	 * @return RESET_PIN_NEW_DETAILS_SENT if the confirmation was successful
	 * and RESET_PIN_NEW_DETAILS_NOT_SENT if the confirmation was unsuccessful
	 */
	@RequestMapping(value = "/confirmSelfReset", method = { RequestMethod.POST, RequestMethod.GET })
	public String resetPINConfirmation(ModelMap model,
			@RequestParam(value = "confirmationCode", required = true) String confirmationCode) {
		String username = (String) session.getAttribute("username");
		boolean successful = swivelCoreConnector.resetUserPIN(username, confirmationCode);
		if (successful) {
			return RESET_PIN_NEW_DETAILS_SENT;
		} else {
			return RESET_PIN_NEW_DETAILS_NOT_SENT;
		}
	}
	
	/**
	 * Reroutes to generalError.jsp when any exception arises.
	 * @return '/errors/generalError' so that generalError.jsp is rendered
	 */
	@ExceptionHandler(Exception.class)
	public String handleException(Exception ex){
		return "/errors/generalError";
	}
}
