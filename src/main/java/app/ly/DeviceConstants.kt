/*
 * Holds compile-time constants for one device: a default host with RTSP and HTTP URLs built from
 * it, plus groups of integer codes, steps, statuses, modes, types, levels, indexes, flags,
 * options, settings, ranges and items.
 */
package app.ly

object DeviceConstants {
    /**
     * Both URLs below interpolate this value in const templates, so changing the host changes both
     * URLs at compile time.
     */
    const val DEFAULT_HOST:String = "192.168.1.254"
    /**
     * Port 554 is the standard RTSP port.
     */
    const val DEFAULT_RTSP_URL = "rtsp://$DEFAULT_HOST:554/xxx.mp4"
    const val DEFAULT_HTTP_URL = "http://$DEFAULT_HOST:8192"
    const val ERROR_MINUS_13 = -13
    /**
     * STEP values run from 0 to 5 in order; STATUS values below run from -1 to 4.
     */
    const val STEP_0 = 0
    const val STEP_1 = 1
    const val STEP_2 = 2
    const val STEP_3 = 3
    const val STEP_4 = 4
    const val STEP_5 = 5
    const val CODE_3024 = 3024
    const val CODE_3029 = 3029
    const val CODE_3030 = 3030
    const val CODE_3014 = 3014
    const val CODE_1002 = 1002
    const val CODE_2002 = 2002
    const val CODE_3017 = 3017
    const val CODE_3031 = 3031
    const val CODE_3032 = 3032
    const val CODE_3003 = 3003
    const val CODE_3004 = 3004
    const val CODE_3021 = 3021
    const val CODE_8318 = 8318
    const val CODE_3020 = 3020
    const val CODE_2020 = 2020
    const val CODE_9019 = 9019
    const val STATUS_MINUS_1 = -1
    const val STATUS_0 = 0
    const val STATUS_1 = 1
    const val STATUS_2 = 2
    const val STATUS_3 = 3
    const val STATUS_4 = 4
    const val MODE_MINUS_1 = -1
    const val MODE_1 = 1
    const val MODE_3 = 3
    const val MODE_5 = 5
    const val MODE_0 = 0
    const val MODE_4 = 4
    const val MODE_6 = 6
    const val MODE_2 = 2
    const val TYPE_2 = 2
    const val TYPE_3 = 3
    const val TYPE_0 = 0
    const val TYPE_1 = 1
    const val LEVEL_3 = 3
    const val LEVEL_2 = 2
    const val LEVEL_0 = 0
    const val INDEX_0 = 0
    const val INDEX_1 = 1
    const val INDEX_2 = 2
    const val ERROR_MINUS_11 = -11
    const val ERROR_MINUS_12 = -12
    /**
     * These flags are distinct powers of two, so they can be combined with bitwise or without
     * overlapping.
     */
    const val FLAG_1 = 1
    const val FLAG_2 = 2
    const val FLAG_8 = 8
    const val OPTION_21 = 21
    const val OPTION_22 = 22
    /**
     * Several groups share values, such as SETTING_10 and ITEM_10, or SETTING_11, RANGE_11 and
     * ITEM_11, so a value alone does not show which group it came from.
     */
    const val SETTING_10 = 10
    const val SETTING_11 = 11
    const val SETTING_13 = 13
    const val SETTING_14 = 14
    const val RANGE_11 = 11
    const val RANGE_12 = 12
    const val ITEM_9 = 9
    const val ITEM_10 = 10
    const val ITEM_11 = 11
    const val ITEM_12 = 12
}
