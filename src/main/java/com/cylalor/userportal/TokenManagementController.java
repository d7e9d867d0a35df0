package com.cylalor.userportal;

import com.cylalor.userportal.utility.SwivelCoreConnector;
import com.cylalor.userportal.utility.SwivelExceptionResolver;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * This manages any request for the token being managed
 * by the currently logged in user
 */
@Controller
public class TokenManagementController {
	private static final String SYNCHRONISE_TOKEN_PAGE = "synchroniseToken";
	private static final String SUCCESS_PAGE = "menu";
	private static final String ERROR_PAGE = "/errors/error";
	
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TokenManagementController.class);
	
	@Autowired
	private HttpSession session;
	
	@Autowired
	private SwivelCoreConnector swivelCoreConnector;
	
	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Allow the user to start managing their token by requesting the
	 * token management page.
	 * @return SYNCHRONISE_TOKEN_PAGE. The name of the page that allows
	 * the user to sychronise their token with Swivel.
	 */
	@RequestMapping(value = "/tokenManagement", method = RequestMethod.GET)
	public String tokenManagement() {
		return SYNCHRONISE_TOKEN_PAGE;
	}
	
	/**
	 * This allows the user to sychronise their token using One Time Passwords
	 * @param model for getting error and sucessful messages
	 * @param otp1 is the first One Time Password
	 * @param otp2 is the second One Time Password
	 * @return if the method was sucesssful SUCCESS_PAGE is returned.
	 * Otherwise, either the validation or the error page is returned
	 */
	@RequestMapping(value = "/syncroniseTokenUsingOTPS", method = { RequestMethod.POST, RequestMethod.GET })
	public String syncroniseTokenUsingOTPS(ModelMap model,
			@RequestParam(value = "otp1", required = true) String otp1,
			@RequestParam(value = "otp2", required = true) String otp2) {
		
		String username = (String) session.getAttribute("username");
		if (!validFormatForOTPs(otp1, otp2)) {
			SwivelExceptionResolver exception = new SwivelExceptionResolver(messageSource.getMessage("tokenmanagement.sychronizeToken.validationfailure", null, null));
			model.addAttribute("exception", exception);
			return SYNCHRONISE_TOKEN_PAGE;
		}
		
		if (swivelCoreConnector.syncToken(username, otp1, otp2)) {
			model.addAttribute("sucessMessage", messageSource.getMessage("tokenmanagement.sychronizeToken.sucess", null, null));
			return SUCCESS_PAGE;
		} else {
			return ERROR_PAGE;
		}
	}
	
	/**
	 * This is intended to be used by syncroniseTokenUsingOTPS
	 * to check that the OTPs have the correct format to
	 * be passed to Swivel for synchronization
	 * @param otp1 is the first OTP to check
	 * @param otp2 is the second OTP to check
	 * @return true if the OTPs have the correct format
	 */
	public boolean validFormatForOTPs(String otp1, String otp2){
		if (!StringUtils.isNumeric(otp1) || !StringUtils.isNumeric(otp2))
		{
			return false;
		}
		if (otp1.length() != otp2.length())
		{
			return false;
		}
		return true;
	}
}
