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
 * Controller for provisioning
 */
@Controller
public class ProvisionController {

	/*
	 * SwivelPinAuth component, which interfaces with the SwivelCore server
	 */
	private ProxySwivelClient sc;
	public static final String PROVISION_PAGE = "provision";

	/*
	 * Path to error page
	 */
	public static final String ERROR_PAGE = "/errors/error";

	@Value("#{'${secureprovision}'}")
	boolean secureProvision;

	@Autowired
	public void setSc(ProxySwivelClient sc) {
		this.sc = sc;
	}
	/*
	 * 
	 * Returns the names of the view and all the data that goes with it into one
	 * object.
	 */
	@RequestMapping(value = PROVISION_PAGE, method = RequestMethod.GET)
	public ModelAndView provision() {
		// Returns name of the view that will render model output.
		ModelAndView mv = new ModelAndView(PROVISION_PAGE, "command",
				new PinModel());
		UserPortalUser user = UserUtil.getCurrentUser();

		if (isSecured() && user == null) {
			mv.getModelMap().addAttribute("isLoggedIn", false);
		}
		return mv;
	}

	/*
	 * Call provisionCode function to send user provision code.
	 */
	@RequestMapping(value = "getProvisionCode", method = RequestMethod.POST)
	public String getProvisionCode(
			@ModelAttribute("PROVISION") PinModel provision, ModelMap model) {

		UserPortalUser user = UserUtil.getCurrentUser();
		//Secure, user input matches user logged in username
		if (!provision.getName().isEmpty() && isSecured()) {
			if (user != null
					&& user.getUsername().trim().equalsIgnoreCase(provision.getName().trim())) {
				requestCode(provision.getName());
				model.addAttribute("isLoggedIn", true);
				model.addAttribute("name", provision.getName());
				return PROVISION_PAGE;

			}
			//Secured, user input doesn't match current logged in username
			else if (isSecured()) {
				model.addAttribute("isLoggedIn", false);
				model.addAttribute("name", provision.getName());
				return PROVISION_PAGE;
			}
		} 
		//Not Secured send code without checking user input matches logged in username
		else if (!provision.getName().isEmpty() && !isSecured()) {
			model.addAttribute("isLoggedIn", true);
			model.addAttribute("name", provision.getName());
			requestCode(provision.getName());
			return PROVISION_PAGE;
		}
		//user failed to input username
		return ERROR_PAGE;

	}

	/*
	 * Requests a provision code for the given user
	 * 
	 * 
	 * @param String username The username of the user
	 * 
	 * @return boolean Whether the function is successful or not.
	 */
	public boolean requestCode(String username) {

		// true: successful provisioning. false: not successful provisioning
		return sc.provisionCode(username);

	}

	/**
	 * Whether this controller is secured or not
	 * 
	 * @return secureProvision
	 */
	private boolean isSecured() {
		return this.secureProvision;
	}
}
