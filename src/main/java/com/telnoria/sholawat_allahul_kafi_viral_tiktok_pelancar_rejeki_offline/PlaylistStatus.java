package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

/** What a PlaylistManager last did with its playlist */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
