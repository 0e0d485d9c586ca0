/*
 * Stand-in for the ID3 tag library that the app was written against, which no registry serves:
 * what MyID3.read found in one file.
 */
package org.cmc.music.metadata;

public class MusicMetadataSet {
	/** The ID3v1 and ID3v2 tags read, null where the file has none. */
	public final MusicMetadata id3v1Raw;
	public final MusicMetadata id3v2Raw;
	/** Per field, v2's value where there is one, else v1's. */
	public final IMusicMetadata merged;

	public MusicMetadataSet(MusicMetadata id3v1Raw, MusicMetadata id3v2Raw) {
		this.id3v1Raw = id3v1Raw;
		this.id3v2Raw = id3v2Raw;
		this.merged = MusicMetadata.merge(id3v2Raw, id3v1Raw);
	}

	public IMusicMetadata getSimplified() {
		return merged;
	}
}
