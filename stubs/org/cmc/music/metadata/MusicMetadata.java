/*
 * Stand-in for the ID3 tag library that the app was written against, which no registry serves:
 * the texts that MyID3 read, by field.
 */
package org.cmc.music.metadata;

public class MusicMetadata implements IMusicMetadata {
	public static final int TITLE = 0;
	public static final int ARTIST = 1;
	public static final int ALBUM = 2;
	public static final int FIELDS = 3;

	private final String[] mValues = new String[FIELDS];
	private final boolean[] mAnsi = new boolean[FIELDS];

	public void set(int field, String value, boolean ansi) {
		mValues[field] = value;
		mAnsi[field] = ansi;
	}

	/** Per field, this one's value where it has one, else the other's. */
	public static MusicMetadata merge(MusicMetadata first, MusicMetadata second) {
		MusicMetadata ret = new MusicMetadata();
		for (int i = 0; i < FIELDS; i++) {
			MusicMetadata from = first != null && first.mValues[i] != null && first.mValues[i].length() > 0 ? first
				: second;
			if (from != null) {
				ret.set(i, from.mValues[i], from.mAnsi[i]);
			}
		}
		return ret;
	}

	@Override
	public String getSongTitle() {
		return mValues[TITLE];
	}

	@Override
	public String getArtist() {
		return mValues[ARTIST];
	}

	@Override
	public String getAlbum() {
		return mValues[ALBUM];
	}

	@Override
	public boolean isANSIData() {
		return mAnsi[TITLE] || mAnsi[ARTIST] || mAnsi[ALBUM];
	}
}
