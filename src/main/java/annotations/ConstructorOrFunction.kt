package annotations

/** 需要在构造函数和函数/属性上的注解 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
@SinceKotlin("1.7")
public annotation class ConstructorOrFunction
