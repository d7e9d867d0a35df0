/*
 * Spring MVC controller that lets the user in the session view and change the mobile number stored
 * under the "phone" attribute, and send a test message. Each handler reads "username" from the
 * session, passes it to SwivelCoreConnector, and picks a view from the boolean or value returned.
 * A number change is checked for digits-only format before the connector is called.
 */
package com.cylalor.userportal;

import com.cylalor.userportal.utility.PinUtils;
import com.cylalor.userportal.utility.SwivelCoreConnector;
import com.cylalor.userportal.utility.SwivelExceptionResolver;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class UpdateUserAttributeController {
	/**
	 * The first two names are joined as "changeMobileNumber/" plus the name; SUCCESS_PAGE and
	 * ERROR_PAGE are returned as they stand.
	 */
	private static final String CHANGE_MOBILE_NUMBER_PAGE = "directEntry";
	private static final String TEST_MESSAGE_SUCCESS_PAGE = "testMessage";
	private static final String SUCCESS_PAGE = "menu";
	private static final String ERROR_PAGE = "/errors/error";

	private static final Logger LOGGER = LoggerFactory
			.getLogger(UpdateUserAttributeController.class);

	@Autowired
	private HttpSession session;
	@Autowired
	private SwivelCoreConnector swivelCoreConnector;
	@Autowired
	private PinUtils pinUtils;
	@Autowired
	private MessageSource messageSource;

	public static final String ATTRIBUTE_NAME = "phone";

	@RequestMapping(value = "/changeMobileNumber", method = RequestMethod.GET)
	public String changeMobileNumber(ModelMap model) {
		// A missing session attribute gives a null username, which is passed on to the connector
		// unchecked.
		String username = (String) session.getAttribute("username");
		String currentMobileNumber = swivelCoreConnector.getMobileNumber(username,
				ATTRIBUTE_NAME);
		model.addAttribute("currentMobileNumber", currentMobileNumber);

		return "changeMobileNumber" + "/" + CHANGE_MOBILE_NUMBER_PAGE;
	}

	// Test message
	@RequestMapping(value = "/sendTestMessage", method = RequestMethod.GET)
	public String sendTestMessage(ModelMap model) {
		String username = (String) session.getAttribute("username");
		// A false result goes to the error page without any model message.
		boolean testMessage = swivelCoreConnector.getTestMessageResponse(username);
		if (testMessage) {
			model.addAttribute("sucessMessage", messageSource.getMessage(
					"changemobilenumber.changemobilenumber.sucess", null, null));
			return "changeMobileNumber" + "/" + TEST_MESSAGE_SUCCESS_PAGE;
		} else {
			return ERROR_PAGE;
		}

	}

	// Call Mobile Number update method and Direct Entry method
	@RequestMapping(value = "/changeMobileNumberDirectEntry", method = {
			RequestMethod.POST, RequestMethod.GET })
	public String changeMobileNumberDirectEntry(ModelMap model,
			@RequestParam(value = "currentMobileNumber", required = true) String currentMobileNumber,
			@RequestParam(value = "newMobileNumber", required = true) String newMobileNumber) {
		String username = (String) session.getAttribute("username");

		// Validation runs first, so malformed input never reaches changeUserMobileNumber and
		// instead re-renders the entry page with a message-carrying exception in the model.
		if (!validFormatForMobileNumbers(currentMobileNumber, newMobileNumber)) {
			SwivelExceptionResolver exception = new SwivelExceptionResolver(
					messageSource.getMessage(
							"changemobilenumber.changemobilenumber.validationfailure",
							null, null));
			model.addAttribute("exception", exception);
			return "changeMobileNumber" + "/" + CHANGE_MOBILE_NUMBER_PAGE;
		} else if (swivelCoreConnector.changeUserMobileNumber(username,
				currentMobileNumber, newMobileNumber)) {
			model.addAttribute("sucessMessage", messageSource.getMessage(
					"changemobilenumber.changemobilenumber.sucess", null, null));
			return SUCCESS_PAGE;
		} else {
			return ERROR_PAGE;
		}
	}

	public boolean validFormatForMobileNumbers(String currentMobileNumber,
			String newMobileNumber) {
		// StringUtils.isNumeric is true only for non-empty strings of Unicode digits, so
		// "07700900123" passes while null, "", "+447700900123" and "077 009" all fail.
		if (!StringUtils.isNumeric(currentMobileNumber)
				|| !StringUtils.isNumeric(newMobileNumber)) {
			return false;
		} else {
			return true;
		}

	}

}
