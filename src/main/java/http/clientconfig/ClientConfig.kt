/*
 * Collects client settings and setup actions before an HttpClient exists, then replays them onto a
 * built client. Engine configure blocks are chained into one function returned by getConfigure.
 * Each plugin install adds to that plugin's configure chain and registers at most one install hook
 * under the plugin's key. Named hooks are stored by string. applyClientHooks runs the plugin hooks
 * and then the named hooks against the client.
 */
package http.clientconfig

import io.ktor.util.AttributeKey
import io.ktor.util.Attributes
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.HttpClient
import io.ktor.util.PlatformUtils
import io.ktor.client.plugins.HttpClientPlugin

/**
 * The key under which a client keeps its installed plugins; the name is the one the client's own
 * plugin lookup uses.
 */
private val PLUGIN_INSTALLED_LIST = AttributeKey<Attributes>("ApplicationPluginRegistry")

public class ClientConfig<T : HttpClientEngineConfig> {
    public var debug: Boolean = false

    public var expectSuccess: Boolean = true
        private set

    public var followRedirects: Boolean = true
        private set

    private var developmentMode: Boolean = PlatformUtils.IS_DEVELOPMENT_MODE

    private val clientHooks = mutableMapOf<AttributeKey<*>, (HttpClient) -> Unit>()
    private val pluginHooks = mutableMapOf<AttributeKey<*>, (Any) -> Unit>()
    private val namedHooks = mutableMapOf<String, (HttpClient) -> Unit>()

    private var configureBlock: (T) -> Unit = {}

    // Wraps the previous block, so adding A and then B gives one function that runs A and then B
    // on the same engine config.
    public fun addConfigureBlock(block: T.() -> Unit) {
        val oldBlock = configureBlock
        configureBlock = {
            oldBlock(it)
            block(it)
        }

    }

    public fun getConfigure(): (T) -> Unit {
        return configureBlock
    }

    public fun applyClientHooks(client: HttpClient) {
        // mutableMapOf keeps insertion order, so plugins install in the order they were first
        // installed.
        clientHooks.values.forEach { it(client) }
        namedHooks.values.forEach { it(client) }
    }

    public fun addNamedHook(key: String, block: (HttpClient) -> Unit) {
        // A later hook with the same key replaces the earlier one.
        namedHooks[key] = block
    }

    public fun <TBuilder : Any, TPlugin : Any> install(
        plugin: HttpClientPlugin<TBuilder, TPlugin>,
        configure: TBuilder.() -> Unit = {}
    ) {
        val oldHook = pluginHooks[plugin.key]
        // Chains configure lambdas per plugin. Installing with C1 and then C2 applies C1 and then
        // C2 to one builder.
        pluginHooks[plugin.key] = { oldHook?.invoke(it); configure(it as TBuilder) }

        // getOrPut keeps only the first hook per key, so the plugin is installed once however
        // often install is called.
        clientHooks.getOrPut(plugin.key) { { installPlugin(plugin, it) } }
    }

    private fun <TBuilder : Any, TPlugin : Any> installPlugin(
        plugin: HttpClientPlugin<TBuilder, TPlugin>,
        scope: HttpClient
    ) {
        val installedPlugins = scope.attributes
            .computeIfAbsent(PLUGIN_INSTALLED_LIST) { Attributes(true) }
        // The chain is read when the hook runs, so configure blocks added before applyClientHooks
        // still apply. install always writes this entry before the hook exists.
        val pluginConfig = pluginHooks[plugin.key]!!
        val pluginInstance = plugin.prepare(pluginConfig as TBuilder.() -> Unit)

        plugin.install(pluginInstance, scope)
        // Records the instance in the client's plugin registry, which computeIfAbsent creates on
        // first use.
        installedPlugins.put(plugin.key, pluginInstance)
    }

    public fun copyFrom(other: ClientConfig<out T>) {
        this.expectSuccess = other.expectSuccess
        this.followRedirects = other.followRedirects
        this.debug = other.debug

        // On equal keys, entries from other replace this config's entries.
        clientHooks.putAll(other.clientHooks)
        pluginHooks.putAll(other.pluginHooks)
        namedHooks.putAll(other.namedHooks)
    }
}
