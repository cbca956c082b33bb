package syncevents;

/**
 * Asks the presence service to publish the offline presence.
 */
public class GetMessagesUseCase {
}
