/*
 * Renders the security string page with an empty PinModel form; for a logged-in user it also adds
 * either a random pin pad session id or a Turing image flag, chosen by the securitystring
 * property.
 */
package com.cylalor.userportal.controller;

import com.cylalor.userportal.proxy.ProxySwivelClient;
import com.cylalor.userportal.security.UserPortalUser;
import com.cylalor.userportal.spring.PinModel;
import com.cylalor.userportal.util.UserUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class StringController {

	public static final int SUCCESS = 2;
	public static final int NOT_LOGGED_IN = 1;
private ProxySwivelClient sc;
	public static final String STRING_PAGE = "string";
	
	/*
	 * Path to error page
	 */
	public static final String ERROR_PAGE = "/errors/error";

	/*
	 * The current logged in user
	 */
	private UserPortalUser user;



	@Autowired
	public void setSc(ProxySwivelClient sc) {
		this.sc = sc;
	}

	/*
	 * Method returns name of view that will render model output
	 */
	@RequestMapping(value = "getString", method = RequestMethod.GET)
	public ModelAndView getString() {
		// Serves the same view and form as string(), but never adds the pin pad or image
		// attributes.
		return new ModelAndView(STRING_PAGE, "command", new PinModel());
	}

	@Value("#{'${securitystring}'}")
	String loginMode;
	
	@RequestMapping(value = STRING_PAGE, method = RequestMethod.GET)
    public ModelAndView string() {
			ModelAndView model = new ModelAndView(STRING_PAGE, "command", new PinModel());
	        UserPortalUser user = UserUtil.getCurrentUser();
	        // With no logged-in user neither attribute is added.
	        if (user != null) {
	            // Any value other than "pinpad", compared ignoring case, gets the Turing image
	            // flag.
	            if (loginMode.equalsIgnoreCase("pinpad")) {
	                // ceil(10000 * random) gives a value up to 10000; e.g. 0.12345 gives 1234.5,
	                // rounded up to "1235".
	                model.addObject("pinPadSessionId", Integer.toString((int) Math.ceil(10000*Math.random())));
	            }else {
	            	model.addObject("pinTuringImage", "TURING");
	            }
	        }
	        return model;
    }
	
	
	
	
}
