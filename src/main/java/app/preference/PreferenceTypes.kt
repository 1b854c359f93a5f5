/*
 * Names preference UI kinds as strings that can be compared with the ui value of each JSON entry.
 */
package app.preference

const val TYPE_HEADER = "UIHeader"
const val TYPE_LIST = "UIList"
const val TYPE_INPUT = "UIInput"
const val TYPE_SWITCH = "UISwitch"
const val TYPE_SD_FORMAT = "UISDFormat"
const val TYPE_ACTION = "UIAction"
const val TYPE_RESET = "UIReset"
const val TYPE_TEXT = "UIText"
val TYPE_INLINE = "UIinline"
