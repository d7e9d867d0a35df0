/*
 * When the web application starts, resolves the configuration paths and passes the client settings
 * file path to the proxy servlet. Shutdown does nothing.
 */
package com.cylalor.userportal.util;

import com.cylalor.userportal.proxy.AbstractProxyServlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class Initialise implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent event) {
	}

	public void contextInitialized(ServletContextEvent event) {
		// Must run before the get call, which otherwise returns null for ClientFile.
		PathStore.getInstance().loadPaths();
		String clientPath = PathStore.getInstance().get(PathStore.Paths.ClientFile);
		AbstractProxyServlet.setClientProperties(clientPath);
	}

}
