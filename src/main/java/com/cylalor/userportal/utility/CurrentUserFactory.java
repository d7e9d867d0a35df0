/*
 * Reads the name of the authenticated principal from Spring Security's context for the current
 * thread.
 */
package com.cylalor.userportal.utility;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * CurrentUserFactory.
 * 
 * 
 */
@Component
public class CurrentUserFactory {

	/**
	 * Gets the username.
	 *
	 * @return the current username
	 */
	public String getUsername() {
		SecurityContext ctx = SecurityContextHolder.getContext();
		// Assumes an authentication is set. With none, getAuthentication() returns null and this
		// line throws.
		return ctx.getAuthentication().getName();
	}
}
