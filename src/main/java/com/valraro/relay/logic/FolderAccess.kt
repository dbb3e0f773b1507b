package com.valraro.relay.logic

/**
 * 접근을 잃은 폴더의 알림과 판단.
 */
object FolderAccess {
    /** [lost] 가운데 아직 알리지 않은 것. */
    fun toAlert(lost: Set<String>, alerted: Set<String>): Set<String> = lost - alerted

    /** 다음 알림 기록: 아직 잃은 상태인 알린 폴더에 이번에 알린 것을 더한다. */
    fun nextAlerted(lost: Set<String>, alerted: Set<String>, posted: Set<String>): Set<String> =
        alerted.intersect(lost) + posted

    /** 물려받을 추가 시각. 0 이하는 없는 값으로 보고, 둘 다 있으면 이른 쪽. */
    fun inheritedAddedAt(lostAddedAt: Long, pickedAddedAt: Long): Long = when {
        // If both are 0 or below, pickedAddedAt is returned as is; (0, 500) gives 500 and (300,
        // 500) gives 300.
        lostAddedAt <= 0L -> pickedAddedAt
        pickedAddedAt <= 0L -> lostAddedAt
        else -> minOf(lostAddedAt, pickedAddedAt)
    }

    /** 폴더가 하나 이상이고 잃은 것도 남은 것도 없다. */
    fun allCopied(folders: Int, lost: Int, pending: Int): Boolean =
        folders > 0 && lost == 0 && pending == 0

    /** 읽기나 쓰기를 못 하거나 거부됐으면 접근을 잃은 것이다. */
    fun lost(read: Boolean, write: Boolean, denied: Boolean): Boolean = !read || !write || denied
}
