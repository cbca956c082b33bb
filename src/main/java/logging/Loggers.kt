package logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** The logger of the given name. */
fun createLogger(name: String): Logger = LoggerFactory.getLogger(name)
