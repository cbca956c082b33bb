/*
 * Holds the three pieces of configuration loaded for the session (org config data, user details
 * and user updates) and fans each new value out to registered callbacks. Each setter stores its
 * value, notifies every callback, then checks whether all three are present; once they are, the
 * state LiveData moves from LOADING to READY. A failure can be flagged instead to move it to
 * FAILED. Late registrants are replayed whatever values have already arrived, so the order of
 * registration and loading doesn't matter.
 */
package com.calvelia.nfresponder.apis.model.configuration

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calvelia.nfresponder.apis.features.updates.model.UserUpdates
import com.calvelia.nfresponder.apis.model.configuration.datastructs.OrgConfigData
import com.calvelia.nfresponder.apis.model.configuration.datastructs.UserDetails

class ConfigurationStoreState
{
    // ------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------
    companion object
    {
        val LOG_TAG: String = "ConfigurationStoreState"

        // ------------------------------------------------------------------
        // Types
        // ------------------------------------------------------------------
    }

    // Invoked on the main thread, both from the setters and from the replay in
    // registerConfigurationStoreStateCallback.
    interface ConfigurationStoreStateCallback
    {
        @MainThread
        fun onOrgConfigData(orgConfigData: OrgConfigData)
        @MainThread
        fun onUserDetails(userDetails: UserDetails)
        @MainThread
        fun onUserUpdates(userUpdates: UserUpdates)
    }

    enum class State
    {
        LOADING,
        READY,
        FAILED
    }

    // ------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------
    private var orgConfigData: OrgConfigData? = null
    private var userDetails: UserDetails? = null
    private var userUpdates: UserUpdates? = null
    // Holds strong references, so callers must unregister to stop receiving values.
    private val configurationStoreStateCallbacks = ArrayList<ConfigurationStoreStateCallback>()
    // Starts at LOADING; only checkState and setConfigDataFailed change it.
    private val stateLiveData = MutableLiveData<State>(State.LOADING)

    // ------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------
    @MainThread
    private fun checkState()
    {
        // Values are never cleared here, so once all three exist every later setter posts READY
        // again; postValue delivers it on a later main-loop pass.
        if (orgConfigData != null && userDetails != null && userUpdates != null)
            stateLiveData.postValue(State.READY)
    }

    @MainThread
    fun getOrgConfigData(): OrgConfigData?
    {
        return orgConfigData
    }

    fun getStateLiveData(): LiveData<State>
    {
        return stateLiveData
    }

    @MainThread
    fun getUserDetails(): UserDetails?
    {
        return userDetails
    }

    @MainThread
    fun getUserUpdates(): UserUpdates?
    {
        return userUpdates
    }

    // Duplicates are not added twice, but the replay below still runs, so re-registering delivers
    // the current values again in the order org config, user details, user updates.
    @MainThread
    fun registerConfigurationStoreStateCallback(configurationStoreStateCallback: ConfigurationStoreStateCallback)
    {
        if (!configurationStoreStateCallbacks.contains(configurationStoreStateCallback))
            configurationStoreStateCallbacks.add(configurationStoreStateCallback)
        orgConfigData?.let { configurationStoreStateCallback.onOrgConfigData(it) }
        userDetails?.let { configurationStoreStateCallback.onUserDetails(it) }
        userUpdates?.let { configurationStoreStateCallback.onUserUpdates(it) }
    }

    // Uses LiveData.setValue, which must run on the main thread and updates observers immediately.
    fun setConfigDataFailed()
    {
        stateLiveData.value = State.FAILED
    }

    @MainThread
    fun setOrgConfigData(orgConfigData: OrgConfigData)
    {
        this.orgConfigData = orgConfigData
        for (configurationStoreStateCallback in configurationStoreStateCallbacks)
            configurationStoreStateCallback.onOrgConfigData(orgConfigData)
        checkState()
    }

    @MainThread
    fun unregisterConfigurationStoreStateCallback(configurationStoreStateCallback: ConfigurationStoreStateCallback)
    {
        configurationStoreStateCallbacks.remove(configurationStoreStateCallback)
    }

    // Overload chosen by argument type: a UserDetails argument lands here, updating userDetails
    // and notifying onUserDetails.
    @MainThread
    fun setOrgConfigData(userDetails: UserDetails)
    {
        this.userDetails = userDetails
        for (configurationStoreStateCallback in configurationStoreStateCallbacks)
            configurationStoreStateCallback.onUserDetails(userDetails)
        checkState()
    }

    // Same pattern for UserUpdates; whichever of the three setters runs last is the one whose
    // checkState first posts READY.
    @MainThread
    fun setOrgConfigData(userUpdates: UserUpdates)
    {
        this.userUpdates = userUpdates
        for (configurationStoreStateCallback in configurationStoreStateCallbacks)
            configurationStoreStateCallback.onUserUpdates(userUpdates)
        checkState()
    }
}
