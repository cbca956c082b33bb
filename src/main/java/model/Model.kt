package model

/**
 * A data model handed out by a provider (see app.contract.Provider2).
 */
interface Model
