/*
 * Stand-in for the ID3 tag library that the app was written against, which no registry serves:
 * new tags could not be written.
 */
package org.cmc.music.common;

public class ID3WriteException extends Exception {
	private static final long serialVersionUID = 1L;

	public ID3WriteException(Throwable cause) {
		super(cause);
	}
}
