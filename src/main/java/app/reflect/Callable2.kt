/*
 * Describes a callable's parameters, return type, modifiers and nullable visibility, and invokes
 * it with positional args via call or with a keyed map via callBy.
 */
package app.reflect

public interface Callable2<out R> : kotlin.reflect.KAnnotatedElement {

    val parameters: List<Any>

    val returnType: kotlin.reflect.KType

    val typeParameters: List<Any>

    val visibility: Visibility?

    val isAbstract: Boolean

    val isFinal: Boolean

    val isOpen: Boolean

    val isSuspend: Boolean

    fun call(vararg args: Any): R

    fun callBy(args: Map<Any, Any?>): R

}
