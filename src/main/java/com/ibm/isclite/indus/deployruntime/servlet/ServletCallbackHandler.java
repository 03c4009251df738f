/*
 * Keeps the user id and password given to the constructor and writes them into the name and
 * password callbacks that a login module passes to handle().
 */
package com.ibm.isclite.indus.deployruntime.servlet;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Hands the user id and password of a request to the JAAS login module.
 */
public class ServletCallbackHandler implements CallbackHandler {

	private String userid;

	private String password;

	public ServletCallbackHandler(String userid, String password) {
		this.userid = userid;
		this.password = password;
	}

	/**
	 * Callbacks are filled in array order, so when an unsupported one is met, those before it have
	 * already been set.
	 */
	public void handle(Callback[] callbacks)
			throws UnsupportedCallbackException {
		for (int i = 0; i < callbacks.length; i++) {
			// A null password makes toCharArray() throw NullPointerException once a
			// PasswordCallback is reached.
			if (callbacks[i] instanceof NameCallback) {
				((NameCallback) callbacks[i]).setName(userid);
			} else if (callbacks[i] instanceof PasswordCallback) {
				((PasswordCallback) callbacks[i]).setPassword(password
						.toCharArray());
			} else {
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}
}
