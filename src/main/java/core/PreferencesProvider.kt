package core

/** The live chat's stored preferences, under the name the chat's file handling uses. */
typealias PreferencesProvider = PreferenceHelper
