package contract

/**
 * Marks a non-stable contract declaration.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@RequiresOptIn
@SinceKotlin("1.3")
public annotation class ExperimentalContract
