/*
 * Auto-migration spec type with no added rules, used to describe one schema step.
 */
package org.weltalin.android_sdk.db

import androidx.room.migration.AutoMigrationSpec

public class DeleteKeyInfo : AutoMigrationSpec
