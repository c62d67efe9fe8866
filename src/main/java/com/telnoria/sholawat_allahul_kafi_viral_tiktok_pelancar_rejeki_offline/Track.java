package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

/** A playlist entry: the file's URL (or, once downloaded, its local path), title, description and type */
final class Track {
	final String file;
	final String title;
	final String description;
	final String type;

	Track(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
