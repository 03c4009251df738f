package com.ibm.isclite.indus.deployruntime.servlet;

/**
 * Decodes the Base64 credentials of an HTTP Basic Authorization header.
 */
class Base64 {

	private Base64() {
	}

	/**
	 * @param encoded
	 *            the Base64 text; characters outside the alphabet are skipped
	 * @return the decoded bytes, or none when the text can't be decoded
	 */
	static byte[] decode(byte[] encoded) {
		try {
			return java.util.Base64.getMimeDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
