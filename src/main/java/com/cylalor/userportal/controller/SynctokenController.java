/*
 * Serves the token synchronisation form and, on post, passes a username and two one-time passwords
 * to the ProxySwivelClient, showing the same page with a success or failure code; missing input
 * goes to the error view instead.
 */
package com.cylalor.userportal.controller;

import com.cylalor.userportal.proxy.ProxySwivelClient;
import com.cylalor.userportal.spring.PinModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SynctokenController {

    /**
     * Values put under "messageCode": 3 after a failed sync, 2 after a successful one.
     */
    public static final int MESSAGE_FAILURE = 3;

    public static final int MESSAGE_SUCCESS = 2;

    public static final int MESSAGE_NO_DATA = 1;

    public static final String SYNCTOKEN_PAGE = "synctoken";

    public static final String ERROR_PAGE = "errors/error";

    private ProxySwivelClient sc;


	@Autowired
	public void setSc(ProxySwivelClient sc) {
		this.sc = sc;
	}
    /**
     * Return with view name for initiating the sync token.
     */
    @RequestMapping(value = SYNCTOKEN_PAGE, method = RequestMethod.GET)
    public ModelAndView synctoken() {
	return new ModelAndView(SYNCTOKEN_PAGE, "command", new PinModel());
    }

    @RequestMapping(value = "getSyncToken", method = RequestMethod.POST)
    public String getSyncToken(
	    @ModelAttribute("SpringWeb") PinModel syncTokenModel, ModelMap model) {
	// Ensure all the required data is presented.
	if (syncTokenModel.getName().isEmpty()
		|| syncTokenModel.getOtp1().isEmpty()
		|| syncTokenModel.getOtp2().isEmpty()) {
	    return ERROR_PAGE;
	}

	// The name is echoed on both outcomes so the form can show it again.
	model.addAttribute("name", syncTokenModel.getName());

	if (syncToken(syncTokenModel.getName(), syncTokenModel.getOtp1(),
		syncTokenModel.getOtp2())) {
	    model.addAttribute("name", syncTokenModel.getName());
	    model.addAttribute("messageCode", MESSAGE_SUCCESS);
	    return SYNCTOKEN_PAGE;
	} else {
	    model.addAttribute("messageCode", MESSAGE_FAILURE);
	    return SYNCTOKEN_PAGE;
	}

    }

    /**
     * Returns whatever sc.getSyncedToken reports; true selects MESSAGE_SUCCESS in getSyncToken,
     * false selects MESSAGE_FAILURE.
     */
    public boolean syncToken(String name, String otp1, String otp2) {
	return sc.getSyncedToken(name, otp1, otp2);

    }

}
