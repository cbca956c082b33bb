/*
 * Grades a permission as mandatory, recommended or not required.
 */
package com.calvelia.nfresponder.apis.features.permissions.model

enum class PermissionStatus {
    MANDATORY, RECOMMENDED, NOT_REQUIRED;
}
