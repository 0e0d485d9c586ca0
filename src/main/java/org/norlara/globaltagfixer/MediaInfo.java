/*
 * Holds one listed file's path and row texts; getRow turns them into a cursor row whose fifth
 * slot, line2R, is always null.
 */
package org.norlara.globaltagfixer;

/**
 * One listed file and the texts its row shows.
 */
public class MediaInfo {
	public String path;
	public String line1L;
	public String line1R;
	public String line2L;
	public String line3L;

	/** One row in getCursor's column order: _id, Path, line1L, line1R, line2R, line2L, line3L. */
	public Object[] getRow(int id) {
		return new Object[] { id, path, line1L, line1R, null, line2L, line3L };
	}
}
