package com.valraro.relay.logic

/**
 * 내보낸 문서의 기억 키와 그 정리·확인 판단.
 */
object ExportMarks {

    /** [genKey] 의 접두. */
    private const val GEN_PREFIX = "mg:"

    /** [mergedSizeKey] 의 접두. */
    private const val MERGED_SIZE_PREFIX = "msz:"

    /** [exportedAtKey] 의 접두. */
    private const val EXPORTED_AT_PREFIX = "mat:"

    /** 내보낸 뒤 기다리는 시간 — 하루. */
    const val SETTLE_MS = 86_400_000L

    /** 뒤에 폴더 id 만 붙는 접두. */
    private val folderPrefixes = listOf("done:", "names:", "resent:")

    /** 로컬 저장소 제공자. 요청이 없으면 이쪽은 기다리지 않는다. */
    private val LOCAL_AUTHORITIES = setOf(
        "com.android.externalstorage.documents",
        "com.android.providers.downloads.documents",
    )

    /**
     * 지워도 되는 id.
     *
     * 목록을 못 읽었으면([listRead] 가 거짓) 아무것도 지우지 않는다.
     * 비지 않은 id 가운데 [listAlive], [diskAlive], [trashAlive] 어디에도 없는 것만 돌려준다.
     */
    fun droppable(
        deleted: Collection<String>,
        listRead: Boolean,
        listAlive: Set<String>,
        diskAlive: Set<String>,
        trashAlive: Set<String>,
    ): Set<String> = if (!listRead) emptySet()
        else deleted.filterTo(HashSet()) { it.isNotEmpty() && it !in listAlive && it !in diskAlive && it !in trashAlive }

    /** 키에서 폴더 id 를 뽑는다. 폴더 접두는 나머지 전부가, 문서 접두는 마지막 ':' 앞이 id 다. */
    fun folderIds(keys: Collection<String>): Set<String> = HashSet<String>().apply {
        // Folder prefixes are tried first; a key with no known prefix, or an empty folder id, adds
        // nothing.
        keys.forEach { key ->
            when (val p = folderPrefixes.firstOrNull { key.startsWith(it) }) {
                // Document keys split at the last ':', so "mg:a:b:7" yields folder id "a:b";
                // takeIf(it > 0) drops keys with an empty folder id.
                null -> listOf(GEN_PREFIX, MERGED_SIZE_PREFIX, EXPORTED_AT_PREFIX).firstOrNull { key.startsWith(it) }
                    ?.let { prefix -> key.removePrefix(prefix) }
                    ?.let { rest -> rest.lastIndexOf(':').takeIf { it > 0 }?.let { add(rest.substring(0, it)) } }
                else -> key.removePrefix(p).takeIf(String::isNotEmpty)?.let(::add)
            }
        }
    }

    /**
     * folderIds reads the folder id as everything before the last ':', so these three layouts must
     * keep folder id first and part id last.
     */
    fun genKey(folderId: String, partId: String) = "$GEN_PREFIX$folderId:$partId"
    fun mergedSizeKey(folderId: String, partId: String) = "$MERGED_SIZE_PREFIX$folderId:$partId"
    fun exportedAtKey(folderId: String, partId: String) = "$EXPORTED_AT_PREFIX$folderId:$partId"

    /** 이 문서의 기억 키 전부. */
    fun partKeys(folderId: String, partId: String) = listOf(
        genKey(folderId, partId),
        mergedSizeKey(folderId, partId),
        exportedAtKey(folderId, partId),
    )

    /** 기다림을 요청받았거나 로컬 제공자가 아니면 기다려야 한다. */
    fun mustSettle(authority: String?, settleAsked: Boolean): Boolean =
        settleAsked || authority !in LOCAL_AUTHORITIES

    /** 기다림이 끝났거나 시각을 다시 찍어야 하면 확인할 수 있다. */
    fun checkable(exportedAt: Long, now: Long): Boolean =
        settled(exportedAt, now) || restamp(exportedAt, now)

    /** 읽은 크기가 있고 0 이상이며 기대값과 같을 때만 확인된다. */
    fun sizeConfirms(size: Long?, expected: Long): Boolean =
        size != null && size >= 0 && size == expected

    /** 내보낸 시각이 유효하고 [SETTLE_MS] 이상 지났다. */
    fun settled(exportedAt: Long, now: Long): Boolean =
        exportedAt in 1..now && now - exportedAt >= SETTLE_MS

    /** 내보낸 시각이 없거나 미래다. */
    fun restamp(exportedAt: Long, now: Long): Boolean =
        exportedAt <= 0L || exportedAt > now
}
