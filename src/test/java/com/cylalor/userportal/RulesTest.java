/*
 * Checks the smaller rules under the portal's jobs. They cover OTC arithmetic and input formats,
 * the two authentication providers, the access-denied handler and the proxy client over GET and
 * POST. They also cover pin pad pictures, home folder discovery, and the error views and message
 * codes each page gives on wrong input. The class shares Portal's once-per-JVM core and context
 * with JobsTest. So any test that changes a bean field through reflection puts it back in a
 * finally block, and any test that sets the security context clears it again. Codes and PINs are
 * computed from the core's current state rather than fixed.
 */
package com.cylalor.userportal;

import static com.cylalor.userportal.JobsTest.serve;
import static com.cylalor.userportal.Portal.assertPng;
import static com.cylalor.userportal.Portal.core;
import static com.cylalor.userportal.Portal.otc;
import static com.cylalor.userportal.Portal.pin;
import static com.cylalor.userportal.Portal.served;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.cylalor.userportal.controller.ChangeController;
import com.cylalor.userportal.controller.LoginController;
import com.cylalor.userportal.proxy.ProxySwivelClient;
import com.cylalor.userportal.proxy.SCPinPadProxy;
import com.cylalor.userportal.security.UserPortalAccessDeniedHandler;
import com.cylalor.userportal.security.UserPortalAuthenticationProvider;
import com.cylalor.userportal.security.UserPortalUser;
import com.cylalor.userportal.util.PathStore;
import com.cylalor.userportal.utility.PinUtils;
import com.cylalor.userportal.utility.SwivelCoreConnector;
import com.cylalor.userportal.utility.SwivelHomeUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;


import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest {

	/**
	 * Starts the shared fixture only if JobsTest has not already done so.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Portal.start();
	}

	/**
	 * An unauthenticated token, as the login form submits it.
	 */
	private static UsernamePasswordAuthenticationToken token(final String user, final String password) {
		return new UsernamePasswordAuthenticationToken(user, password);
	}

	/**
	 * The three-argument constructor makes the token authenticated, with a principal holding
	 * exactly the given role.
	 */
	private static Authentication signedIn(final String role) {
		UserPortalUser user = new UserPortalUser("alice", "", Collections.singletonList(new SimpleGrantedAuthority(role)));
		return new UsernamePasswordAuthenticationToken(user, "", user.getAuthorities());
	}

	/** The pad image as ImageController and SCPinPadProxy serve it: the picture of the digit's position. */
	private static byte[] padImage(final String string, final String digit) throws Exception {
		// indexOf is zero-based, so the picture number is one more than the digit's index; a digit
		// absent from the string gives index -1 and picture 0.
		return served((string.indexOf(digit) + 1) + ".png");
	}

	@Test
	public void otcFromPinTakesZeroAsTheTenthAndRefusesNonDigits() {
		// Each PIN digit picks a position in the string, with 0 taking the tenth. For 1230 that is
		// positions 1, 2, 3 and 10 of 4817362590, which give 4, 8, 1 and 0.
		assertEquals("4810", new PinUtils().getOTCFromPIN("4817362590", "1230"));
		try {
			// A letter in the PIN fails with NumberFormatException rather than being skipped.
			new PinUtils().getOTCFromPIN("4817362590", "12a4");
			fail();
		} catch (NumberFormatException e) {
			// a non-digit in the PIN
		}
	}

	@Test
	public void formatOfTokenCodesAndMobileNumbers() {
		TokenManagementController tokens = new TokenManagementController();
		// Both token codes here are six digits; one letter or a five-digit code makes the whole
		// pair invalid.
		assertTrue(tokens.validFormatForOTPs("755224", "287082"));
		assertFalse(tokens.validFormatForOTPs("75522a", "287082"));
		assertFalse(tokens.validFormatForOTPs("755224", "28708"));
		UpdateUserAttributeController numbers = new UpdateUserAttributeController();
		// Two all-digit numbers pass, while a new number with a plus sign and fewer digits fails.
		assertTrue(numbers.validFormatForMobileNumbers("07700900001", "07700900002"));
		assertFalse(numbers.validFormatForMobileNumbers("07700900001", "+44770"));
	}

	@Test
	public void providerChecksTheNameThenGrantsByStage() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The provider reaches the session through the request bound to this thread, so the
		// request is bound first.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		UserPortalAuthenticationProvider provider = new UserPortalAuthenticationProvider();
		provider.setProxySwivelClient(Portal.context.getBean(ProxySwivelClient.class));
		try {
			// A refused name throws UsernameNotFoundException, yet the attempted name is already
			// stored in the session.
			provider.authenticate(token("bad name", ""));
			fail();
		} catch (UsernameNotFoundException e) {
			assertEquals("bad name", request.getSession().getAttribute("username"));
		}
		// An empty password is the first stage and grants ROLE_LOGIN alone.
		Authentication stageOne = provider.authenticate(token("alice", ""));
		assertTrue(((UserPortalUser) stageOne.getPrincipal()).hasRole(UserPortalAuthenticationProvider.ROLE_LOGIN));
		assertEquals(1, stageOne.getAuthorities().size());
		// The session is invalidated so the next getSession returns a fresh one; the name found
		// there after a wrong OTC was therefore written by that call.
		request.getSession().invalidate();
		try {
			provider.authenticate(token("alice", "wrong"));
			fail();
		} catch (BadCredentialsException e) {
			assertEquals("alice", request.getSession().getAttribute("username"));
		}
		// Unbound so that the second provider, which is given its session directly, does not see
		// this request.
		RequestContextHolder.resetRequestAttributes();
		com.cylalor.userportal.UserPortalAuthenticationProvider other = new com.cylalor.userportal.UserPortalAuthenticationProvider();
		other.setSession(new MockHttpSession());
		SwivelCoreConnector connector = Portal.context.getBean(SwivelCoreConnector.class);
		other.setSwivelCoreConnector(connector);
		// Starts a core session for alice so that the OTC below is worked out against its current
		// string.
		connector.startSession("alice");
		// This provider answers a wrong OTC with null rather than an exception, and a right one
		// with an authentication named alice.
		assertNull(other.authenticate(token("alice", "wrong")));
		assertEquals("alice", other.authenticate(token("alice", otc("alice", pin("alice")))).getName());
	}

	@Test
	public void accessDeniedSendsTheLoginStageBackAndOthersToTheErrorPage() throws Exception {
		UserPortalAccessDeniedHandler handler = Portal.context.getBean(UserPortalAccessDeniedHandler.class);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A user still at the login stage who is denied is redirected to /login.
		SecurityContextHolder.getContext().setAuthentication(signedIn(UserPortalAuthenticationProvider.ROLE_LOGIN));
		handler.handle(new MockHttpServletRequest(), response, new AccessDeniedException("denied"));
		assertEquals("/login", response.getRedirectedUrl());
		response = new MockHttpServletResponse();
		// Any other role gets 403 and a forward to the error page. The context is cleared before
		// the assertions, so a failed assertion cannot leave this authentication on the thread for
		// later tests.
		SecurityContextHolder.getContext().setAuthentication(signedIn("ROLE_OTHER"));
		handler.handle(new MockHttpServletRequest(), response, new AccessDeniedException("denied"));
		SecurityContextHolder.clearContext();
		assertEquals(403, response.getStatus());
		assertEquals("/WEB-INF/views/errors/error.jsp", response.getForwardedUrl());
	}

	@Test
	public void proxyClientSendsGetAndPostAndKeepsTheError() throws Exception {
		// Adds a user whose name holds an ampersand, which must survive encoding both into the GET
		// query and into the POST body.
		core.users.setProperty("a&b.pin", "1234");
		ProxySwivelClient client = new ProxySwivelClient(new File(Portal.home, ".swivelportal/conf/settings.xml").getPath());
		for (String method : new String[] { "GET", "POST" }) {
			client.setMethod(method);
			// For both methods, the text answer is the name line followed by the latest string.
			String text = IOUtils.toString(client.singleChannelTextByName("alice"), "UTF-8");
			assertEquals(method, "alice\n" + core.latest.get("alice") + "\n", text);
			text = IOUtils.toString(client.singleChannelTextByName("a&b"), "UTF-8");
			assertEquals(method, "a&b\n" + core.latest.get("a&b") + "\n", text);
		}
		// An unknown user gives null, and the client keeps an error message that starts with the
		// 404 status.
		assertNull(client.singleChannelTextByName("nobody"));
		assertTrue(client.getError(), client.getError().startsWith("404"));
	}

	@Test
	public void pinPadImagesShowWhereTheDigitStands() throws Exception {
		LoginController login = Portal.context.getBean(LoginController.class);
		// LoginController is a shared bean, so pin pad mode is switched on only for this page
		// request and restored in finally; in that mode the login model gains a pin pad session
		// id.
		ReflectionTestUtils.setField(login, "loginMode", "pinpad");
		Portal portal = new Portal();
		try {
			portal.perform(get("/login")).andExpect(model().attributeExists("pinPadSessionId"));
		} finally {
			ReflectionTestUtils.setField(login, "loginMode", "normal");
		}
		portal.signIn("alice");
		// Pad 10 stands for digit 0, and the part before the colon is taken from nanoTime. With a
		// string of 4817362590, 0 sits at index 9, so 10.png is expected; 7 sits at index 3, so
		// 4.png is expected.
		byte[] image = portal.perform(get("/SCPinPad.png").param("padno", System.nanoTime() + ":10")).andReturn()
				.getResponse().getContentAsByteArray();
		assertArrayEquals(padImage(core.latest.get("alice"), "0"), image);
		image = serve(new SCPinPadProxy(), "src/main/webapp", "username", "bob", "padno", System.nanoTime() + ":7")
				.getContentAsByteArray();
		assertArrayEquals(padImage(core.latest.get("bob"), "7"), image);
	}

	@Test
	public void agentXmlProxyRefusesOtherActions() throws Exception {
		// A Login action is answered with PROXY_INVALID_REQUEST instead of a result.
		assertTrue(JobsTest.agentXml("Login").contains("<Error>PROXY_INVALID_REQUEST</Error>"));
	}

	@Test
	public void homesAreFoundUnderUserHomeAndKeptWhenPresent() {
		// The paths are reloaded under the fixture's user.home, and the Swivel home keeps a
		// trailing separator. The port in the properties bean equals the core's, which shows the
		// pointed copy was read rather than replaced.
		PathStore.getInstance().loadPaths();
		assertEquals(new File(Portal.home, ".swivelportal/conf/settings.xml").getPath(),
				PathStore.getPath(PathStore.Paths.ClientFile));
		assertEquals(new File(Portal.home, ".swivel").getPath() + File.separator, SwivelHomeUtil.getSwivelHome());
		Properties properties = Portal.context.getBean("properties", Properties.class);
		assertEquals(String.valueOf(core.port()), properties.getProperty("port"));
	}

	@Test
	public void provisionCodeNeedsTheMessageOTCFirst() throws Exception {
		// Asking for the provision code before the message OTC returns to the embedded message
		// page without a provision URL.
		new Portal().signIn("alice").perform(get("/displayProvisionCode")).andExpect(view().name("loginSMSEmbedded"))
				.andExpect(model().attributeDoesNotExist("provisionURL"));
	}

	@Test
	public void changePinReportsCompositionAndFailure() throws Exception {
		Portal portal = new Portal().signIn("bob");
		portal.perform(get("/SCImage.png"));
		// A two-digit new OTC is reported as a PIN composition error, while a non-numeric current
		// OTC gives MESSAGE_ERROR.
		portal.perform(post("/changePin").param("otc", otc("bob", pin("bob"))).param("newotc", "12"))
				.andExpect(model().attribute("messageCode", ChangeController.AGENT_ERROR_PIN_COMPOSITION));
		portal.perform(post("/changePin").param("otc", "x").param("newotc", "1234"))
				.andExpect(model().attribute("messageCode", ChangeController.MESSAGE_ERROR));
	}

	@Test
	public void changePinOtherVersionByDirectAndPinPadEntry() throws Exception {
		Portal portal = new Portal().signIn("alice");
		// Direct entry takes the plain current PIN, not an OTC.
		portal.perform(post("/changePINDirectEntry").param("currentPIN", pin("alice")).param("newPIN", "9753"))
				.andExpect(view().name("menu"));
		assertEquals("9753", pin("alice"));
		ChangePINController controller = Portal.context.getBean(ChangePINController.class);
		// changepinPageName selects the change page. It is switched to the pin pad and put back to
		// turingEntry in finally, because JobsTest expects that default.
		ReflectionTestUtils.setField(controller, "changepinPageName", "pinpadEntry");
		try {
			Map<String, Object> model = portal.perform(get("/changePIN"))
					.andExpect(view().name("changePIN/pinpadEntry")).andReturn().getModelAndView().getModel();
			// The pin pad image needs both ids that the page put into the model.
			assertPng(portal.perform(get("/getPinPadImage").param("padno", "3")
					.param("sessionId", (String) model.get("sessionId"))
					.param("pinpadSessionId", (String) model.get("pinpadSessionId"))));
		} finally {
			ReflectionTestUtils.setField(controller, "changepinPageName", "turingEntry");
		}
	}

	@Test
	public void openPagesReportWrongInput() throws Exception {
		Portal portal = new Portal();
		// The reset page gives 2 for an unknown name and 4 for a wrong reset code. The sync page
		// gives 3 for badly formed codes and the error view when they are missing.
		portal.perform(post("/getResetCode").param("name", "nobody")).andExpect(model().attribute("messageCode", 2));
		portal.perform(post("/getResetCode").param("name", "alice").param("resetCode", "x"))
				.andExpect(model().attribute("messageCode", 4));
		portal.perform(post("/getSyncToken").param("name", "alice").param("otp1", "1").param("otp2", "2"))
				.andExpect(model().attribute("messageCode", 3));
		portal.perform(post("/getSyncToken").param("name", "alice")).andExpect(view().name("errors/error"));
		// This error view name begins with a slash, unlike the sync page's, and the check matches
		// it exactly.
		portal.perform(post("/getProvisionCode")).andExpect(view().name("/errors/error"));
		String session = (String) portal.perform(post("/call").param("name", "alice")).andReturn().getModelAndView()
				.getModel().get("sessionId");
		// Without the TC image being fetched for this session, the login reports "1" where
		// JobsTest gets "0".
		portal.perform(post("/login").param("name", "alice").param("sessionId", session))
				.andExpect(model().attribute("messageCode", "1"));
	}

	@Test
	public void signedInPagesReportWrongInput() throws Exception {
		Portal portal = new Portal().signIn("alice");
		// Badly formed token codes keep the user on the sync page with an exception in the model.
		portal.perform(post("/syncroniseTokenUsingOTPS").param("otp1", "12a").param("otp2", "123"))
				.andExpect(view().name("synchroniseToken")).andExpect(model().attributeExists("exception"));
		// A badly formed new number stays on the entry page with an exception, while the pair 1
		// and 2 goes to the error view instead.
		portal.perform(post("/changeMobileNumberDirectEntry").param("currentMobileNumber", "07700900001")
				.param("newMobileNumber", "x")).andExpect(view().name("changeMobileNumber/directEntry"))
				.andExpect(model().attributeExists("exception"));
		portal.perform(post("/changeMobileNumberDirectEntry").param("currentMobileNumber", "1")
				.param("newMobileNumber", "2")).andExpect(view().name("/errors/error"));
		// Each remaining page reports a wrong code in its own way: the OTC entry page with an
		// exception, self reset with the not-sent view, and the message login with an Access
		// Denied error.
		portal.perform(post("/changePINOTCEntry").param("currentOTC", "x").param("newOTC", "1234"))
				.andExpect(view().name("changePIN/turingEntry")).andExpect(model().attributeExists("exception"));
		portal.perform(post("/confirmSelfReset").param("confirmationCode", "x"))
				.andExpect(view().name("resetPINNewDetailsNotSent"));
		portal.perform(post("/smsLogin").param("otc", "x")).andExpect(model().attribute("error", "Access Denied"));
	}
}
