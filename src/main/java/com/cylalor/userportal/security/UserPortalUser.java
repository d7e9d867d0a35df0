/*
 * Holds a portal user whose password is also kept as the PIN. The account flags are always true.
 * syncedToken starts false and can be changed later.
 */
package com.cylalor.userportal.security;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * A user supplied by the Swivel Core Server
 *
 */
public class UserPortalUser extends User {
	
	private static final long serialVersionUID = -1709866843209042457L;
	
	private String pin;
	
	private boolean syncedToken = false;
	
	public UserPortalUser(final String username, final String password,
			final Collection<? extends GrantedAuthority> authorities) {
		super(username, password, true, true, true, true, authorities);
		
		// This separate copy stays readable through getPin even if the inherited password is
		// cleared.
		this.pin = password;
	}

	public String getPin() {
		return pin;
	}

	public boolean isSyncedToken() {
		return syncedToken;
	}

	public void setSyncedToken(boolean syncedToken) {
		this.syncedToken = syncedToken;
	}

	/**
	 * Compares each authority string exactly and stops at the first match. Returns false when none
	 * match.
	 */
	public boolean hasRole(final String roleName) {
		boolean result = false;
		Collection<GrantedAuthority> authorities = this.getAuthorities();
		for (GrantedAuthority auth : authorities) {
			if (roleName.equals(auth.getAuthority())) {
				result = true;
				break;
			}
		}		
		return result;
	}
}
