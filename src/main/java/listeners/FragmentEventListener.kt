package listeners

/** Marks the screen that hosts the chat's input cards; the cards hold on to it for their screen's events. */
interface FragmentEventListener
