package com.valraro.relay.logic

/**
 * Per-manufacturer background-autostart screens. Several OEM ROMs (MIUI, EMUI, ColorOS, OriginOS, …)
 * run an extra app killer on top of stock Doze; the way out is a vendor settings screen. No vendor
 * API exists, so each entry is an activity component to open by intent.
 */
object OemAutostart {

  /** A vendor screen to try: activity [cls] in package [pkg]. */
  data class Screen(val pkg: String, val cls: String)

  fun screens(manufacturer: String, brand: String): List<Screen> {
    /**
     * lowercase() is locale-independent, so matching does not change with the device language.
     */
    val m = manufacturer.lowercase(); val b = brand.lowercase()
    /**
     * A substring match on either field, so a matching brand alone is enough.
     */
    fun mb(s: String) = m.contains(s) || b.contains(s)
    return when {
      // The first matching branch wins, so branch order decides which list a device gets.
      mb("xiaomi") || mb("redmi") || mb("poco") -> XIAOMI
      // Honor: its own manager first, Huawei's as a fallback.
      mb("honor") -> HONOR + HUAWEI
      // This must stay after the Honor branch. A device naming both honor and huawei would
      // otherwise get only Huawei's screens.
      mb("huawei") -> HUAWEI
      // OnePlus shares the ColorOS list, whose last entry is its own component.
      mb("oppo") || mb("realme") || mb("oneplus") -> COLOROS
      mb("vivo") || mb("iqoo") -> VIVO
      mb("meizu") -> MEIZU
      mb("asus") -> ASUS
      // Any other manufacturer: no vendor screen.
      else -> emptyList()
    }
  }

  /** The brand (or the manufacturer when the brand is blank), capitalised. */
  fun label(manufacturer: String, brand: String): String {
    val raw = brand.ifBlank { manufacturer }
    // The isEmpty check keeps raw[0] from throwing when both fields are empty.
    return if (raw.isEmpty()) raw else raw[0].uppercase() + raw.substring(1)
  }

  // Candidate components per vendor, in order.
  private val XIAOMI = listOf(
    Screen("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
  )
  private val HUAWEI = listOf(
    Screen("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
    Screen("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
  )
  private val HONOR = listOf(
    Screen("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
  )
  private val COLOROS = listOf(
    Screen("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
    Screen("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
    Screen("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
    Screen("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
  )
  private val VIVO = listOf(
    Screen("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    Screen("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
    Screen("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
  )
  private val MEIZU = listOf(
    Screen("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"),
  )
  private val ASUS = listOf(
    Screen("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
  )

  /**
   * Samsung battery screens, where apps can be kept from being put to sleep. Samsung-only, kept
   * apart from the autostart lists above.
   */
  fun sleepScreens(manufacturer: String, brand: String): List<Screen> {
    val m = manufacturer.lowercase(); val b = brand.lowercase()
    // Same locale-independent substring test as screens, for Samsung only.
    return if (m.contains("samsung") || b.contains("samsung")) SAMSUNG else emptyList()
  }

  private val SAMSUNG = listOf(
    Screen("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
    Screen("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
    Screen("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"),
    Screen("com.samsung.android.sm_cn", "com.samsung.android.sm.ui.battery.BatteryActivity"),
  )
}
