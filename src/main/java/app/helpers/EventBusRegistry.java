/*
 * Keeps one EventBus per EventBusType, built on first request and handed out inside an
 * EventBusWrapper; the register, unregister and clear helpers all reach buses through this map.
 * Reads use the published map without locking, while creation runs under the class lock and swaps
 * in a copied map.
 */
package app.helpers;

import com.pelberen.sdk.models.EventBusType;

import java.util.HashMap;

public class EventBusRegistry {
    /**
     * Never changed in place once published; volatile lets the unlocked reads in getBus see each
     * newly swapped map.
     */
    static volatile HashMap buses = new HashMap();


    public static EventBusWrapper getDefaultBus() {
        return getBus( EventBusType.GENERAL);
    }

    public static EventBusWrapper getBus(EventBusType busType ) {
        EventBusWrapper eventBusPrj = (EventBusWrapper) buses.get(busType);
        if (eventBusPrj == null) {
            synchronized (EventBusRegistry.class) {
                // read the instance again to see if it was added while waiting for the lock
                eventBusPrj = (EventBusWrapper) buses.get(busType);
                if (eventBusPrj == null) {
                    org.greenrobot.eventbus.EventBus eventBus = org.greenrobot.eventbus.EventBus.builder()
                            .logNoSubscriberMessages( false )
                            .logSubscriberExceptions( false )
                            .build();

                    eventBusPrj = new EventBusWrapper();
                    eventBusPrj.attach( eventBus );

                    // Copy and then swap, so a concurrent unlocked get sees either the old map or
                    // the complete new one.
                    HashMap newBuses = new HashMap(buses);
                    newBuses.put(busType, eventBusPrj);
                    buses = newBuses;
                }
            }
        }
        return  eventBusPrj;
    }

    public static void registerFor(Object objectSubscriber, EventBusType... busTypes ) {
        for( EventBusType busType : busTypes )
            getBus(busType).register(objectSubscriber);
    }

    public static void registerAll(Object objectSubscriber ) {
        EventBusType[] busTypes = EventBusType.values();
        for( EventBusType busType : busTypes )
            getBus(busType).register(objectSubscriber);
    }

    public static void clearAll() {
        EventBusType[] busTypes = EventBusType.values();
        for( EventBusType busType : busTypes ) {
            // Only buses already created are detached; unlike the other helpers, this loop creates
            // none.
            if ( buses.containsKey(busType) ) {
                EventBusWrapper eventBusWrapper = (EventBusWrapper) buses.get(busType);
                eventBusWrapper.detach();
            }
        }
    }

    public static void unregisterAll(Object objectSubscriber ) {
        EventBusType[] busTypes = EventBusType.values();
        // getBus creates any missing bus; an exception from one bus is swallowed so the later
        // types are still tried.
        for( EventBusType busType : busTypes )
            try {
                getBus(busType).unregister(objectSubscriber);
            } catch( Exception e ) {
            }
    }


}
