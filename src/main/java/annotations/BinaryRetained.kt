package annotations

/**
 * 指示该注解是二进制编译的但是在运行时应该被忽略。
 */
@Retention(AnnotationRetention.BINARY)
@SinceKotlin("1.2")
public annotation class BinaryRetained
