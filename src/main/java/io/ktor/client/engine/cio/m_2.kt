package io.ktor.client.engine.cio

/**
 * Per-endpoint connection settings of a [d_2] engine configuration. The configuration creates one
 * with the defaults and hands it out through d(); nothing sets a value on it.
 */
public class m_2
