package formatters

/** The formatter of message texts: the chat's [TextFormatter]. */
typealias MessageTextFormatter = TextFormatter
