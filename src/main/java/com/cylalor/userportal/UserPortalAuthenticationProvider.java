package com.cylalor.userportal;

import com.cylalor.userportal.utility.SwivelCoreConnector;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.stereotype.Service;

/**
 * Responsible for ensuring that a user can login to the User Portal.
 * Logs on valid users and rejects invalid users.
 */
@Service
public class UserPortalAuthenticationProvider implements AuthenticationProvider {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(UserPortalAuthenticationProvider.class);
	static final String USER = "USER";
	
	private HttpSession session;
	private SwivelCoreConnector swivelCoreConnector;
	
	@Autowired
	public void setSession(HttpSession session) {
		this.session = session;
	}
	
	@Autowired
	public void setSwivelCoreConnector(SwivelCoreConnector swivelCoreConnector) {
		this.swivelCoreConnector = swivelCoreConnector;
	}
	
	/**
	 * Checks if the user can login and if so returns an
	 * Authentication Token
	 * This requires there is an user account in SCAS
	 * @param authentication the authentication token
	 * @return A token allowing the logged in user to connect
	 * to the user portal service. If the user cannot be logged
	 * into the User Portal then null is returned
	 * @throws AuthenticationException
	 */
	public Authentication authenticate(Authentication authentication)
			throws AuthenticationException {
		String username = authentication.getName();
		session.setAttribute("username", username);
		LOGGER.info(new StringBuilder("Attempted logon by username:").append(username).toString());
		boolean canLogin = swivelCoreConnector.userExists(username)
				&& swivelCoreConnector.isLogged(username, "", String.valueOf(authentication.getCredentials()));
		if (canLogin) {
			List<GrantedAuthority> grantedAuthorities = new ArrayList<GrantedAuthority>();
			grantedAuthorities.add(new GrantedAuthorityImpl(USER));
			UsernamePasswordAuthenticationToken authenticationToken = 
					new UsernamePasswordAuthenticationToken(username, null, grantedAuthorities);
			LOGGER.info("Successful login");
			return authenticationToken;
		}
		LOGGER.info("Failed login");
		return null;
	}
	
	/**
	 * Returns whether or not the argument is supported
	 * @param authentication is the class being tested.
	 * @return true if it is supported and false otherwise
	 */
	public boolean supports(Class<?> authentication) {
		return UsernamePasswordAuthenticationToken.class
				.isAssignableFrom(authentication);
	}

	

}
