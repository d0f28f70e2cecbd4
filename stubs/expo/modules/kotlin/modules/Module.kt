/*
 * Stand-in for Expo's module API: a module, and the definition DSL it writes (Name, OnCreate and
 * AsyncFunction with up to four parameters, the last of which may be a Promise).
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

@Suppress("FunctionName", "UNCHECKED_CAST")
abstract class Module {
  /** Set by the host before it reads the definition. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  // Extensions declared here, so that the builder's own AsyncFunction (no parameters) wins for a
  // lambda that declares none; a lambda with parameters reaches these.
  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, P0::class.java) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, P0::class.java, P1::class.java) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(name, P0::class.java, P1::class.java, P2::class.java) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, P0::class.java, P1::class.java, P2::class.java, P3::class.java) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }
}

/**
 * [argTypes] are the body's parameter types; when the last one is [Promise], the host hands the
 * promise in and the body settles it.
 */
class AsyncFunctionDefinition(val argTypes: List<Class<*>>, val body: (List<Any?>) -> Any?) {
  val takesPromise: Boolean get() = argTypes.lastOrNull() == Promise::class.java
}

class ModuleDefinitionData(
  val name: String,
  val onCreate: (() -> Unit)?,
  val asyncFunctions: Map<String, AsyncFunctionDefinition>,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private var onCreate: (() -> Unit)? = null
  private val functions = LinkedHashMap<String, AsyncFunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun <R> AsyncFunction(name: String, body: () -> R) = add(name) { body() }

  fun add(name: String, vararg argTypes: Class<*>, body: (List<Any?>) -> Any?) {
    functions[name] = AsyncFunctionDefinition(argTypes.toList(), body)
  }

  fun build() = ModuleDefinitionData(name, onCreate, functions)
}
