package com.ibm.isclite.indus.deployruntime.servlet;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * This class uses BufferedServletInputStream class object.
 * 
 * This class reads the multipart form data of a request and extracts the
 * myButton, Check, componentUID and updateSiteUrl fields.
 */

public class RequestManager {

	String FileName = null;

	/**
	 * This field stores the option represented by button pressed on the form
	 */
	String Option;

	String myButton;

	/**
	 * boolean value checked or not
	 */
	String Check;

	String componentUID;

	String Boundary;

	File f;

	int REPLACE = 0;

	String dirPath = null;

	/**
	 * represents the parameters sent by the client
	 */
	Vector parameters = new Vector();

	Vector files = new Vector();

	/**
	 * ServletInputStream used to read input stream
	 */
	ServletInputStream in;

	/**
	 * BufferedServletInputStream used to read input stream
	 */
	BufferedServletInputStream bsin;

	String updateSiteUrl;

	/**
	 * RequestManager object is used to obtain information from the request
	 * sent by a form.
	 * 
	 * @param request
	 *            assigned to the HttpServletRequest object created to handle
	 *            the request sent by the form
	 */
	RequestManager(HttpServletRequest request) throws IOException {

		String ctype = request.getContentType();

		int blin = ctype.lastIndexOf("boundary=");
		Boundary = "--" + ctype.substring(blin + 9);

		String str;
		try {
			in = request.getInputStream();

			bsin = new BufferedServletInputStream(in);

			str = bsin.readLine();

			/**
			 * look for Content-Disposition
			 */
			while (str != null) {
				if (str.indexOf("Content-Disposition") > -1) {
					HandleContentDisposition(str);

				}
				str = bsin.readLine();
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 
	 * @return parameters.elements() returns an Enumeration of string objects
	 */
	Enumeration getParameterNames() {
		return parameters.elements();
	}

	/**
	 * this method returns the value of a particular parameter.
	 * 
	 * @param fieldName
	 *            Name of the particular field whose data has to be retreived.
	 */
	String getParameter(String fieldName) {

		if (fieldName.equals("myButton"))
			return Option;

		if (fieldName.equals("Check"))
			return Check;

		if (fieldName.equals("componentUID"))
			return componentUID;

		if (fieldName.equals("updateSiteUrl"))
			return updateSiteUrl;

		return null;
	}

	/**
	 * The method Handles Content Disposition: the value of a known field is
	 * the second line after its header.
	 * 
	 * @param s
	 *            string type parameter
	 */
	void HandleContentDisposition(String s) throws IOException {
		String value;

		/**
		 * Looking at Field Name
		 */
		if (s.indexOf("name=\"myButton\"") > -1) {

			try {
				bsin.readLine();
				value = bsin.readLine();
				Option = new String(value);
				parameters.addElement("myButton");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (s.indexOf("name=\"updateSiteUrl\"") > -1) {

			try {
				bsin.readLine();
				value = bsin.readLine();
				updateSiteUrl = new String(value);
				parameters.addElement("updateSiteUrl");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (s.indexOf("name=\"componentUID\"") > -1) {

			try {
				bsin.readLine();
				value = bsin.readLine();
				componentUID = new String(value);
				parameters.addElement("componentUID");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (s.indexOf("name=\"Check\"") > -1) {

			try {
				bsin.readLine();
				value = bsin.readLine();
				Check = new String(value);
				parameters.addElement("Check");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private boolean isBoundaryLine(String buffer, byte[] boundary) {
		boolean result = buffer.length() <= boundary.length;
		for (int b = 0; result && b < buffer.length() && b < boundary.length; b++) {
			if (buffer.charAt(b) != boundary[b])
				result = false;
		}

		return result;
	}

}
