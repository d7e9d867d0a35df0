package com.cylalor.userportal;

import static com.cylalor.userportal.Portal.assertPng;
import static com.cylalor.userportal.Portal.core;
import static com.cylalor.userportal.Portal.lastMessage;
import static com.cylalor.userportal.Portal.lastWord;
import static com.cylalor.userportal.Portal.otc;
import static com.cylalor.userportal.Portal.pin;
import static com.cylalor.userportal.Portal.served;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.cylalor.userportal.proxy.AgentXMLProxy;
import com.cylalor.userportal.proxy.DCIndexImageProxy;
import com.cylalor.userportal.proxy.DCIndexProxy;
import com.cylalor.userportal.proxy.DCMessageProxy;
import com.cylalor.userportal.proxy.DCPMessageProxy;
import com.cylalor.userportal.proxy.ProxySwivelClient;
import com.cylalor.userportal.proxy.SCImageProxy;
import com.cylalor.userportal.proxy.SCPicturePad;
import com.cylalor.userportal.proxy.SCPinPadProxy;
import com.cylalor.userportal.proxy.SCTextProxy;
import com.cylalor.userportal.util.Initialise;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * One test for each job of the portal, through its own Spring XML, security filter and servlets,
 * against the stand-in core server.
 */
public class JobsTest {

	/**
	 * Portal.start returns at once when RulesTest has already started the core, so the order of
	 * the test classes does not matter.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Portal.start();
	}

	/** Serves a request to a servlet built as the container builds it, on the webapp's folder. */
	static MockHttpServletResponse serve(final HttpServlet servlet, final String webapp, final String... params)
			throws Exception {
		// params alternates names and values, so it must hold an even count; a last unpaired name
		// would index past the end of the array.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
		for (int i = 0; i < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		return serve(servlet, webapp, request);
	}

	static MockHttpServletResponse serve(final HttpServlet servlet, final String webapp,
			final MockHttpServletRequest request) throws Exception {
		// The servlet is initialised against a servlet context rooted at the given folder, so it
		// reads that folder's WEB-INF files.
		servlet.init(new MockServletConfig(new MockServletContext(webapp, new FileSystemResourceLoader())));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	/** Posts an agent request for the action to the AgentXML proxy, with its settings pointed at the core. */
	static String agentXml(final String action) throws Exception {
		// Copies the webapp's settings.xml into target/agent with the default port swapped for the
		// core's; serving the proxy from target/agent then makes it read that copy.
		Portal.pointAtCore("src/main/webapp/WEB-INF/settings.xml", new File("target/agent/WEB-INF/settings.xml"));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/AgentXML");
		// The secret matches the one Portal.start gave the core, and the action is the only part
		// that varies between callers.
		request.setContent(("<SASRequest><Version>3.1</Version><Secret>secret</Secret><Action>" + action
				+ "</Action><Username>alice</Username></SASRequest>").getBytes("UTF-8"));
		return serve(new AgentXMLProxy(), "target/agent", request).getContentAsString();
	}

	@Test
	public void startSeedsBothHomes() throws Exception {
		// A fresh, empty user.home shows what a first start writes. It is restored in the finally
		// block, so later tests keep the fixture's home even if this context fails to start.
		File fresh = Files.createTempDirectory("fresh").toFile();
		System.setProperty("user.home", fresh.getPath());
		try {
			XmlWebApplicationContext context = Portal.startContext();
			// The properties bean comes from the settings just seeded into the fresh home.
			assertEquals("localhost", context.getBean("properties", Properties.class).getProperty("server"));
			// Closed so that this second context does not stay alive beside the fixture's.
			context.close();
		} finally {
			System.setProperty("user.home", Portal.home.getPath());
		}
		for (String file : new String[] { "settings.properties", "security.properties", "portalconfig.properties" }) {
			assertTrue(file, new File(fresh, ".swivel/user-portal/" + file).isFile());
		}
		assertTrue(new File(fresh, ".swivelportal/conf/settings.xml").isFile());
	}

	@Test
	public void signInTakesTheUsernameThenTheOTC() throws Exception {
		Portal portal = new Portal();
		// A name that fails the first-stage check sends the browser back to the login page.
		portal.perform(post("/j_spring_security_check").param("j_username", "bad name!").param("j_password", ""))
				.andExpect(redirectedUrl("/login"));
		// An empty password is the first stage: the username alone is accepted, but the menu at /
		// still redirects to the login page, and the login page renders.
		portal.perform(post("/j_spring_security_check").param("j_username", "alice").param("j_password", ""));
		portal.perform(get("/")).andExpect(redirectedUrl("/login"));
		portal.perform(get("/login")).andExpect(view().name("loginPage"));
		// The login image is fetched between the two stages, as signIn does, before any OTC is
		// worked out from the core's latest string.
		assertPng(portal.perform(get("/SCImage.png")));
		// A wrong OTC goes back to the login page, while the session keeps the username for the
		// next try.
		portal.perform(post("/j_spring_security_check").param("j_username", "alice").param("j_password", "x"))
				.andExpect(redirectedUrl("/login"));
		assertEquals("alice", portal.session.getAttribute("username"));
		// Only the full two-stage sign-in reaches the menu.
		portal.signIn("alice").perform(get("/")).andExpect(view().name("menu"));
	}

	@Test
	public void changePinByOTC() throws Exception {
		Portal portal = new Portal().signIn("alice");
		// The change page carries the Turing image marker, and the image request that follows
		// comes before the OTCs are computed from alice's latest string.
		portal.perform(get("/change")).andExpect(model().attribute("pinTuringImage", "TURING"));
		portal.perform(get("/SCImage.png"));
		// Both codes are OTCs over the same latest string: one from the current PIN, one from the
		// new PIN 2468. messageCode 3 goes with the PIN actually being stored, as the next
		// assertion checks.
		portal.perform(post("/changePin").param("otc", otc("alice", pin("alice"))).param("newotc", otc("alice", "2468")))
				.andExpect(model().attribute("messageCode", 3));
		assertEquals("2468", pin("alice"));
	}

	@Test
	public void resetPinByCode() throws Exception {
		Portal portal = new Portal();
		// Without a reset code the page sends one and reports messageCode 1; the code is the last
		// word of the message the core recorded.
		portal.perform(post("/getResetCode").param("name", "bob")).andExpect(model().attribute("messageCode", 1));
		portal.perform(post("/getResetCode").param("name", "bob").param("resetCode", lastWord()))
				.andExpect(model().attribute("messageCode", 3));
		// lastWord is read again after the reset, so it now holds the last word of the newer
		// message, and that word is the new PIN.
		assertEquals(lastWord(), pin("bob"));
	}

	@Test
	public void confirmationSendsThePasswordMessage() throws Exception {
		Portal portal = new Portal();
		// The page reports two messages. After the password message image is fetched, the newest
		// recorded message goes to bob's phone.
		portal.perform(post("/getConfirmation").param("name", "bob")).andExpect(model().attribute("messages", 2));
		assertPng(portal.perform(get("/DCPMessage.png")));
		assertTrue(lastMessage().startsWith("MESSAGE to " + core.users.getProperty("bob.phone")));
	}

	@Test
	public void provisionCodeOnlyForTheSignedInUser() throws Exception {
		Portal portal = new Portal().signIn("alice");
		// isLoggedIn is true only when the name given matches the signed-in user, and then the
		// code goes to alice's email; for bob it is false.
		portal.perform(post("/getProvisionCode").param("name", "alice")).andExpect(model().attribute("isLoggedIn", true));
		assertTrue(lastMessage().startsWith("MESSAGE to alice@example.com: Your provision code"));
		portal.perform(post("/getProvisionCode").param("name", "bob")).andExpect(model().attribute("isLoggedIn", false));
	}

	@Test
	public void securityStringPageShowsTheImageWhenSignedIn() throws Exception {
		// The image marker is absent for an anonymous session and present once the user has signed
		// in.
		new Portal().perform(get("/string")).andExpect(model().attributeDoesNotExist("pinTuringImage"));
		new Portal().signIn("alice").perform(get("/string")).andExpect(model().attribute("pinTuringImage", "TURING"));
	}

	@Test
	public void syncToken() throws Exception {
		// With both six-digit token codes the open page reports messageCode 2, and the core's
		// stored counter for bob ends at 2.
		new Portal().perform(post("/getSyncToken").param("name", "bob").param("otp1", "755224").param("otp2", "287082"))
				.andExpect(model().attribute("messageCode", 2));
		assertEquals("2", core.users.getProperty("bob.counter"));
	}

	@Test
	public void telephonyLoginAcceptsTheCalledSession() throws Exception {
		Portal portal = new Portal();
		// /call puts a new session id in the model. The TC image is fetched for that id before the
		// login; RulesTest makes the same login without the image and gets "1" instead. Here
		// messageCode is a string, unlike the integer codes of other pages.
		String session = (String) portal.perform(post("/call").param("name", "alice")).andReturn().getModelAndView()
				.getModel().get("sessionId");
		assertPng(portal.perform(get("/TCImage.png").param("sessionId", session)));
		portal.perform(post("/login").param("name", "alice").param("sessionId", session))
				.andExpect(model().attribute("messageCode", "0"));
	}

	@Test
	public void dualChannelMessageForTheSignedInUser() throws Exception {
		// After bob's dual-channel image is fetched, the newest recorded message ends with his
		// latest security string.
		assertPng(new Portal().signIn("bob").perform(get("/DCMessage.png")));
		assertTrue(lastMessage().endsWith(core.latest.get("bob")));
	}

	@Test
	public void proxyServletsAnswerByUsernameAndSession() throws Exception {
		// serve() builds the servlets outside any container, so the webapp's startup listener is
		// first run by hand with no event.
		new Initialise().contextInitialized(null);
		for (HttpServlet servlet : new HttpServlet[] { new SCImageProxy(), new SCPinPadProxy(), new SCPicturePad(),
				new DCMessageProxy(), new DCPMessageProxy(), new DCIndexImageProxy() }) {
			// Every image proxy must answer with a readable PNG for a username and a pad number.
			assertPng(serve(servlet, "src/main/webapp", "username", "bob", "padno", "4:3").getContentAsByteArray());
		}
		// The text proxy answers two lines: the name it was asked by, then the core's latest
		// string.
		String text = serve(new SCTextProxy(), "src/main/webapp", "username", "bob").getContentAsString();
		assertEquals("bob\n" + core.latest.get("bob") + "\n", text);
		assertTrue(serve(new DCIndexProxy(), "src/main/webapp", "username", "bob").getContentAsString().matches("[0-9]+"));
		// A session started through the client bean lets the same servlets be asked by session id
		// instead; the first line of the text answer then echoes the session id.
		String session = Portal.context.getBean(ProxySwivelClient.class).startSession("bob");
		assertEquals(session + "\n" + core.latest.get("bob") + "\n",
				serve(new SCTextProxy(), "src/main/webapp", "sessionid", session).getContentAsString());
		// The zero-based index of digit 3 in bob's latest string.
		int position = core.latest.get("bob").indexOf('3');
		for (String pad : new String[] { "3", "13" }) {
			// Pad 3 maps to picture index plus 1, and pad 13 to index plus 11, ten further on: if
			// 3 stands at index 4, the pads expect pictures/5.png and pictures/15.png. served
			// re-encodes the file through ImageIO, so the bytes can equal what the servlet writes.
			byte[] picture = served("pictures/" + (position + ("3".equals(pad) ? 1 : 11)) + ".png");
			assertArrayEquals(pad, picture, serve(new SCPicturePad(), "src/main/webapp", "sessionid",
					session, "padno", "4:" + pad).getContentAsByteArray());
		}
		assertTrue(serve(new DCIndexProxy(), "src/main/webapp", "sessionid", session).getContentAsString().matches("[0-9]+"));
		assertPng(serve(new DCIndexImageProxy(), "src/main/webapp", "sessionid", session).getContentAsByteArray());
	}

	@Test
	public void agentXmlProxyPassesPing() throws Exception {
		// A Ping request through the agent proxy comes back with a PASS result.
		assertTrue(agentXml("Ping").contains("<Result>PASS</Result>"));
	}

	@Test
	public void changePinOtherVersionByTuringImage() throws Exception {
		Portal portal = new Portal().signIn("bob");
		// The page named by /changePIN defaults to turingEntry; RulesTest swaps it and puts it
		// back.
		portal.perform(get("/changePIN")).andExpect(view().name("changePIN/turingEntry"));
		assertPng(portal.perform(get("/getScImage")));
		// Both OTCs come from the string of the image just fetched, the second one for the new PIN
		// 1357; success returns to the menu.
		portal.perform(post("/changePINOTCEntry").param("currentOTC", otc("bob", pin("bob")))
				.param("newOTC", otc("bob", "1357"))).andExpect(view().name("menu"));
		assertEquals("1357", pin("bob"));
	}

	@Test
	public void mobileProvisioningAfterTheMessageOTC() throws Exception {
		Portal portal = new Portal().signIn("alice");
		// Sending the message puts the URL of its image in the model.
		String url = (String) portal.perform(post("/sendDCMessage")).andExpect(view().name("loginSMSEmbedded"))
				.andReturn().getModelAndView().getModel().get("dcMessageURL");
		// The image is read over a real connection to that URL before the message OTC is entered.
		ImageIO.read(new URL(url));
		// A correct message OTC leads to the provision page, whose URL carries alice's name and a
		// code; the QR endpoint then renders the given text as a PNG.
		portal.perform(post("/smsLogin").param("otc", otc("alice", pin("alice"))))
				.andExpect(view().name("mobileProvisionCode"))
				.andExpect(model().attribute("provisionURL", containsString("/provision?username=alice&code=")));
		assertPng(portal.perform(get("/getQRCode").param("text", url)));
	}

	@Test
	public void selfResetByConfirmationCode() throws Exception {
		Portal portal = new Portal().signIn("bob");
		// The confirmation code is the last word of the message just sent; after confirming, the
		// newest message ends with the new PIN.
		portal.perform(get("/sendSelfResetMessage")).andExpect(view().name("resetPINMailSent"));
		portal.perform(post("/confirmSelfReset").param("confirmationCode", lastWord()))
				.andExpect(view().name("resetPINNewDetailsSent"));
		assertEquals(lastWord(), pin("bob"));
	}

	@Test
	public void tokenManagementSynchronises() throws Exception {
		// These are the same two token codes as on the open sync page, here for the signed-in
		// alice, whose counter ends at 2.
		new Portal().signIn("alice").perform(post("/syncroniseTokenUsingOTPS").param("otp1", "755224")
				.param("otp2", "287082")).andExpect(view().name("menu"));
		assertEquals("2", core.users.getProperty("alice.counter"));
	}

	@Test
	public void mobileNumberTestMessageAndChange() throws Exception {
		Portal portal = new Portal().signIn("bob");
		String phone = core.users.getProperty("bob.phone");
		// The page shows the number the core holds, and the test message goes to that number.
		portal.perform(get("/changeMobileNumber")).andExpect(model().attribute("currentMobileNumber", phone));
		portal.perform(get("/sendTestMessage")).andExpect(view().name("changeMobileNumber/testMessage"));
		assertTrue(lastMessage().startsWith("MESSAGE to " + phone));
		// Giving the stored number as the current one and a well-formed new one returns to the
		// menu and updates the core.
		portal.perform(post("/changeMobileNumberDirectEntry").param("currentMobileNumber", phone)
				.param("newMobileNumber", "07700900777")).andExpect(view().name("menu"));
		assertEquals("07700900777", core.users.getProperty("bob.phone"));
	}
}
