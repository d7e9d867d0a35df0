/*
 * Serves the pages that provision a mobile device for the user whose name is stored in the HTTP
 * session under "username". Each handler reads that name, asks SwivelCoreConnector to send a code,
 * build a message URL or fetch a provisioning URL, and returns a view name. The provisioning URL
 * is shown only after a one-time code passes the check in smsLogin, which adds an SMS_USER
 * authority to the security context. displayProvisionCode looks for that authority and otherwise
 * sends the user back to the SMS login page.
 */
package com.cylalor.userportal;

import com.cylalor.userportal.utility.SwivelCoreConnector;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * This controller deals with provisioning a new mobile device with the user portal
 * user's credentials.
 */

@Controller
public class MobileController {
	/**
	 * View shown whenever the user must still prove themselves with a one-time code before seeing
	 * the provisioning URL.
	 */
	private static final String SMS_EMBEDDED_LOGIN = "loginSMSEmbedded";
	private static final String MOBILE_PROVISION_MESSAGE_NOT_SENT = "mobileProvisionedMailNotSent";
	private static final String MOBILE_PROVISION_MESSAGE_SENT = "mobileProvisionedMailSent";
	private static final String PROVISION_CODE_PAGE = "mobileProvisionCode";
	private static final String MOBILE_PROVISION_OPTIONS_PAGE = "mobileProvisionOptions";
	
	@Autowired
	private SwivelCoreConnector swivelCoreConnector;
	
	@Autowired
	private HttpSession session;
	
	@Autowired
	private MessageSource messageSource;

	@RequestMapping(value = "/displayMobileProvisionOptions", method = RequestMethod.GET)
	public String displayMobileProvisionOptions() {
		return MOBILE_PROVISION_OPTIONS_PAGE;
	}
	
	@RequestMapping(value = "/sendMobileProvisionMessage", method = RequestMethod.GET)
	public String getProvisionCode() {
		String username = (String) session.getAttribute("username");
		// The connector's boolean alone picks the sent or not-sent view; nothing is put in a
		// model.
		boolean successful = swivelCoreConnector.sendProvisionCode(username);
		if (successful) {
			return MOBILE_PROVISION_MESSAGE_SENT;
		}
		
		return MOBILE_PROVISION_MESSAGE_NOT_SENT;
	}
	
	/**
	 * Provide the user with an OTC message to their mobile device
	 */
	@RequestMapping(value = "/sendDCMessage", method = RequestMethod.POST)
	public String sendDCMessage(HttpServletRequest request, ModelMap model) {
		String username = (String) session.getAttribute("username");
		// Both values feed the SMS embedded login view, so it can show the message link for this
		// user.
		model.put("dcMessageURL", swivelCoreConnector.getDCMessageURL(username));
		model.put("username", username);
		return SMS_EMBEDDED_LOGIN;
	}
	
	@RequestMapping(value = "/displayProvisionCode", method = RequestMethod.GET)
	public String displayProvisionCode(ModelMap model, HttpServletRequest request) {
		boolean isSMSUser = false;
		//Make sure the user has authenticated themselves with a passcode by checking they have the SMS_USER role
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// The loop stops at the first authority exactly equal to "SMS_USER", which is a
		// case-sensitive match. For example, USER alone leaves isSMSUser false.
		List<GrantedAuthority> authorities = new ArrayList< GrantedAuthority > (auth.getAuthorities());
		for ( GrantedAuthority authority : authorities) {
			if (authority.getAuthority().equals("SMS_USER")){
				isSMSUser = true;
				break;
			}
		}
		if (isSMSUser){
			//If the user has authenticated themselves with a token then display their provisioning URL
			String username = (String) session.getAttribute("username");
			String provisionURL = swivelCoreConnector.getProvisionURL(username);
			model.put("provisionURL", provisionURL);
			return PROVISION_CODE_PAGE;
		}
		return SMS_EMBEDDED_LOGIN;
	}
	
	@RequestMapping(value = "/smsLogin", method = RequestMethod.POST)
	public String smsLogin(ModelMap model, HttpServletRequest request,
			@RequestParam(value = "otc", required = true) String otc) {
		String username = (String) session.getAttribute("username");
		// The OTC goes in the third argument and an empty string in the second, so only the
		// one-time code is checked for this user.
		if (!swivelCoreConnector.isLogged(username, "", otc)) {
			// With a null locale and the "Access Denied" default, the default text is returned if
			// the key is missing.
			String errorMessage = messageSource.getMessage("login.accessdenied", null, "Access Denied", null);
			model.addAttribute("error", errorMessage);
			return SMS_EMBEDDED_LOGIN;
		}
			
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// The authorities are copied into a new list so SMS_USER can be added to the existing
		// ones; for example, USER becomes USER plus SMS_USER.
		List<GrantedAuthority> authorities = new ArrayList< GrantedAuthority > (auth.getAuthorities());
		authorities.add(new GrantedAuthorityImpl("SMS_USER"));
		// A new token is built with the same principal and credentials because the authority set
		// is passed in at construction. Storing it in the context lets displayProvisionCode find
		// SMS_USER.
		Authentication newAuth = new UsernamePasswordAuthenticationToken(auth.getPrincipal(), auth.getCredentials(), authorities);
		SecurityContextHolder.getContext().setAuthentication(newAuth);
		
		String provisionURL = swivelCoreConnector.getProvisionURL(username);
		model.put("provisionURL", provisionURL);
		return PROVISION_CODE_PAGE;
	}

}
