/*
 * Holds a battery capacity level and a charging flag (false unless given), both exposed only
 * through getters.
 */
package app.device

/**
 * 电量信息
 */
data class BatteryInfo(private val capacity: Int, private val charge: Boolean = false) {

    /**
     * 电量等级
     */
    fun getCapacityLevel() = capacity

    /**
     * 充电状态
     */
    fun isChargingState() = charge

    override fun toString(): String = "BatteryInfo(capacity=$capacity, charge=$charge)"
}
