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

/**
 * TelephonyController Class
 *
 */
@Controller
public class TelephonyController {
    /**
     * mode is read from properties data
     */
    @Value("#{'${login}'}")
    private String loginMode;

    private String TELEPHONY_PAGE = "telephonyLoginPage";
    private String MESSAGE_SUCCESS = "0";
    private String MESSAGE_FAILED = "1";
    private String MESSAGE_SESSION_FAIL = "2";

    private ProxySwivelClient sc;
    
	@Autowired
	public void setSc(ProxySwivelClient sc) {
		this.sc = sc;
	}

    /**
     * Display the start telephony login page. The session is not started
     * here but in makecall()
     *
     * @return the telephony login view
     */
    @RequestMapping(value = "telephonylogin", method = RequestMethod.GET)
    public ModelAndView start() {
        return new ModelAndView(TELEPHONY_PAGE, "command", new PinModel());
    }

    /**
     * Start session and make a call
     *
     * @param user
     * @param model
     * @return the telephony login view
     */
    @RequestMapping(value = "call", method = RequestMethod.POST)
    public String makecall(@ModelAttribute("SpringWeb") PinModel user, ModelMap model) {
        // Send username to model so it can be populated in username when
        // redirected
        model.addAttribute("name", user.getName());
        if (!user.getName().isEmpty()) {
            // start session and make a call
            String sessionId = sc.startSession(user.getName());
            // Send sessionId OTC to model so it can be populated in model when
            // redirected
            model.addAttribute("sessionId", sessionId);
        }

        return TELEPHONY_PAGE;
    }

    /**
     * Login with OTP
     *
     * @param user
     * @param model
     * @return the telephony login view
     */
    @RequestMapping(value = "login", method = RequestMethod.POST)
    public String login(@ModelAttribute("SpringWeb") PinModel user, ModelMap model) {
        // Send username to model so it can be populated in username when
        // redirected
        model.addAttribute("name", user.getName());

        if (!user.getName().isEmpty() && !user.getSessionId().isEmpty()) {
            if (sc.login(user.getName(), "", user.getSessionId())) {

                model.addAttribute("messageCode", MESSAGE_SUCCESS);
                return TELEPHONY_PAGE;

            } else {
                model.addAttribute("messageCode", MESSAGE_FAILED);
                return TELEPHONY_PAGE;

            }
        }
        return TELEPHONY_PAGE;
    }


}
