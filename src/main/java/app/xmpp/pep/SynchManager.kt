/*
 * Generic base for keeping one model type in sync over PEP, where subclasses supply the namespace,
 * element name, payload class, provider and conversions. Construction registers a parsing provider
 * and a PEP listener for the namespace and advertises the namespace through service discovery.
 * Incoming events are unwrapped to the model and handed to onSynchReceived. Outgoing models go
 * through publish, which can debounce, then publishNow, which publishes to a node named by the
 * namespace on the user's own bare JID. fetchSynch pulls the current item from another JID on
 * demand.
 */
package app.xmpp.pep

import android.os.Handler
import android.os.Looper
import com.pelberen.sdk.common.logging.Logger
import com.pelberen.sdk.models.presence.BaseSynchModel
import com.pelberen.sdk.services.xmpp.pep.synch.BaseXmppSynch
import java.util.concurrent.CopyOnWriteArraySet
import org.jivesoftware.smack.Manager
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.EmptyResultIQ
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.jivesoftware.smackx.pep.PepEventListener
import org.jivesoftware.smackx.pep.PepManager
import org.jivesoftware.smackx.pubsub.GetItemsRequest
import org.jivesoftware.smackx.pubsub.ItemsExtension
import org.jivesoftware.smackx.pubsub.PayloadItem
import org.jivesoftware.smackx.pubsub.PubSubElementType
import org.jivesoftware.smackx.pubsub.PubSubException
import org.jivesoftware.smackx.pubsub.PubSubManager
import org.jivesoftware.smackx.pubsub.packet.PubSub
import org.jxmpp.jid.Jid
import org.slf4j.LoggerFactory

abstract class SynchManager<T : BaseSynchModel, E : BaseXmppSynch<T>>(connection: XMPPConnection) : Manager(
    connection
) {

    private val logger: org.slf4j.Logger = LoggerFactory.getLogger(javaClass)

    /**
     * A copy-on-write set, so adding the same listener twice keeps one entry, and iteration is not
     * disturbed by concurrent adds.
     */
    protected val listeners = CopyOnWriteArraySet<ListenerBase>()
    /**
     * Bound to the main looper, so delayed publishes run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Events without a sender are dropped, and a failure while unwrapping or handling one is
     * logged instead of escaping into PEP event dispatch.
     */
    private val pepListener: PepEventListener<E> =
        PepEventListener<E> { from, data, receivingAddress, message ->
            from?.let {
                try {
                    onSynchReceived(it, data.getModel())
                } catch (e: Exception) {
                    Logger.logErrorWithThrowable(
                        logger,
                        "Error processing PEP event from $from",
                        e
                    )
                }

            }
        }

    /**
     * The delayed publish last posted, kept so the next publish call can cancel it.
     */
    private var pendingPublish: Runnable? = null

    @Throws(
        SmackException.NotConnectedException::class,
        XMPPException.XMPPErrorException::class,
        SmackException.NoResponseException::class,
        InterruptedException::class
    )
    /**
     * Blocks for the reply, and an error reply or timeout throws; only a PubSub reply is returned,
     * while an empty result or any other IQ gives null.
     */
    private fun sendPubSub(pubSub: PubSub): PubSub? {
        val packet = connection().createStanzaCollectorAndSend(pubSub).nextResultOrThrow<IQ>()
        return if (packet is EmptyResultIQ) {
            null
        } else if (packet is PubSub) {
            packet
        } else {
            null
        }
    }

    /**
     * Removing pepListener first keeps repeated calls from adding it twice, and the provider is
     * removed and re-added so createProvider replaces any provider already registered process-wide
     * for this element and namespace.
     */
    private fun register() {
        val pepManager = PepManager.getInstanceFor(connection())
        try {
            pepManager.removePepEventListener(pepListener)
        } catch (e: Exception) {
            // ignore if not registered
        }

        ProviderManager.removeExtensionProvider(elementName, namespace)
        ProviderManager.addExtensionProvider(elementName, namespace, createProvider())

        pepManager.addPepEventListener(namespace, synchClass, pepListener)
        Logger.logInfo(logger, "Registered provider and listener for ${namespace}")
    }

    fun addListener(listener: ListenerBase) {
        listeners.add(listener)
    }

    protected abstract val namespace: String

    protected abstract fun createProvider(): ExtensionElementProvider<E>

    protected abstract fun toPayload(model: T): E

    protected abstract val synchClass: Class<E>

    protected abstract val elementName: String

    protected abstract fun onSynchReceived(from: Jid, model: T)

    @Throws(
        SmackException.NoResponseException::class,
        XMPPException.XMPPErrorException::class,
        SmackException.NotConnectedException::class,
        InterruptedException::class,
        PubSubException.NotALeafNodeException::class
    )
    /**
     * Cancels any queued delayed publish, then either publishes on the caller's thread with
     * exceptions propagating, or posts a publish 500 ms later whose errors are only logged. For
     * example, calling publish(a, false) and then publish(b, false) 200 ms later cancels a, so
     * only b is sent, about 700 ms after the first call.
     */
    fun publish(model: T, now: Boolean) {
        // A new publish replaces any pending delayed one
        pendingPublish?.let { handler.removeCallbacks(it) }

        if (now) {
            publishNow(model)
        } else {
            val runnable = Runnable {
                try {
                    publishNow(model)
                } catch (e: Exception) {
                    Logger.logError(logger, e.message)
                }
            }
            handler.postDelayed(runnable, 500L)
            this.pendingPublish = runnable
        }
    }

    @Throws(
        InterruptedException::class,
        SmackException.NoResponseException::class,
        SmackException.NotConnectedException::class,
        XMPPException.XMPPErrorException::class,
        PubSubException.NotALeafNodeException::class
    )
    /**
     * With no logged-in user it only warns. Otherwise toPayload converts the model, and the
     * payload is published to the namespace node on the user's bare JID, with PubSubManager
     * creating the node if needed.
     */
    private fun publishNow(model: T) {
        val connection = connection()
        val user = connection.user
        if (user == null) {
            Logger.logWarn(
                logger,
                "Cannot publish ${namespace}: connection user is null"
            )
            return
        }
        val data = toPayload(model)

        PubSubManager.getInstanceFor(
            connection,
            user.asBareJid()
        ).tryToPublishAndPossibleAutoCreate(namespace, PayloadItem<E>(data))

        Logger.logInfo(
            logger,
            "Published ${namespace} for user ${model.userId}"
        )
    }

    /**
     * Returns the first item payload from jid's namespace node that is an instance of synchClass.
     * It returns null for a null jid, for no items, for no match, and for the four caught errors,
     * which are logged; other exceptions propagate.
     */
    fun fetchSynch(jid: Jid?): E? {
        if (jid == null) return null
        try {
            val pubSubService = PubSubManager.getPubSubService(
                connection()
            )
            val pubSub: PubSub = PubSub.createPubsubPacket(pubSubService, IQ.Type.get, GetItemsRequest(namespace))
            // The packet is built for the account's PubSub service, but its destination is
            // replaced by jid, so the request goes to that JID.
            pubSub.setTo(jid)

            val pubSubResponse = sendPubSub(pubSub)
            val items = pubSubResponse?.getExtension(PubSubElementType.ITEMS) as ItemsExtension?
            if (items != null) {
                for (item in items.items) {
                    if (item is PayloadItem<*>) {
                        val payload = item.payload
                        // This isInstance check guards the unchecked cast below.
                        if (synchClass.isInstance(payload)) {
                            @Suppress("UNCHECKED_CAST") val typed = payload as? BaseXmppSynch<T>
                            if (typed != null) return typed as E
                        }
                    }
                }
            }
        } catch (e: SmackException.NoResponseException) {
            Logger.logErrorWithThrowable(
                logger,
                "No response when pulling personal data from $jid",
                e
            )
        } catch (e: XMPPException.XMPPErrorException) {
            Logger.logErrorWithThrowable(
                logger,
                "XMPP error when pulling personal data from $jid",
                e
            )
        } catch (e: SmackException.NotConnectedException) {
            Logger.logErrorWithThrowable(
                logger,
                "Not connected when pulling personal data from $jid",
                e
            )
        } catch (e: InterruptedException) {
            Logger.logErrorWithThrowable(
                logger,
                "Interrupted when pulling personal data from $jid",
                e
            )
        }
        return null
    }

    /**
     * Runs after the properties above are initialized but before any subclass initializer. Because
     * of that, namespace, elementName, synchClass and createProvider must not depend on state that
     * a subclass sets up itself.
     */
    init {
        register()
        ServiceDiscoveryManager.getInstanceFor(connection).addFeature(namespace)
    }

    /**
     * Advertising namespace+notify asks to receive PEP notifications for this node, and
     * removeNotifyFeature withdraws that request.
     */
    fun addNotifyFeature() {
        ServiceDiscoveryManager.getInstanceFor(connection()).addFeature(namespace + "+notify")
    }

    fun removeNotifyFeature() {
        ServiceDiscoveryManager.getInstanceFor(connection())
            .removeFeature("${namespace}+notify")
    }
}
