package ax

/**
 * Options passed to the chat SDK's init together with the app and access keys. ZohoRepo builds it
 * with the defaults and sets nothing on it.
 */
class InitConfig
