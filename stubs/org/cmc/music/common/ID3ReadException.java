/*
 * Stand-in for the ID3 tag library that the app was written against, which no registry serves:
 * a file could not be read as an MP3.
 */
package org.cmc.music.common;

public class ID3ReadException extends Exception {
	private static final long serialVersionUID = 1L;

	public ID3ReadException(Throwable cause) {
		super(cause);
	}
}
