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

/*
 * Controller for resetting user pin
 */

@Controller
public class ResetController {
    static final int MESSAGE_RECEIVED_CODE = 1;
    static final int MESSAGE_FAILED = 2;
    static final int MESSAGE_SUCCESS = 3;
    static final int MESSAGE_RESET_FAILED = 4;

    /*
     * SwivelPinAuth component, which interfaces with SwivelCore Server
     */
    private ProxySwivelClient sc;

    /*
     * true: successful reset false: unsuccessful reset
     */
    private boolean result;

public static final String RESET_PAGE = "reset";
public static final String ERROR_PAGE = "/errors/error";


	@Autowired
	public void setSc(ProxySwivelClient sc) {
		this.sc = sc;
	}
    /*
     * starts the request page and returns name of the view that will render
     * model output
     */
@RequestMapping(value = RESET_PAGE, method = RequestMethod.GET)
    public ModelAndView reset() {
	return new ModelAndView(RESET_PAGE, "command", new PinModel());
    }

    /*
     * Requests a reset code for the user, or submits the entered reset code.
     */
    @RequestMapping(value = "getResetCode", method = RequestMethod.POST)
    public String getResetCode(
	    @ModelAttribute("SpringWeb") PinModel resetPinUsername,
	    ModelMap model) {
	// Send username to model so it can be populated in username when
	// redirected
	model.addAttribute("name", resetPinUsername.getName());
	// Username without reset code: request a reset code
	if (!resetPinUsername.getName().isEmpty()
		&& resetPinUsername.getResetCode().isEmpty()) {
	    sc.setUsername(resetPinUsername.getName());

	    if (requestCode()) {
		model.addAttribute("messageCode", MESSAGE_RECEIVED_CODE);
		return RESET_PAGE;

	    } else {
		model.addAttribute("messageCode", MESSAGE_FAILED);
		return RESET_PAGE;

	    }
	}
	// If there is request code, we will attempt to submit code
	else if (!resetPinUsername.getResetCode().isEmpty()) {
	    sc.setUsername(resetPinUsername.getName());
	    if (submitCode(resetPinUsername.getResetCode())) {
		model.addAttribute("messageCode", MESSAGE_SUCCESS);
		return RESET_PAGE;
	    } else {
		model.addAttribute("messageCode", MESSAGE_RESET_FAILED);
		// Clear reset code
		resetPinUsername.setResetCode("");
		return RESET_PAGE;
	    }
	} else {
	    model.addAttribute("messageCode", MESSAGE_FAILED);
	    return RESET_PAGE;
	}
    }

    /*
     * Requests a reset code for the username set on the client
     * 
     * @return boolean - Whether the function was a success or not
     */

    public boolean requestCode() {
	boolean resetPass;

	String username = sc.getUsername();

	resetPass = sc.resetCode(username);

	if (!resetPass) {

	    String error = sc.getError();
	    System.out.println("Reset Request Error: " + error);
	}
	return resetPass;

    }

    public boolean submitCode(String resetCode) {
	boolean submitPass;
	String username = sc.getUsername();

	submitPass = sc.reset(username, resetCode);
	System.out.println(submitPass);
	if (!submitPass) {

	    String error = sc.getError();

	    sc.getResponse();
	    System.out.println("THIS IS THE ERROR" + error);

	}
	return submitPass;

    }

}
