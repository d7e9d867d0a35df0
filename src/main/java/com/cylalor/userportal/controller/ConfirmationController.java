/*
 * Serves the confirmation form and handles its post; a non-empty submitted name is stored on the
 * injected ProxySwivelClient and the page is shown again with that name and a message flag.
 */
package com.cylalor.userportal.controller;

import com.cylalor.userportal.proxy.ProxySwivelClient;
import com.cylalor.userportal.spring.PinModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ConfirmationController {

	private ProxySwivelClient sc;

	@Autowired
	public void setSc(ProxySwivelClient sc) {
		this.sc = sc;
	}

	public static final String CONFIRMATION_PAGE = "confirmation";

	@Value("#{'${messagepassword}'}")
	private boolean messagePassword;

	@RequestMapping(value = CONFIRMATION_PAGE, method = RequestMethod.GET)
	public ModelAndView confirmation() {
		return new ModelAndView(CONFIRMATION_PAGE, "command", new PinModel());
	}

	@RequestMapping(value = "getConfirmation", method = RequestMethod.POST)
	public String getConfirmation(
			@ModelAttribute("SpringWeb") PinModel resetPinUsername,
			ModelMap model) {
		// Send username to model so it can be populated in username when
		// redirected
		model.addAttribute("name", resetPinUsername.getName());

		// An empty name skips the client call and the messages flag, so the page shows only the
		// echoed name; getName() must return a non-null string or isEmpty fails.
		if (!resetPinUsername.getName().isEmpty()) {
			// The stored name is what sc.getUsername() later returns, as
			// ImageController.getDcpMessage reads it to start its session.
			sc.setUsername(resetPinUsername.getName());
			model.addAttribute("name", resetPinUsername.getName());
			model.addAttribute("messages", 2);
			return CONFIRMATION_PAGE;
		}

		return CONFIRMATION_PAGE;
	}

}
