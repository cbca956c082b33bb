/*
 * Marks a class with the minimum server version that apiIsCompatilble checks.
 */
package com.calvelia.nfresponder.apis.model.configuration

annotation class RequireNF(val version: Versions)
