package com.calvelia.nfresponder.apis.ui.notifications
