/*
 * Stand-in for the ID3 tag library that the app was written against, which no registry serves. It has
 * only the members that the app calls, written from those calls; mp3agic reads and writes the tags.
 */
package org.cmc.music.myid3;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.util.UAOConverter;

public class MyID3 {
	/** mp3agic reads text stored without Unicode as ISO-8859-1, which gives back every byte. */
	private static final String LATIN1 = "ISO-8859-1";
	private static final String[] V2_IDS = { AbstractID3v2Tag.ID_TITLE, AbstractID3v2Tag.ID_ARTIST,
			AbstractID3v2Tag.ID_ALBUM };
	private static final String[] V22_IDS = { AbstractID3v2Tag.ID_TITLE_OBSELETE,
			AbstractID3v2Tag.ID_ARTIST_OBSELETE, AbstractID3v2Tag.ID_ALBUM_OBSELETE };

	private String mAnsiEncoding = LATIN1;
	private boolean mSkipId3v1;

	public void setDefaultANSIEncoding(String encoding) {
		mAnsiEncoding = encoding;
	}

	/** Files that write() saves have no ID3v1 tag. */
	public void setSkipId3v1() {
		mSkipId3v1 = true;
	}

	/** Null for a file with no tag. */
	public MusicMetadataSet read(File file) throws IOException, ID3ReadException {
		Mp3File mp3 = open(file);
		if (!mp3.hasId3v1Tag() && !mp3.hasId3v2Tag()) {
			return null;
		}
		MusicMetadata v1 = null, v2 = null;
		if (mp3.hasId3v1Tag()) {
			ID3v1 tag = mp3.getId3v1Tag();
			v1 = new MusicMetadata();
			String[] texts = { tag.getTitle(), tag.getArtist(), tag.getAlbum() };
			for (int i = 0; i < MusicMetadata.FIELDS; i++) {
				setAnsi(v1, i, texts[i]);
			}
		}
		if (mp3.hasId3v2Tag()) {
			ID3v2 tag = mp3.getId3v2Tag();
			v2 = new MusicMetadata();
			String[] ids = tag.getObseleteFormat() ? V22_IDS : V2_IDS;
			String[] texts = { tag.getTitle(), tag.getArtist(), tag.getAlbum() };
			for (int i = 0; i < MusicMetadata.FIELDS; i++) {
				ID3v2FrameSet set = tag.getFrameSets().get(ids[i]);
				if (texts[i] != null && set.getFrames().get(0).getData()[0] == EncodedText.TEXT_ENCODING_ISO_8859_1) {
					setAnsi(v2, i, texts[i]);
				}
				else {
					v2.set(i, texts[i], false);
				}
			}
		}
		return new MusicMetadataSet(v1, v2);
	}

	/** Saves dst as src's audio with the values' texts in Unicode ID3v2 frames. */
	public void write(File src, File dst, MusicMetadataSet set, IMusicMetadata values) throws IOException,
		ID3WriteException {
		try {
			Mp3File mp3 = new Mp3File(src);
			// mp3agic writes no ID3v2.2, so such a tag is replaced by a v2.4 one.
			ID3v2 tag = mp3.hasId3v2Tag() && !mp3.getId3v2Tag().getObseleteFormat() ? mp3.getId3v2Tag()
				: new ID3v24Tag();
			tag.setTitle(values.getSongTitle());
			tag.setArtist(values.getArtist());
			tag.setAlbum(values.getAlbum());
			String[] texts = { values.getSongTitle(), values.getArtist(), values.getAlbum() };
			for (int i = 0; i < MusicMetadata.FIELDS; i++) {
				setUnicode(tag, V2_IDS[i], texts[i]);
			}
			mp3.setId3v2Tag(tag);
			if (mSkipId3v1) {
				mp3.removeId3v1Tag();
			}
			mp3.save(dst.getPath());
		}
		catch (BaseException e) {
			throw new ID3WriteException(e);
		}
	}

	private static Mp3File open(File file) throws IOException, ID3ReadException {
		try {
			return new Mp3File(file);
		}
		catch (BaseException e) {
			throw new ID3ReadException(e);
		}
		catch (IllegalArgumentException e) {
			// mp3agic's answer to a file shorter than an ID3v1 tag
			throw new ID3ReadException(e);
		}
	}

	/** Decodes text stored without Unicode from its bytes in the default ANSI encoding. */
	private void setAnsi(MusicMetadata data, int field, String latin1) throws UnsupportedEncodingException {
		if (latin1 == null) {
			return;
		}
		byte[] bytes = latin1.getBytes(LATIN1);
		boolean ansi = false;
		for (byte b : bytes) {
			ansi |= b < 0;
		}
		data.set(field, "UAO".equals(mAnsiEncoding) ? UAOConverter.decode(bytes) : new String(bytes, mAnsiEncoding),
			ansi);
	}

	/**
	 * mp3agic's setters store text that Latin-1 can hold as Latin-1, which would read as ANSI again, so
	 * the frame is stored anew as UTF-16.
	 */
	private static void setUnicode(ID3v2 tag, String id, String value) {
		if (value == null || value.length() == 0) {
			return;
		}
		byte[] text = new EncodedText(EncodedText.TEXT_ENCODING_UTF_16, value).toBytes(true, false);
		byte[] data = new byte[text.length + 1];
		data[0] = EncodedText.TEXT_ENCODING_UTF_16;
		System.arraycopy(text, 0, data, 1, text.length);
		tag.getFrameSets().get(id).getFrames().get(0).setData(data);
	}
}
