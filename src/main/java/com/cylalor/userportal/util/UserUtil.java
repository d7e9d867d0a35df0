package com.cylalor.userportal.util;

import com.cylalor.userportal.security.UserPortalUser;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Gives the user signed in to the portal.
 */
public final class UserUtil {

	private UserUtil() {
	}

	/**
	 * The signed-in user.
	 *
	 * @return the current {@link UserPortalUser}, or null when there is none
	 */
	public static UserPortalUser getCurrentUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null && authentication.getPrincipal() instanceof UserPortalUser) {
			return (UserPortalUser) authentication.getPrincipal();
		}
		return null;
	}
}
