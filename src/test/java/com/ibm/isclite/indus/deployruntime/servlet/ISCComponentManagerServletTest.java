/*
 * Each test sends one or more mocked requests through call(), which stubs the HTTP method, the
 * User-Agent, Basic credentials, a map-backed session and a multipart body, then captures what the
 * servlet writes. setUp points the components folder property at a fresh temporary folder and
 * writes an update site with three features. Tests then check the written text, the response
 * calls, and which archives exist in the components folder. The response and body fields are
 * replaced by every call(), and onSession lets a test run code in the middle of a request.
 */
package com.ibm.isclite.indus.deployruntime.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls the servlet's service() as the container does: sign-in through the
 * JAAS configuration of etc/, then the multipart form, then the component
 * manager.
 */
public class ISCComponentManagerServletTest {

	/**
	 * Requests with this agent are expected to get bare codes or status lines, while BROWSER
	 * requests get the results page.
	 */
	private static final String CLIENT = "ISC Command Line Interface";
	private static final String BROWSER = "Mozilla/5.0";
	/**
	 * call() Base64-encodes this user:password text into the Authorization header, and the tests
	 * expect it to sign in.
	 */
	private static final String USER = "admin:admin123";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File components;
	private File site;
	private ISCComponentManagerServlet servlet = new ISCComponentManagerServlet();
	private HttpServletResponse response;
	private StringWriter body;
	private Runnable onSession; // runs once when callAction asks for the session

	@Before
	public void setUp() throws Exception {
		components = tmp.newFolder("components");
		// ISCComponentManager reads this property in its field initializer, so only managers
		// created after this line see the test's folder.
		System.setProperty("com.ibm.isclite.components.dir", components.getPath());
		site = tmp.newFolder("site");
		Files.write(new File(site, "a.jar").toPath(), "A1".getBytes());
		Files.write(new File(site, "b.jar").toPath(), "B1".getBytes());
		// The url of compC names a file that is never written, so its copy fails and it is
		// expected to report 107 while compA and compB report 0.
		Files.write(new File(site, "site.xml").toPath(), ("<site>"
				+ "<feature id=\"compA\" url=\"a.jar\"/>"
				+ "<feature id=\"compB\" url=\"b.jar\"/>"
				+ "<feature id=\"compC\" url=\"missing.jar\"/></site>").getBytes());
	}

	/** Sends a request and returns what the servlet wrote. */
	private String call(String method, String userAgent, String credentials,
			String... fields) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn(method);
		when(request.getHeader("User-Agent")).thenReturn(userAgent);
		if (credentials != null)
			when(request.getHeader("Authorization")).thenReturn("Basic "
					+ java.util.Base64.getEncoder().encodeToString(credentials.getBytes()));
		// Every call() gets its own map, so attributes set during one request are not visible in
		// the next.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		HttpSession session = mock(HttpSession.class);
		doAnswer(a -> attributes.put(a.getArgument(0), a.getArgument(1)))
				.when(session).setAttribute(anyString(), any());
		when(session.getAttribute(anyString())).thenAnswer(a -> attributes.get(a.getArgument(0)));
		// The hook is read and cleared before it runs, so it fires at most once, even if it calls
		// getSession() itself.
		when(request.getSession()).thenAnswer(a -> {
			Runnable r = onSession;
			onSession = null;
			if (r != null)
				r.run();
			return session;
		});
		when(request.getSession(anyBoolean())).thenReturn(session);
		StringBuilder form = new StringBuilder();
		// Fields come as name and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException; for example ("myButton", "deploy") writes one part named
		// myButton whose content is deploy.
		for (int i = 0; i < fields.length; i += 2)
			form.append("--XyZ\r\nContent-Disposition: form-data; name=\"")
					.append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		// The closing delimiter uses the same boundary, XyZ, that the Content-Type stub announces.
		form.append("--XyZ--\r\n");
		final ByteArrayInputStream in = new ByteArrayInputStream(
				form.toString().getBytes(StandardCharsets.UTF_8));
		when(request.getContentType()).thenReturn("multipart/form-data; boundary=XyZ");
		when(request.getInputStream()).thenReturn(new ServletInputStream() {
			public int read() {
				return in.read();
			}
		});
		// A new mock per call means verify(response) afterwards checks only the latest request.
		response = mock(HttpServletResponse.class);
		body = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(body, true));
		servlet.service(request, response);
		return body.toString();
	}

	private String siteUrl() {
		return site.toURI().toString();
	}

	@Test
	public void statusPageForTheClient() throws Exception {
		// Removing carriage returns keeps the comparison independent of the line separator used.
		assertEquals("SUCCESS\nServer response to the client request\n",
				call("GET", CLIENT, USER).replace("\r", ""));
	}

	@Test
	public void signInRefusesMissingWrongAndMalformedCredentials() throws Exception {
		call("GET", BROWSER, null);
		verify(response).setHeader("WWW-Authenticate", "Basic realm=\"isc\"");
		verify(response).sendError(401);

		// "admin" has no colon, so no password can be split from it; both bad values are expected
		// to get 401 with an empty body and no challenge header.
		for (String bad : new String[] { "admin:wrong", "admin" }) {
			assertEquals("", call("GET", CLIENT, bad));
			verify(response).sendError(401);
			verify(response, never()).setHeader(anyString(), anyString());
		}
	}

	@Test
	public void deployCopiesEachListedComponent() throws Exception {
		String page = call("POST", BROWSER, USER, "myButton", "deploy",
				"updateSiteUrl", siteUrl());
		assertTrue(page, page.contains("Deployment Results"));
		assertTrue(page, page.contains("compA:0"));
		assertTrue(page, page.contains("compB:0"));
		assertTrue(page, page.contains("compC:107"));
		assertArrayEquals("A1".getBytes(), Files.readAllBytes(new File(components, "compA.jar").toPath()));
		assertArrayEquals("B1".getBytes(), Files.readAllBytes(new File(components, "compB.jar").toPath()));
		assertFalse(new File(components, "compC.jar").exists());
	}

	@Test
	public void deployOfAnUnreadableSiteAnswersEmpty() throws Exception {
		assertEquals("6", call("POST", CLIENT, USER, "myButton", "deploy",
				"updateSiteUrl", new File(tmp.getRoot(), "nosite").toURI().toString()).trim());
	}

	@Test
	public void removeDeletesTheComponentOnce() throws Exception {
		Files.write(new File(components, "compA.jar").toPath(), "A1".getBytes());
		// The first removal deletes the archive and answers 0; the second finds nothing and
		// answers 108.
		assertEquals("0", call("POST", CLIENT, USER, "myButton", "remove", "componentUID", "compA").trim());
		assertFalse(new File(components, "compA.jar").exists());
		assertEquals("108", call("POST", CLIENT, USER, "myButton", "remove", "componentUID", "compA").trim());
	}

	@Test
	public void restartRequiredAnswersError301AndChangesNothing() throws Exception {
		// With the Check field on, the deploy is expected to answer 301 and copy nothing.
		assertEquals("301", call("POST", CLIENT, USER, "myButton", "deploy",
				"updateSiteUrl", siteUrl(), "Check", "on").trim());
		assertEquals(0, components.list().length);
	}

	@Test
	public void replaceDeploysOverTheDeployedArchive() throws Exception {
		call("POST", CLIENT, USER, "myButton", "deploy", "updateSiteUrl", siteUrl());
		// Changing the site archive after the first deploy shows that replace overwrites compA.jar
		// with the new content.
		Files.write(new File(site, "a.jar").toPath(), "A2".getBytes());
		String page = call("POST", BROWSER, USER, "myButton", "replace", "updateSiteUrl", siteUrl());
		assertTrue(page, page.contains("compA:0"));
		assertArrayEquals("A2".getBytes(), Files.readAllBytes(new File(components, "compA.jar").toPath()));
	}

	@Test
	public void noActionAfterADeployAnswersError300() throws Exception {
		call("POST", CLIENT, USER, "myButton", "deploy", "updateSiteUrl", siteUrl());
		// Deleting compA.jar first lets the test show that a request without myButton does not
		// deploy again.
		new File(components, "compA.jar").delete();
		assertEquals("300", call("POST", CLIENT, USER, "updateSiteUrl", siteUrl()).trim());
		assertFalse(new File(components, "compA.jar").exists());
	}

	@Test
	public void concurrentRemovesEachRemoveTheirOwnComponent() throws Exception {
		Files.write(new File(components, "compA.jar").toPath(), "A1".getBytes());
		Files.write(new File(components, "compB.jar").toPath(), "B1".getBytes());
		// The second instance shares the servlet but has its own response, body and null hook, so
		// its output is captured separately.
		final ISCComponentManagerServletTest other = new ISCComponentManagerServletTest();
		other.servlet = servlet;
		Thread second = new Thread(() -> {
			try {
				other.call("POST", CLIENT, USER, "myButton", "remove", "componentUID", "compB");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The hook runs inside the first request, so the second removal runs while the first is
		// still in service(); join(1000) bounds the wait if the second blocks on the first.
		onSession = () -> {
			second.start();
			try {
				second.join(1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		};
		assertEquals("0", call("POST", CLIENT, USER, "myButton", "remove", "componentUID", "compA").trim());
		// Joining before reading other.body makes sure the second request has finished writing.
		second.join();
		assertEquals("0", other.body.toString().trim());
		assertEquals(0, components.list().length);
	}
}
