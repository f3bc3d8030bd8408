/*
 * Records update-related events as DownloadLog rows in the system database. Each row is stamped
 * with the current time, the connection type, the OS release and the app version from the AppInfo
 * given at construction, and starts as not yet sent to the server. The four-argument insertLog can
 * make the write depend on the SETTINGS_IS_DOWNLOAD_LOG_ALLOWED setting; the three-argument form
 * always writes.
 */
package no.dordano.fkmobile.plugin.android;

import android.os.Build;

import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.entity.system.DownloadLog;
import no.dordano.fkmobile.plugin.android.entity.system.ResponseStatus;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.MsgPair;
import no.dordano.fkmobile.plugin.android.util.Utils;

public class DownloadLogService
{
	private SystemDatabase systemDb;
	private AppInfo appInfo;
	private SettingsManager settingsManager;

	public DownloadLogService(AppInfo appInfo, SystemDatabase systemDb, SettingsManager settingsManager)
	{
		this.appInfo = appInfo;
		this.systemDb = systemDb;
		this.settingsManager = settingsManager;
	}

	public void insertLog(UpdateType type, ResponseStatus responseStatus, MsgPair msgPair)
	{
		insertLog(type, responseStatus, msgPair, false);
	}

	public void insertLog(UpdateType type, ResponseStatus responseStatus, MsgPair msgPair, boolean onlyIfAllowed)
	{
		/*
		 * if onlyIfAllowed is true, the message is logged only when download logging is allowed in the settings;
		 * otherwise it is always logged
		 */
		if (onlyIfAllowed && !settingsManager.getBooleanSetting(FKMobileConstants.SETTINGS_IS_DOWNLOAD_LOG_ALLOWED))
			return;

		DownloadLog log = new DownloadLog();
		log.type = type;
		log.status = responseStatus;
		// Message text and code come from the same MsgPair, so each row's description and code
		// stay matched.
		log.description = msgPair.message;
		log.downloadDate = Utils.getCurrentDateMsecString();
		log.internetConnectionType = InternetService.getInstance().getInternetConnectionType(false);
		log.code = msgPair.code;
		log.osVersion = Build.VERSION.RELEASE;
		log.applicationVersion = appInfo.appVersion;
		log.isSentToServer = false;

		systemDb.insert(log);
	}
}
