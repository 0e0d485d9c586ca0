/*
 * Stand-in for the ID3 tag library that the app was written against, which no registry serves:
 * the texts of one tag, or of the tags merged.
 */
package org.cmc.music.metadata;

public interface IMusicMetadata {
	String getSongTitle();

	String getArtist();

	String getAlbum();

	/** True when the title, artist or album came from non-Unicode bytes outside ASCII. */
	boolean isANSIData();
}
