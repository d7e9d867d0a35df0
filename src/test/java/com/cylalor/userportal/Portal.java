package com.cylalor.userportal;

import static org.junit.Assert.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.cylalor.userportal.utility.PinUtils;

import corestandin.CoreServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.servlet.Filter;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockAsyncContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Test fixture: the stand-in core server on a free port, both homes under a temporary user.home
 * with the settings pointed at that port, and the webapp's own Spring XML behind MockMvc with its
 * springSecurityFilterChain. Each instance is one browser session.
 */
final class Portal {
	static CoreServer core;
	static XmlWebApplicationContext context;
	static File home;
	private static MockMvc mvc;

	MockHttpSession session = new MockHttpSession();

	Portal() throws Exception {
		start();
	}

	static synchronized void start() throws Exception {
		if (core != null) {
			return;
		}
		core = CoreServer.start(0, "stubs/users.properties", "secret");
		home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		pointAtCore("src/main/resources/settings.properties", new File(home, ".swivel/user-portal/settings.properties"));
		pointAtCore("src/main/webapp/resources/conf/settings.xml", new File(home, ".swivelportal/conf/settings.xml"));
		context = startContext();
		mvc = MockMvcBuilders.webAppContextSetup(context)
				.addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
	}

	/** Copies a settings file with the core server's port in place of the default one. */
	static void pointAtCore(final String from, final File to) throws Exception {
		to.getParentFile().mkdirs();
		String text = new String(Files.readAllBytes(new File(from).toPath()), "UTF-8");
		Files.write(to.toPath(), text.replace("8181", String.valueOf(core.port())).getBytes("UTF-8"));
	}

	static XmlWebApplicationContext startContext() {
		MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		XmlWebApplicationContext webContext = new XmlWebApplicationContext();
		webContext.setServletContext(servletContext);
		webContext.setConfigLocation("/WEB-INF/applicationContext.xml");
		webContext.refresh();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, webContext);
		return webContext;
	}

	/** Performs a request in this session, following the session when sign-in replaces it. */
	ResultActions perform(final MockHttpServletRequestBuilder request) throws Exception {
		ResultActions result = mvc.perform(request.session(session).with(new RequestPostProcessor() {
			@Override
			public MockHttpServletRequest postProcessRequest(final MockHttpServletRequest mock) {
				// Spring Security 3.2 wraps every request with an async context, which MockMvc wants to find inside too.
				mock.setAsyncContext(new MockAsyncContext(mock, null));
				return mock;
			}
		}));
		session = (MockHttpSession) result.andReturn().getRequest().getSession();
		return result;
	}

	/** Signs in with the username, then the OTC of the string that the login page's image shows. */
	Portal signIn(final String user) throws Exception {
		perform(post("/j_spring_security_check").param("j_username", user).param("j_password", ""));
		perform(get("/SCImage.png"));
		perform(post("/j_spring_security_check").param("j_username", user).param("j_password", otc(user, pin(user))))
				.andExpect(redirectedUrl("/"));
		return this;
	}

	static String otc(final String user, final String pin) {
		return new PinUtils().getOTCFromPIN(core.latest.get(user), pin);
	}

	static String pin(final String user) {
		return core.users.getProperty(user + ".pin");
	}

	static String lastMessage() {
		return core.messages.get(core.messages.size() - 1);
	}

	/** The code that ends the last message sent. */
	static String lastWord() {
		String message = lastMessage();
		return message.substring(message.lastIndexOf(' ') + 1);
	}

	/** The webapp's image file as the pad servlets serve it: read, then written again as PNG. */
	static byte[] served(final String image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(ImageIO.read(new File("src/main/webapp/WEB-INF/images/" + image)), "png", out);
		return out.toByteArray();
	}

	static void assertPng(final byte[] bytes) throws Exception {
		assertNotNull(ImageIO.read(new ByteArrayInputStream(bytes)));
	}

	static void assertPng(final ResultActions result) throws Exception {
		assertPng(result.andReturn().getResponse().getContentAsByteArray());
	}
}
