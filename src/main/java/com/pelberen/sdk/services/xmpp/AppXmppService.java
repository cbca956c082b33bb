/*
 * Keeps one XMPP service for the app and fills the service fields it inherits with the app's own
 * service singletons. The first getInstance call builds it from the application context and runs
 * initServices. Later calls return that same object and ignore their context argument.
 */
package com.pelberen.sdk.services.xmpp;

import android.content.Context;

import com.pelberen.sdk.services.chatService.ChatAttachmentFileHelperImpl;
import com.pelberen.sdk.services.chatService.ChatServiceImpl;
import com.pelberen.sdk.services.contactsService.ContactService;
import com.pelberen.sdk.services.sensorService.XmppSensorService;
import com.pelberen.sdk.services.teamService.TeamServiceImpl;

import app.device.AndroidNetKeeperController;
import app.device.NetKeeperSingleton;

import mapentity.MapEntityServiceImpl;

import app.core2.SettingsManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton XMPP service that supplies the app's service implementations to the base class
 */
public final class AppXmppService
        extends XmppService {
  private static AppXmppService instance;
  private Context appContext;
  private Object chatOptions = null;

  private AppXmppService(
    Context appContext) {
    this.appContext = appContext;
  }

  public static AppXmppService getInstance(Context appContext) {
    if (instance == null) {
      // replaceNotifier returns the notifier it replaces. The notifier is cleared while the
      // services are built and restored afterwards, so those constructions run with no notifier
      // set.
      OnViewChangedNotifier scopeToken = OnViewChangedNotifier.replaceNotifier(null);
      instance = new AppXmppService(appContext.getApplicationContext());
      instance.initServices();
      OnViewChangedNotifier.replaceNotifier(scopeToken);
    }

    return instance;
  }

  private void initServices() {
    contactsService = ContactService.getInstance(appContext);
    fileStorageService = ChatAttachmentFileHelperImpl.create(appContext, chatOptions);
    netKeeper = NetKeeperSingleton.getInstance(appContext);
    settingsProvider = SettingsManager.getInstance(appContext);
    participantResolver = ChatServiceImpl.getInstance(appContext);
    connectivityMonitor = AndroidNetKeeperController.getInstance(appContext);
    sensorService = XmppSensorService.getInstance(appContext);
    teamService = TeamServiceImpl.getInstance(appContext);
    taskService = MapEntityServiceImpl.getInstance(appContext);

    // This class's appContext field hides the base class field of the same name, so the base one
    // has to be set through super.
    super.appContext = appContext;
  }
}
