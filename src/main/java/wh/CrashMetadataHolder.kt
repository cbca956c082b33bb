package wh

/**
 * Marks a holder of crash-report user metadata. It declares no members, so implementers need no
 * body.
 */
interface CrashMetadataHolder
