package com.ibm.isclite.indus.deployruntime.servlet;

import java.io.IOException;
import java.util.logging.Logger;

import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that requires HTTP Basic authentication, validated through JAAS,
 * before a request is serviced.
 */
public class BasicAuthServlet extends HttpServlet {
	private static String CLASSNAME = "BasicAuthServlet";
	private static Logger logger = Logger
			.getLogger(BasicAuthServlet.class.getName());
	/**
	 * This constant contains the name of the JAAS Module that performs the
	 * authentication.
	 * 
	 */
	private static final String LWI_JAAS_MODULE = System
			.getProperty("com.ibm.lwi.security.jaas.jaasindex");

	/**
	 * This is called when servlet is invoked for the first time
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * This method is called when the servlet is taken out of service
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * 
	 * This method will do authentication before starting the action
	 * 
	 * 
	 * @param request
	 * @param response
	 * @throws IOException 
	 * @throws ServletException
	 * 
	 */
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		logger.entering(CLASSNAME, "service");
		if (authenticate(request, response)) {
			super.service(request, response);
		}
		logger.exiting(CLASSNAME, "service");
	}

	/**
	 * 
	 * This method will get the credentials from request and will change the
	 * response message if credentials are invalid.
	 * 
	 * @param request
	 * @param response
	 * @return status
	 * @throws IOException 
	 * 
	 */
	public boolean authenticate(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		boolean status = false;
		logger.entering(CLASSNAME, "authenticate");
		String authorization = request.getHeader("Authorization");
		if (authorization == null) {
			/**
			 * if no input credentials, show dialog box for authentication when
			 * client is a browser
			 */
			status = false;
		} else {
			String authorizationHeader = authorization.trim();
			int blank = authorizationHeader.indexOf(" ");
			if (blank > 0) {
				byte[] encodedCreds = authorizationHeader
						.substring(blank + 1).getBytes();
				byte[] decodedCreds = Base64.decode(encodedCreds);
				String decodedCredentials = new String(decodedCreds);
				try {
					authenticate(decodedCredentials, request);
					status = true;
				} catch (Exception e1) {
					/**
					 * if credentials are invalid, show dialog box again
					 */
					status = false;

				}
			}
		}

		if (!status) {
			/**
			 * Showing style by User Agent
			 */
			if ("ISC Command Line Interface".equals(request
					.getHeader("User-Agent"))) {
				response.setContentType("text/plain");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			} else {
				response.setContentType("text/html");
				response.setHeader("WWW-Authenticate", "Basic realm=\"isc\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		}
		logger.exiting(CLASSNAME, "authenticate" + status);
		return status;

	}

	/**
	 * This method will extract the credentials from request, store them in
	 * the session and validate them
	 * 
	 * @param decodedCredentials
	 * @param request
	 * @throws Exception if the credentials are missing, malformed or invalid
	 * 
	 */
	private void authenticate(String decodedCredentials,
			HttpServletRequest request) throws Exception {
		String userid, password;
		logger.entering(CLASSNAME, "authenticate");
		if (decodedCredentials == null) {
			throw new Exception();
		}// prompt user for credentials
		int colon = decodedCredentials.indexOf(':');
		if (colon < 0) {
			System.err.println(Messages
					.getString("BasicAuthServlet.invalidcreds"));
			throw new Exception();
		}// prompt user for credentials
		userid = decodedCredentials.substring(0, colon).trim();
		password = decodedCredentials.substring(colon + 1).trim();
		HttpSession session = request.getSession(true);
		session.setAttribute("userid", userid);
		session.setAttribute("password", password);

		if (!validateCredentials(userid, password))
			throw new Exception();
		logger.exiting(CLASSNAME, "authenticate");
	}

	/**
	 * This method will validate the credentials through the JAAS login module
	 * 
	 * @param userid
	 * @param password
	 * @return status
	 * 
	 */
	private boolean validateCredentials(String userid, String password) {
		logger.entering(CLASSNAME, "validateCredentials" + userid);
		boolean status = true;
		ServletCallbackHandler handler = new ServletCallbackHandler(userid,
				password);
		try {
			LoginContext lc = new LoginContext(LWI_JAAS_MODULE, handler);
			try {
				lc.login();
			} catch (CredentialExpiredException e) {
				logger.severe(Messages.getString("BasicAuthServlet.credexpired")
						+ e);
				status = false;
			}
		} catch (LoginException e1) {
			logger
					.severe("CLWAA10526E : Login Exception:" + e1);
			status = false;
		}
		logger.exiting(CLASSNAME, "validateCredentials" + status);
		return status;

	}

}
