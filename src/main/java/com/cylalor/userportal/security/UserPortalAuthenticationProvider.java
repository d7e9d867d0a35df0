package com.cylalor.userportal.security;

import com.cylalor.swivelclient.SwivelClient;
import com.cylalor.userportal.proxy.ProxySwivelClient;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Responsible for authenticating a user against the swivel server. If the password
 * is empty then require user to login to begin the process.
 *
 */
@Service
public class UserPortalAuthenticationProvider implements AuthenticationProvider {
	
	/**
	 * Granted after the username stage only. ROLE_PORTAL_USER is granted once the server accepts
	 * the pin.
	 */
	public static final String ROLE_LOGIN = "ROLE_LOGIN";
	public static final String ROLE_PORTAL_USER = "ROLE_PORTAL_USER";
	
	private ProxySwivelClient proxySwivelClient;
	
	@Autowired
	public void setProxySwivelClient(ProxySwivelClient proxySwivelClient) {
		this.proxySwivelClient = proxySwivelClient;
	}
	
	@Override
	public Authentication authenticate(final Authentication authentication) throws AuthenticationException {

		// If no principal then use "NONE_PROVIDED" as the username
		final String username = authentication.getPrincipal() == null ? "NONE_PROVIDED" : authentication.getName();

		// Keeps the name, even a rejected one, in the session for the login page and the controllers that read it.
		RequestContextHolder.currentRequestAttributes().setAttribute("username", username, RequestAttributes.SCOPE_SESSION);
		if (!StringUtils.hasText(username) || !SwivelClient.checkChars(username))
		{
			throw new UsernameNotFoundException("Invalid username.");
		}

		// Credentials must not be null, or toString throws NullPointerException.
		final String password = authentication.getCredentials().toString();

		final List<GrantedAuthority> grantedAuthorities = new ArrayList<GrantedAuthority>();
		//We haven't provided a pin yet so we just login with username and we need to do more work (grant the ROLE_LOGIN role)
		if (!StringUtils.hasText(password)) {
			// An empty password is the first stage. The server is not called, and only ROLE_LOGIN
			// is granted.
			grantedAuthorities.add(new SimpleGrantedAuthority(ROLE_LOGIN));
		} else {
			// An empty string is passed as the second argument. A false result fails the attempt.
			if(!proxySwivelClient.login(username, "", password)) {
				throw new BadCredentialsException("Invalid pin");				
			}
			grantedAuthorities.add(new SimpleGrantedAuthority(ROLE_PORTAL_USER));
		}
		
		// The password is stored both as the user's password and as its pin.
		final UserPortalUser user = new UserPortalUser(username, password, grantedAuthorities);
		final UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(user,
				user.getPassword(), user.getAuthorities());
		// Carries the request details over from the incoming token.
		authenticationToken.setDetails(authentication.getDetails());

		return authenticationToken;
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Only username/password tokens reach this provider.
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}
}
