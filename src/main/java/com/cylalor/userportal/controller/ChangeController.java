package com.cylalor.userportal.controller;

import com.cylalor.userportal.proxy.ProxySwivelClient;
import com.cylalor.userportal.security.UserPortalUser;
import com.cylalor.userportal.spring.PinModel;
import com.cylalor.userportal.util.UserUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/*
 * Controller for change PIN
 */

@Controller
public class ChangeController {

	public static final int MESSAGE_ERROR = 1;
	public static final int MESSAGE_RECEIVED = 2;
	public static final int MESSAGE_SUCCESS = 3;
	public static final int NOT_LOGGED_IN = 4;
	public static final int AGENT_ERROR_PIN_COMPOSITION = 5;

	public static final String CHANGE_PAGE = "change";

	/*
	 * Path to error page
	 */
	public static final String ERROR_PAGE = "/errors/error";

	/*
	 * SwivelPinAuth component, which interfaces with the SwivelCore server
	 */
	private ProxySwivelClient sc;

	@Autowired
	public void setSc(ProxySwivelClient sc) {
		this.sc = sc;
	}

	@Value("#{'${changepin}'}")
	String loginMode;

	@RequestMapping(value = CHANGE_PAGE, method = RequestMethod.GET)
	public ModelAndView change() {
		ModelAndView model = new ModelAndView(CHANGE_PAGE, "command",
				new PinModel());
		UserPortalUser user = UserUtil.getCurrentUser();
		if (user != null) {
			if (loginMode.equalsIgnoreCase("pinpad")) {
				model.addObject("pinPadSessionId",
						Integer.toString((int) Math.ceil(10000 * Math.random())));
			} else {
				model.addObject("pinTuringImage", "TURING");
			}
		}
		return model;
	}

	/*
	 * 
	 * Call changePin function to change user pin.
	 */
	@RequestMapping(value = "changePin", method = RequestMethod.POST)
	public String changePin(@ModelAttribute("ChangePin") PinModel changeModel,
			ModelMap model) {
		// Get Current Username
		UserPortalUser user = UserUtil.getCurrentUser();
		sc.setUsername(user.getUsername());
		if (changePin(user.getUsername(), changeModel.getOtc(),
				changeModel.getNewotc())) {
			model.addAttribute("messageCode", MESSAGE_SUCCESS);
			return CHANGE_PAGE;
		}
		// Checks if agent error
		else if (sc.getError().contains("AGENT_ERROR_PIN_COMPOSITION")) {
			System.out.println(sc.getError());
			model.addAttribute("messageCode", AGENT_ERROR_PIN_COMPOSITION);
			return CHANGE_PAGE;
		}

		else {
			model.addAttribute("messageCode", MESSAGE_ERROR);
			return CHANGE_PAGE;

		}
	}

	/*
	 * Changes the PIN of the given user from the old OTC to the new one
	 * 
	 * 
	 * @param String userName The username of the user
	 * 
	 * @return boolean Whether the function is successful or not.
	 */
	public boolean changePin(String userName, String otc, String newOtc) {
		return sc.changePIN(userName, "", "", otc, newOtc);

	}

}
