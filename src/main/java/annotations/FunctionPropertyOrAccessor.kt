package annotations

/** 任何 函数、属性 或者 访问器声明 或 访问器 */
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER
)
/**
 * Binary retention keeps it in compiled output but hides it from runtime reflection.
 */
@Retention(AnnotationRetention.BINARY)
public annotation class FunctionPropertyOrAccessor
