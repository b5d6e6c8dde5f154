package com.vallavan.hoyochunkinstaller

object Constants {
    const val TEST_DOWNLOAD_PATH: String = "/Users/sampleuser/ChunkDownloaderTest";

    object GameId {
        const val GENSHIN_CN = 0
        const val ZZZ_CN = 1
    }

    object ManifestUrl {
        const val GENSHIN_CN: String = "https://api-takumi.mihoyo.com/downloader/sophon_chunk/api/getBuild?branch=main&package_id=YOUR_PACKAGE_ID&password=YOUR_PASSWORD&plat_app=YOUR_PLAT_APP";
        const val ZZZ_CN: String = "https://api-takumi.mihoyo.com/downloader/sophon_chunk/api/getBuild?branch=main&password=YOUR_PASSWORD&package_id=YOUR_PACKAGE_ID";
    }

    object ManifestUrlMap {
        private val map = hashMapOf(
            GameId.GENSHIN_CN to ManifestUrl.GENSHIN_CN,
            GameId.ZZZ_CN to ManifestUrl.ZZZ_CN,
        )

        /**
         * An id with no entry yields an empty string instead of null, so callers must check for
         * emptiness. The manifest.host system property, when set, takes the place of the URL's
         * scheme and host.
         */
        fun getUrl(gameId: Int): String {
            val url = map[gameId] ?: ""
            val host = System.getProperty("manifest.host") ?: return url
            return url.replaceFirst(Regex("^https?://[^/]+"), host)
        }
    }

    const val GAME_MANIFEST_SUFFIX: String = "/manifest";
    /**
     * This suffix differs from the one above only by the .zst extension.
     */
    const val GAME_MANIFEST_DOWNLOAD_SUFFIX: String = "/manifest.zst";
}
