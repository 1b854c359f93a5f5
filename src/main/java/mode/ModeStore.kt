/*
 * Stores two lists of recording mode names under fixed keys through getStringList and
 * putStringList. Both adders read the stored list, change it and write it back; one skips
 * duplicates, the other moves a mode to the end. The class is used as one shared instance.
 */
package mode

/**
 * 录像模式
 */
class ModeStore {
    /**
     * 前后双镜模式列表
     */
    fun getEDogeModes(): List<String> {
        val cache = getStringList("EDogeModeList", mutableListOf<String>())
        // Duplicates are removed on read as well, so the caller gets unique modes in first-seen
        // order.
        return  cache.distinct().toMutableList()
    }

    /**
     * 循环录影模式列表
     */
    fun getFwModes(): List<String> {
        val cache = getStringList("fwModeList", mutableListOf<String>())
        return cache
    }

    /**
     * 添加前后双镜模式
     */
    fun addEDogeMode(mode: String) {
        val cache = getStringList("EDogeModeList", mutableListOf<String>())
        // An existing mode keeps its position; only new modes are appended.
        if (!cache.contains(mode)) {
            cache.add(mode)
        }
        putStringList("EDogeModeList", cache.distinct())
    }

    /**
     * 添加循环录影模式
     */
    fun addFwMode(mode: String) {
        val cache = getStringList("fwModeList",mutableListOf<String>())
        // Removing an existing entry before appending moves it to the end, e.g. [a,b,c] plus a
        // gives [b,c,a].
        if (!cache.isNullOrEmpty() && cache.contains(mode)) {
            cache.remove(mode)
        }
        cache.add(mode)
        //添加最新的模式放到最后面
        putStringList("fwModeList",cache)
    }

    companion object {
        /**
         * Synchronized lazy init creates the shared instance once, on first access.
         */
        private val instanceLazy = lazy(
            LazyThreadSafetyMode.SYNCHRONIZED
        ) { ModeStore() }
        val instance: ModeStore by instanceLazy
    }
}
