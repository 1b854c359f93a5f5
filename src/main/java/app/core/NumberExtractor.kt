package app.core

/**
 * 提取文本中的数字串
 */
object NumberExtractor {
    private val numberRegex = Regex("\\d+")

    /** "V1.2_3" 中的 "1" 给出 ["1"]，"2a10" 给出 ["2", "10"] */
    fun extractNumbers(text: String): List<String> = numberRegex.findAll(text).map { it.value }.toList()
}
