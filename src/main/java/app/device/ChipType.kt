/*
 * Lists the camera chip families that detection and case selection choose between.
 */
package app.device

enum class ChipType {
    None,
    MStart,
    AllwV5,
    Icatch,
    Ly
}
