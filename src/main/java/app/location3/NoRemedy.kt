/*
 * A LocationRemedy with no data or behavior of its own.
 */
package app.location3

class NoRemedy : LocationRemedy
