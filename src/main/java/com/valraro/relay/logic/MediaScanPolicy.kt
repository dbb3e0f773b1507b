package com.valraro.relay.logic

import java.security.MessageDigest

/**
 * 미디어 조회 변경분 확인의 순수 정책. 기기(Context) 의존이 없다.
 *
 * Android API 30+에서는 checkpoint의 generation으로 증분 조회하고, 그 미만에서는 겹침을 둔 타임스탬프 기준으로 조회한다.
 */
object MediaScanPolicy {
    /** 현재 checkpoint 스키마 버전. */
    const val CHECKPOINT_SCHEMA = 2

    /** 타임스탬프 기준 조회의 겹침(초). */
    private const val OVERLAP_SECONDS = 300L

    /**
     * The defaults give schema 0, which never equals CHECKPOINT_SCHEMA, so a default Checkpoint is
     * never compatible.
     */
    data class Checkpoint(
        val schema: Int = 0,
        val version: String = "",
        val selection: String = "",
        val scanAccess: String = "",
        val generation: Long = -1L,
        val at: Long = 0L,
        val scope: String = "",
    )

    /** 조회 한 사이클의 결정. [cutoff]는 [incremental]이면 generation, 아니면 초 단위 시각이다. */
    data class Query(val incremental: Boolean, val cutoff: Long)

    /**
     * 이번 사이클의 조회 방식. [access]가 FULL이고 checkpoint가 호환되면 API 30+에서는 유효한 generation부터 증분 조회,
     * 그 미만에서는 [scanAfterSeconds]부터 조회한다. 그 밖에는 [startedAt] 이후로 조회한다.
     */
    fun query(
        sdk: Int,
        access: String,
        version: String,
        selection: String,
        scope: String,
        startedAt: Long,
        currentGeneration: Long,
        checkpoint: Checkpoint,
    ): Query {
        /**
         * Any other access value throws IllegalArgumentException before the checkpoint is looked
         * at.
         */
        require(access in setOf("FULL", "PARTIAL", "CURRENT")) { "미디어 조회 권한 범위를 확인해야 합니다" }
        /**
         * The checkpoint must itself come from a FULL scan. A checkpoint written under PARTIAL
         * access is never reused, even once access becomes FULL.
         */
        val compatible = checkpoint.schema == CHECKPOINT_SCHEMA &&
            checkpoint.version == version &&
            checkpoint.selection == selection &&
            checkpoint.scope == scope &&
            checkpoint.scanAccess == "FULL"
        if (access == "FULL" && compatible) {
            // A generation of -1 (the default) or one above currentGeneration is rejected. On API
            // 30+ this falls through to the startedAt query.
            if (sdk >= 30 && checkpoint.generation >= 0L && checkpoint.generation <= currentGeneration) {
                return Query(true, checkpoint.generation)
            }
            if (sdk < 30) {
                // Example: startedAt 1_000_000 ms and at 2_000_000 ms give max(1000, 2000 - 300) =
                // 1700 s.
                return Query(false, scanAfterSeconds(startedAt, checkpoint.at))
            }
        }
        /**
         * startedAt is in milliseconds, while the cutoff is in seconds.
         */
        return Query(false, startedAt / 1000)
    }

    /** 타임스탬프 기준 조회 시작점(초) — 기동 시각과 마지막 조회 시각 − 겹침 중 더 늦은 쪽. */
    fun scanAfterSeconds(startedAt: Long, lastScanAt: Long): Long =
        maxOf(startedAt / 1000, lastScanAt / 1000 - OVERLAP_SECONDS)

    /** [startedAt] 이후에 추가된 항목인가. */
    fun startedSince(addedSeconds: Long, startedAt: Long): Boolean =
        addedSeconds >= startedAt / 1000

    /**
     * checkpoint들에 기록된 버전 중 비어 있지 않고 `legacy`가 아닌 값이 없으면 [currentVersion], 하나뿐이면 그 값,
     * 여럿이면 빈 문자열을 돌려준다.
     */
    fun legacyKeyVersion(currentVersion: String, checkpointVersions: List<String?>): String {
        // Null, blank and "legacy" entries are ignored, and repeated values count once.
        val observed = checkpointVersions.filterNotNull().filter { it.isNotBlank() && it != "legacy" }.distinct()
        return when (observed.size) {
            0 -> currentVersion
            1 -> observed.single()
            else -> ""
        }
    }

    /**
     * 안정 presence 키. [storeVersion]이 비어 있지 않고 [legacyVersion]과 다르면 그 SHA-256 hex를 `:v` 뒤에 붙인다.
     */
    fun sourceKey(
        volume: String,
        id: Long,
        size: Long,
        modified: Long,
        generation: Long = 0L,
        storeVersion: String = "",
        legacyVersion: String = "",
    ): String {
        val base = "media:$volume:$id:$size:$modified:$generation"
        // With a blank or legacy-equal storeVersion, the key is only the base, so those items keep
        // their unsuffixed key.
        if (storeVersion.isBlank() || storeVersion == legacyVersion) return base
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(storeVersion.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // The suffix is 64 lowercase hex characters.
        return "$base:v$digest"
    }

    /** 크기가 있고 대기(pending) 중이 아닌 항목만 준비된 것으로 본다. */
    fun ready(size: Long, pending: Boolean): Boolean =
        size > 0L && !pending
}
