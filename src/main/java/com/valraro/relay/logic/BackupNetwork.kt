package com.valraro.relay.logic

/** The "upload over mobile data" gate. */
object BackupNetwork {
    /** Unmetered networks always; a metered one only when the user allowed mobile data. */
    fun allow(metered: Boolean, cellularAllowed: Boolean): Boolean = cellularAllowed || !metered
}
