package com.calvelia.nfresponder.apis.ui.screens.dashboard.statesettingfragments
