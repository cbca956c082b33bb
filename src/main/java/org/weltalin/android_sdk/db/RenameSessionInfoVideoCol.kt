/*
 * Empty AutoMigrationSpec that adds no callbacks or rename rules of its own.
 */
package org.weltalin.android_sdk.db

import androidx.room.migration.AutoMigrationSpec

class RenameSessionInfoVideoCol : AutoMigrationSpec
