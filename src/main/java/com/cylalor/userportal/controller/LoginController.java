package com.cylalor.userportal.controller;

import com.cylalor.userportal.security.UserPortalUser;
import com.cylalor.userportal.util.AuthMode;
import com.cylalor.userportal.util.UserUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LoginController {
	

	//This does injection for value from properties
	@Value("#{'${login}'}")
	private String loginMode;


    @RequestMapping("/login")
    public ModelAndView getLoginPage(){
    	ModelAndView mav = null;
    	
    	  
		//Security context info for a current user that is logged in
		// UserUtil gets current user details
		// If an user is not activated, user will be null
    	UserPortalUser user = UserUtil.getCurrentUser();
    	
    	//Check if user is activated, if already activated user will enter home page
    	if(user != null && user.hasRole("ROLE_PORTAL_USER")){
    		//Redirect to welcome page.
        	mav = new ModelAndView("redirect:/");
    	}
    	//user is not activated, user will enter loginPage
    	else {
        	mav = new ModelAndView("loginPage");
			if (AuthMode.PINPAD.toString().equalsIgnoreCase(loginMode)) {
				mav.addObject("pinPadSessionId",Integer.toString((int)Math.ceil(10000 * Math.random())));
		    }
        }
    return mav;

    }

}
