/*
 * Handles denied access in one of three ways. A user holding ROLE_LOGIN, who signed in without a
 * PIN, is redirected to the login URL. Otherwise, when an error page is set, the request is
 * forwarded there with status 403 and the exception stored as a request attribute. With no error
 * page, a plain 403 error is sent.
 */
package com.cylalor.userportal.security;

import com.cylalor.userportal.util.UserUtil;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.util.Assert;

/**
 * - Responsible for handling access denied. Either the user has insufficient rights or the 
 * user is yet to be logged in and requires authorisation.
 *
 */
public class UserPortalAccessDeniedHandler implements AccessDeniedHandler, InitializingBean {

	private String errorPage;
	private String loginUrl;

	@Override
	public void afterPropertiesSet() throws ServletException {
		// loginUrl must be non-empty, but errorPage may stay null.
		Assert.hasLength(this.loginUrl, "Login url is not set");
	}
	
	public void setErrorPage(final String errorPage) {
		this.errorPage = errorPage;
	}
	
	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}

	@Override
	public void handle(
			final HttpServletRequest request,
			final HttpServletResponse response,
			final AccessDeniedException accessDeniedException)
			throws IOException, ServletException {
		// A committed response can no longer be redirected or forwarded, so nothing is done.
		if (!response.isCommitted()) {
			final UserPortalUser user = UserUtil.getCurrentUser();
			if (user != null && user.hasRole(UserPortalAuthenticationProvider.ROLE_LOGIN)) {			 
				// The context path comes first, so "/portal" and "/login" give "/portal/login".
				final String redirectUrl = request.getContextPath() + loginUrl;
				response.sendRedirect(redirectUrl);
			} else if (errorPage != null) {
				request.setAttribute("SPRING_SECURITY_403_EXCEPTION", accessDeniedException);
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				final RequestDispatcher dispatcher = request.getRequestDispatcher(errorPage);
				dispatcher.forward(request, response);
			} else {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, accessDeniedException.getMessage());
			}
		}
	}
}
