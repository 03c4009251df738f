package com.ibm.isclite.indus.deployruntime.servlet;

import com.ibm.isclite.indus.deployruntime.ISCComponentManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that deploys and removes ISC components on request of a command
 * line client or a browser. Requests are authenticated by BasicAuthServlet.
 */

public class ISCComponentManagerServlet extends BasicAuthServlet implements
		Servlet {

	private RequestManager requestMgr; // receives request object

	private String button; // Option button clicked

	private String check; // restart required or not

	private String componentUID; // Component Name

	private String updateSiteUrl;

	/** Unique identifier of this servlet class. */
	private static String CLASSNAME = "ISCComponentManagerServlet";

	/** This fields hold the SystemOut Logger instance. */
	private static Logger logger = Logger
			.getLogger(ISCComponentManagerServlet.class.getName());

	/**
	 * Determine the type of the client based on the User-Agent header.
	 * 
	 * @param request
	 *            The servlet request we are processing
	 * @return 60 for the command line client, 61 otherwise
	 */
	public int determineClientType(HttpServletRequest request) {
		logger.entering(CLASSNAME, "determineClientType");
		int clientType = 0;
		// client type determined based on the User Agent header
		if ("ISC Command Line Interface".equals(request.getHeader("User-Agent"))) {
			clientType = 60;
		} else {
			clientType = 61;
		}
		logger.exiting(CLASSNAME, "determineClientType:"
				+ clientType);

		return clientType;
	}

	/**
	 * Process the HTTP Get request
	 * 
	 * @param request
	 *            The servlet request we are processing
	 * @param response
	 *            The servlet response we are creating
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception ServletException
	 *                if a servlet error occurs
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		logger.entering(CLASSNAME, "doGet");
		int clientType = determineClientType(request);
		if (clientType == 60) {
			response.setContentType("text/plain");
			PrintWriter writer = response.getWriter();
			writer.println("SUCCESS");
			writer.println("Server response to the client request");
		}
		if (clientType == 61) {
			response.setContentType("text/html");
			PrintWriter writer = response.getWriter();
			writer.println("<HTML>");
			writer.println("<HEAD><TITLE>Hello</TITLE></HEAD>");
			writer.println("<BODY><BIG>This is the IscDeploy servlet !</BIG></BODY>");
			writer.println("</HTML>");
		}
		logger.exiting(CLASSNAME, "doGet");
	}

	/**
	 * Process the HTTP Post request: determine the requested action, perform
	 * it and return the result to the client.
	 * 
	 * @param request
	 *            The servlet request we are processing
	 * @param response
	 *            The servlet response we are creating
	 * 
	 * @exception IOException
	 */

	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		logger.entering(CLASSNAME, "doPost");

		check = null;
		button = componentUID = updateSiteUrl = null;
		ArrayList mesgResult;
		int action = determineAction(request);

		if (action == 300) {
			mesgResult = new ArrayList();
			mesgResult.add("Error:300");
			logger.warning(Messages.getString("ISCComponentManagerServlet.errordopost")
					+ mesgResult);

			returnResponse(request, response, mesgResult);
		} else {
			mesgResult = callAction(action, request);
			if (logger.isLoggable(Level.FINE))
				logger.fine("do Post returning with code " + mesgResult);
			returnResponse(request, response, mesgResult);
		}

	}

	/**
	 * Return the response code which was executed from the server Invoke the
	 * browserResponse to diplay the response code in the browser
	 * 
	 * @param request
	 *            The servlet request we are processing
	 * @param response
	 *            The servlet response we are creating
	 * @param result
	 *            the response code sent back to the client from the server
	 * 
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception ServletException
	 *                if a servlet error occurs
	 */

	public void returnResponse(HttpServletRequest request,
			HttpServletResponse response, ArrayList result)
			throws ServletException, IOException {
		logger.entering(CLASSNAME, "returnResponse");
		int clientType = determineClientType(request);
		if (clientType == 60) {
			response.setContentType("text/plain");
			PrintWriter writer = response.getWriter();
			int i;
			String line; // To filter mesg code
			int colon = -1; // To filter mesg code
			for (i = 0; i < result.size(); i++) {
				line = (String) result.get(i);
				colon = line.indexOf(':');
				if (colon != -1)
					writer.println(line.substring(colon + 1));
				else
					writer.println(line);
			}
		}
		if (clientType == 61) {
			response.setContentType("text/html");
			browserResponse(request, response, result);
		}
		logger.exiting(CLASSNAME, "returnResponse");

	}

	/**
	 * Determine the action the client is asking to perform, based on the value
	 * submitted in the "myButton" parameter: deploy, replace or remove.
	 * 
	 * @param request
	 *            The servlet request we are processing
	 * 
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception ServletException
	 *                if a servlet error occurs
	 */

	public int determineAction(HttpServletRequest request)
			throws ServletException, IOException {
		logger.entering(CLASSNAME, "determineAction");
		requestMgr = new RequestManager(request);
		int option = 300;

		String fieldName;
		Enumeration e = requestMgr.getParameterNames();
		// loop through each form element and act on it
		while (e.hasMoreElements()) {
			fieldName = (String) e.nextElement();

			if (fieldName.equals("myButton"))
				button = requestMgr.getParameter(fieldName);

			if (fieldName.equals("Check"))
				check = requestMgr.getParameter(fieldName);

			if (fieldName.equals("componentUID")) {
				componentUID = requestMgr.getParameter(fieldName);
				componentUID = componentUID.trim();
			}
			if (fieldName.equals("updateSiteUrl")) {
				updateSiteUrl = requestMgr.getParameter(fieldName);
				updateSiteUrl = updateSiteUrl.trim();
			}
		}

		if ("deploy".equals(button)) {
			if (check != null && check.equals("on")) {
				option = 51;
			} else {
				option = 50;
			}
		}
		if ("replace".equals(button))
			option = 54;
		if ("remove".equals(button)) {
			if (check != null && check.equals("on"))
				option = 53;
			else
				option = 52;
		}

		logger.exiting(CLASSNAME, "determineAction" + option);

		return option;

	}

	/**
	 * Performs the given action with the credentials stored in the session.
	 * 
	 * @param action
	 *            The action key
	 * @param request
	 *            The servlet request we are processing
	 * @return the response code which was executed from the server
	 */

	public ArrayList callAction(int action, HttpServletRequest request) {
		logger.entering(CLASSNAME, "callAction" + action);
		String userID = null;
		String password = null;
		ArrayList mesgResult = new ArrayList();
		HttpSession session = request.getSession();		
		if(session !=null)
		{		
	     userID = (String)session.getAttribute("userid");
		 password = (String)session.getAttribute("password");
		}
		else
		{
			logger.severe(Messages
					.getString("ISCComponentManagerServlet.invalidcreds"));
			mesgResult.add("AuthnFailed:104");
			return mesgResult;
		}
		if (userID != null && password != null) {
			if (action == 50) {
				mesgResult = doDeploy(userID, password);
			}
			if (action == 51) {
				mesgResult.add("Error:301");
			}
			if (action == 52) {
				mesgResult = doRemove(userID, password);
			}
			if (action == 53) {
				mesgResult.add("Error:301");
			}
			if (action == 54) {
				mesgResult = doDeploy(userID, password);
			}

			logger.exiting(CLASSNAME, "callAction" + mesgResult);
			return mesgResult;
		} else {

			System.err.println("Invalid credentials - UserID or password is null.");
			logger.severe(Messages
					.getString("ISCComponentManagerServlet.invalidcreds"));
			mesgResult.add("AuthnFailed:104");
			return mesgResult;

		}
	}

	// method which handles the deploy option of the ISCDeploy Utility
	/**
	 * This method is called when deploying the update package.
	 * 
	 * 
	 * @param userID
	 *            The userid of the admin
	 * @param password
	 *            The password of the admin
	 * @return the response code which was executed from the server
	 */
    
	public ArrayList doDeploy(String userID, String password) {

		ArrayList mesgResult = new ArrayList();
		logger.entering(CLASSNAME, "doDeploy");
		ISCComponentManager isc = new ISCComponentManager();
		isc.setRestartRequired(check);
		HashMap deployresult = isc
				.deployISCComponent(updateSiteUrl);
		if (logger.isLoggable(Level.FINE))
			logger.fine("Result from deployISCComponent" + deployresult);
		mesgResult = consolidateResults(deployresult);
		logger.exiting(CLASSNAME, "doDeploy" + mesgResult);
		return mesgResult;
	}

	private ArrayList consolidateResults(HashMap deployresult) {

		ArrayList mesgResult = new ArrayList();
		if (deployresult.isEmpty()) {
			mesgResult.add("empty" + ":" + 6);
			return mesgResult;
		}
		Set entries = deployresult.keySet();
		Iterator i = entries.iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			Integer value = (Integer) deployresult.get(key);
			mesgResult.add(key + ":" + value.intValue());
		}

		return mesgResult;
	}

	/**
	 * Prerequisite check; not implemented, always returns 0.
	 * 
	 * 
	 * @param userID
	 *            The userid of the admin
	 * @param password
	 *            The password of the admin
	 * @return 0
	 */

	public int doPreReqChk(String userID, String password) {

		int mesgCode = 0;
		return mesgCode;

	}

	// method which handles the remove option of the ISCDeploy Utility
	/**
	 * This method is called when removing the component named by the
	 * componentUID parameter.
	 * 
	 * @param userID
	 *            The userid of the admin
	 * @param password
	 *            The password of the admin
	 * @return the component name and the result code
	 */
	public ArrayList doRemove(String userID, String password) {

		logger.entering(CLASSNAME, "doRemove");
		ArrayList mesgResult = new ArrayList();
		int result = ISCComponentManager.NOT_DEPLOYED;
		ISCComponentManager isc = new ISCComponentManager();
		result = isc.undeployISCComponent(componentUID);
		if (logger.isLoggable(Level.FINE))
			logger.fine("Result from deployISCComponent" + result);
		mesgResult.add(componentUID + ":" + result);
		logger.exiting(CLASSNAME, "doRemove" + result);
		return mesgResult;
	}

	/**
	 * Dependency check; not implemented, always returns 0.
	 * 
	 * 
	 * @param userID
	 *            The userid of the admin
	 * @param password
	 *            The password of the admin
	 * @return 0
	 */
	public int doDependChk(String userID, String password) {

		int mesgCode = 0;
		return mesgCode;

	}

	/**
	 * This function writes the results as HTML to the browser
	 * 
	 * 
	 * @param msg
	 *            the results to display
	 */

	public void browserResponse(HttpServletRequest request,
			HttpServletResponse response, ArrayList msg)
			throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		try {
			out.println("</PRE>");
			out.println("<H3>Deployment Results</H3>");

			out.println("<PRE>");
			for (int i = 0; i < msg.size(); i++) {

				out.println(escapeHtml(String.valueOf(msg.get(i))));
			}
			out.println("</PRE>");
			out.println();

		} catch (Exception e) {
			out.println("<PRE>");
			e.printStackTrace(out);
			out.println("</PRE>");
		}
		out.println("</BODY></HTML>");
	}

	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
