/*
 * Holds the values of the ui field in the menu JSON; MenuBuilder.createItem matches on them to
 * choose a dialog type, and any other string gives a plain DialogItem.
 */
package app.ly

/**
 * 集中定义 UI 类型常量。
 */
object UiTypes {
    const val UI_TYPE_HEADER = "UIHeader"
    const val UI_TYPE_LIST = "UIList"
    const val UI_TYPE_INPUT = "UIInput"
    const val UI_TYPE_SWITCH = "UISwitch"
    const val UI_TYPE_SD_FORMAT = "UISDFormat"
    const val UI_TYPE_ACTION = "UIAction"
    const val UI_TYPE_RESET = "UIReset"
    const val UI_TYPE_TEXT = "UIText"
    const val UI_TYPE_SUB_HEADER = "UISubHeader"
    const val UI_TYPE_SEEK_BAR = "UISeekBar"
    const val UI_TYPE_CLEAN_CACHE = "UICleanCache"
    const val UI_TYPE_UPDATE = "UIUpdate"
}
