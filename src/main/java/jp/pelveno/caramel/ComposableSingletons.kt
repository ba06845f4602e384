package jp.pelveno.caramel

/**
 * The label singletons build their lambdas through this instead of the runtime's
 * composableLambdaInstance. The runtime's ComposableLambda is every function arity at once and
 * tells Kotlin's function-type cast that it takes two arguments, so the singletons' casts to
 * RowScope.() -> Unit failed when their class loaded. The compiler already keeps each composable
 * lambda as one instance, so the lambda is returned as it is, with the type the val names.
 */
@Suppress("UNUSED_PARAMETER")
internal fun <T> composableLambdaInstance(key: Int, tracked: Boolean, block: T): T = block
