/*
 * Lists the camera's case modes and menu pages as enum constants, with no fields or behaviour of
 * their own.
 */
package app.menu

/**
 * 相机的 case 模式与菜单页。
 */
enum class CaseMode {
    CASE_MODE_NONE,
    CASE_MODE_VIDEO,
    CASE_MODE_VIDEO_SLOW,
    CASE_MODE_VIDEO_LOOP,
    CASE_MODE_VIDEO_TIMELAPSE,
    CASE_MODE_PHOTO,
    CASE_MODE_PHOTO_TIMER,
    CASE_MODE_PHOTO_BLURT,
    CASE_MODE_PHOTO_AUTO,
    CASE_MODE_SETUP,
    CASE_MODE_STORAGE,
    CASE_MODE_CAMERA,
    CASE_MODE_SETTING_IN,
    CASE_MODE_SETTING_OUT,
    CASE_MODE_ALBUM_IN,
    CASE_MODE_ALBUM_OUT,
    CASE_MODE_CONTROL_IN,
    CASE_MODE_CONTROL_OUT,

    /**
     * A second, numbered set of capture modes follows; adding entries above shifts these ordinals.
     */
    MODE0_VIDEO,
    MODE1_VIDEO_SLOW,
    MODE2_VIDEO_LOOP,
    MODE3_VIDEO_TIMELAPSE,
    MODE4_PHOTO,
    MODE5_PHOTO_AUTO,
    MODE6_PHOTO_BLURT,
    MODE7_PHOTO_TIMER,
    public_sett;
}
