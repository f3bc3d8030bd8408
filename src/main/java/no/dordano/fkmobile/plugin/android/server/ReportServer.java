/*
 * Reports this device, its application and its stored download logs to an Elasticsearch-style
 * report server through JSON POST requests. The server URL and the optional Basic credential come
 * from SettingsManager, and a listener re-reads them whenever settings change. syncDeviceInfo and
 * syncAppInfo first search for the server document, then update it or create it, and keep its
 * server id in deviceServerId and appServerId. sendDownloadLogs then sends every unsent log in one
 * newline-delimited _bulk body, adding lastUsage updates only for the ids already known, so
 * running the sync methods first lets those updates happen. Every request goes through post, and
 * Gson parses each reply into the nested private result classes.
 */
package no.dordano.fkmobile.plugin.android.server;

import android.util.Base64;

import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import no.dordano.fkmobile.plugin.android.FKMobileConstants;
import no.dordano.fkmobile.plugin.android.InternetService;
import no.dordano.fkmobile.plugin.android.Messages;
import no.dordano.fkmobile.plugin.android.UpdatePluginException;
import no.dordano.fkmobile.plugin.android.db.SystemDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.AppInfo;
import no.dordano.fkmobile.plugin.android.entity.system.DeviceInfo;
import no.dordano.fkmobile.plugin.android.entity.system.DownloadLog;
import no.dordano.fkmobile.plugin.android.entity.system.Modules;
import no.dordano.fkmobile.plugin.android.entity.system.ResponseStatus;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.settings.SettingsChange;
import no.dordano.fkmobile.plugin.android.settings.SettingsChangeListener;
import no.dordano.fkmobile.plugin.android.settings.SettingsManager;
import no.dordano.fkmobile.plugin.android.util.FkGson;
import no.dordano.fkmobile.plugin.android.util.Log;
import no.dordano.fkmobile.plugin.android.util.MsgPair;
import no.dordano.fkmobile.plugin.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ReportServer send all logs (can see in DownloadLog table) to the server, when it possible.
 */
public class ReportServer
{
	private final static String TAG = "ReportServer";
	/**
	 * Sent as applicationStatus on every log line and compared with the server document's status
	 * in syncAppInfo.
	 */
	private final static String APP_STATUS = "PRODUCTION";

	private SettingsManager settingsManager;
	/**
	 * Base address that every request path is appended to; setLocalSettings sets it and resets it
	 * after each settings change.
	 */
	private String url;
	/**
	 * Only decides whether post adds a Basic Authorization header; the scheme in url does not
	 * depend on it.
	 */
	private boolean useSsl;
	/**
	 * Used only when useSsl is true; its ASCII bytes are Base64-encoded into the Authorization
	 * header.
	 */
	private String credential;
	private DeviceInfo device;
	private SystemDatabase systemDb;
	/**
	 * Remains null until syncDeviceInfo succeeds, and until then bulk log uploads leave out the
	 * device lastUsage update.
	 */
	private String deviceServerId; // The server side id of the device document
	/**
	 * Remains null until syncAppInfo succeeds, and until then bulk log uploads leave out the
	 * application lastUsage update.
	 */
	private String appServerId; // The server side id of the application document

	/** The JSON serializer. */
    private Gson gson = FkGson.getInstance();

	/**
	 * The listener is registered before the first setLocalSettings call, so later settings changes
	 * recompute url, useSsl and credential; deviceInfo supplies the X_FK_DEVICE_ID header sent
	 * with every request.
	 */
	public ReportServer(SettingsManager settingsManager, DeviceInfo deviceInfo, SystemDatabase systemDb)
	{
		this.settingsManager = settingsManager;
		this.device = deviceInfo;
		this.systemDb = systemDb;

		settingsManager.addSettingsChangeListener(new SettingsChangeListener()
		{
			@Override
			public void onSettingsChanged(SettingsChange eventObject)
			{
				setLocalSettings();
			}
		});

		setLocalSettings();
	}

	/**
	 * Picks the report base URL. With an empty report URL it becomes the host form of the main
	 * server URL plus "/mobile/report". A report URL on the default host is kept only when the
	 * main server is on that same host as well.
	 */
	private void setLocalSettings()
	{
		Log.debug(TAG, "ReportServerCommunicator's setLocalSettings called");
		String serverUrl = settingsManager.getSetting(FKMobileConstants.SETTINGS_SERVER_URL);
		url = settingsManager.getSetting(FKMobileConstants.SETTINGS_REPORT_SERVER_URL);
		useSsl = settingsManager.getBooleanSetting(FKMobileConstants.SETTINGS_REPORT_SERVER_USESSL);
		credential = settingsManager.getSetting(FKMobileConstants.SETTINGS_REPORT_SERVER_CREDENTIAL);

        if (Utils.isNullOrEmpty(url))
        {
            // For example, if the host form of the main server URL is H, url becomes H +
            // "/mobile/report".
            url = Utils.getHostNameFromString(serverUrl, true) + "/mobile/report";
        }
        else
        if ("update.server.example".equals(Utils.getHostNameFromString(url, false)))
        {
            // The default report server is replaced when the update server is another one
            if (!"update.server.example".equals(Utils.getHostNameFromString(serverUrl, false)))
            {
                // The report URL points at the default host while the main server is elsewhere, so
                // reports follow the main server.
                url = Utils.getHostNameFromString(serverUrl, true) + "/mobile/report";
            }
        }
	}

	/**
	 * Sends all logs, which not send to server earlier and the sent flag is false.
	 * @throws IOException
	 */
	public void sendDownloadLogs(DeviceInfo deviceInfo, AppInfo appInfo) throws IOException, JSONException
	{
		// Sends every not-yet-sent log in one bulk request and then writes back the logs that the
		// server accepted. An empty list returns before any network call.
		List<DownloadLog> logs = systemDb.getAllNotSentDownloadLog();
		if (logs.isEmpty())
		{
			Log.debug(TAG, "No DownloadLog found which need to be uploaded to the server!");
			return;
		}

		// The log.isSentToServer will be true, if uploading of this log is success
		sendBulkDownloadLogsToServer(deviceInfo, appInfo, logs.toArray(new DownloadLog[logs.size()]));
		// The bulk call leaves isSentToServer true only for the logs the server created. Only
		// those logs are passed to updateList, so rejected logs are not written back as sent. If
		// the bulk call throws, this method is left before this point and nothing is written back.
		List<DownloadLog> uploadedLogs = new ArrayList<>();

		for (DownloadLog downloadLog : logs)
		{
			if (downloadLog.isSentToServer)
			{
				uploadedLogs.add(downloadLog);
			}
		}

        if (!uploadedLogs.isEmpty())
        {
            systemDb.updateList(uploadedLogs);
        }
	}

	/**
	 * Builds the _bulk body. Each log adds an index action line and then a one-line JSON document,
	 * and each line ends with a newline. Every log is marked sent first, and the mark is cleared
	 * afterwards for items the server did not create.
	 */
	private void sendBulkDownloadLogsToServer(DeviceInfo deviceInfo, AppInfo appInfo, DownloadLog[] logs) throws IOException, JSONException
	{
		StringBuilder content = new StringBuilder();
		// The action carries no _id, so the server assigns one to each log document; the same
		// action line is reused for every log.
		String createActionString = actionLine("index", "logs", "log", null);
		DownloadLog lastForegroundLog = null;

		for (DownloadLog log : logs)
		{
			BulkLine line = new BulkLine();
			line.add("deviceId", deviceInfo.id);
			line.add("applicationId", appInfo.appId);
			line.add("created", Utils.getDateAsUTC(log.downloadDate, true));
			// For a code such as "HOT_MODULE_UPDATED", the part before the first underscore,
			// lowercased, gives moduleId "hot". The code and message are then replaced by a
			// formatted MODULE_UPDATED_V2 message.
			if (log.code.contains("_MODULE_UPDATED"))
			{
				// <MODULE_CODE>_MODULE_UPDATED
				// HOT_MODULE_UPDATED

				String moduleId = log.code.split("_")[0].toLowerCase();
				line.add("moduleId", moduleId);

				MsgPair msg;
				// With " -> " present, the description is read as three positional parts. For
				// "1.2.3 -> 1.2.4 -> DEVELOPMENT" this gives updatedFromVersion 1.2.3,
				// moduleVersion 1.2.4 and stage DEVELOPMENT, and the message is formatted from
				// moduleId and 1.2.4.
				if (log.description.contains(" -> "))
				{
					// "updatedFromVersion -> moduleVersion -> stage"
					// "1.2.3 -> 1.2.3 -> DEVELOPMENT"

					String[] parts = log.description.split(" -> ");
					line.add("updatedFromVersion", parts[0]);
					line.add("moduleVersion", parts[1]);
					line.add("stage", parts[2]);

					msg = Utils.format(Messages.MODULE_UPDATED_V2, moduleId, parts[1]);
				}
				else
				{
					// "moduleVersion"
					// "1.2.3"

					line.add("moduleVersion", log.description);

					msg = Utils.format(Messages.MODULE_UPDATED_V2, moduleId, log.description);
				}

				line.add("code", msg.code);
				line.add("message", msg.message);
			}
			else
			{
				line.add("message", log.description);
				line.add("code", log.code);
			}
			// The fields from here on are added to every log line, whether or not it is a module
			// log.
			line.add("processType", log.type.getValue());
			line.add("connectionType", InternetService.getInternetConnectionTypeString(log.internetConnectionType));
			line.add("status", log.status.name());
			line.add("osVersion", log.osVersion);
			line.add("osType", deviceInfo.osType);
			line.add("applicationVersion", log.applicationVersion);
			line.add("applicationStatus", APP_STATUS);

			// Marked as sent before the request goes out; the failure branch below clears the mark
			// again where needed.
			log.isSentToServer = true;
			// Because logs are walked in array order, the last foreground log wins, and its date
			// becomes lastUsage.
			if (log.code.equals(Messages.APPLICATION_IN_FOREGROUND.code))
			{
				lastForegroundLog = log;
			}

			content.append(createActionString);
			content.append(line.getLine());
		}

		// Adds an update action addressed by _id to the device document, carrying a partial doc
		// with only lastUsage. These lines come after all log lines.
		if ((lastForegroundLog != null) && (deviceServerId != null))
		{
			content.append(actionLine("update", "devices", "mobileDevice", deviceServerId));
			// The partial document is written by hand and reads { "doc" : {"lastUsage" : "<UTC
			// date>"} } followed by a newline.
			content.append("{ \"doc\" : " + "{\"lastUsage\" : \"");
			content.append(Utils.getDateAsUTC(lastForegroundLog.downloadDate, false));
			content.append("\"} }\n");
		}

		if ((lastForegroundLog != null) && (appServerId != null))
		{
			content.append(actionLine("update", "applications", "application", appServerId));
			content.append("{ \"doc\" : " + "{\"lastUsage\" : \"");
			content.append(Utils.getDateAsUTC(lastForegroundLog.downloadDate, false));
			content.append("\"} }\n");
		}

		// post throws HttpErrorException on any status of 300 or above, so this point is reached
		// only for a parsed 2xx-range reply.
		PostResponse<BulkOuterResult> postResponse = sendBulkPost(content.toString(), BulkOuterResult.class);
		if (!postResponse.response.errors)
		{
			Log.debug(TAG, "Logs created successfully on the server! total number of logs sent: {}", logs.length);
		}
		else
		{
			Log.debug(TAG, "Log creation is failed on the server! response: {}", postResponse.originalResponse);

			// Reset the isSentToServer field of the logs not created on the server
			for (int i = 0; i < logs.length; i++)
			{
				// Bulk reply items follow the order of the actions in the body. The log actions
				// come first, so item i belongs to logs[i], and its index result tells whether
				// that log was created.
				if (!postResponse.response.items[i].index.created)
				{
					logs[i].isSentToServer = false;
				}
			}
		}
	}

	/**
	 * Builds one bulk action line. For example, actionLine("update", "devices", "mobileDevice",
	 * "abc") returns { "update" : { "_index" : "devices", "_type" : "mobileDevice", "_id" : "abc"}
	 * } followed by a newline. A null id leaves out _id.
	 */
	private String actionLine(String action, String index, String type, String id)
	{
		StringBuilder result = new StringBuilder();
		result.append("{ \"");
		result.append(action);
		result.append("\" : { \"_index\" : \"");
		result.append(index);
		result.append("\", \"_type\" : \"");
		result.append(type);
		result.append("\"");
		if (id != null)
		{
			result.append(", \"_id\" : \"");
			result.append(id);
			result.append("\"");
		}
		result.append("} }\n");
		return result.toString();
	}

	/**
	 * Sends run acknowledgment to server immediately.
	 * @param status The operation status after the full running (download + update process)
	 */
	public void sendAcknowledgement(ResponseStatus status, int downloadTime, int updateTime, String errorMessage, UpdateType type, String statisticId)
	{
		// Times of zero or less and an empty error message leave their fields null, which marks
		// those statistics as having no information.
		ReportServerAcknowledgement ack = new ReportServerAcknowledgement();
		ack.status = status.name();
		if (downloadTime > 0)
		{
			ack.clientDownloadTime = (long) downloadTime;
		}

		if (updateTime > 0)
		{
			ack.clientUpdateTime = (long) updateTime;
		}

		if (!Utils.isNullOrEmpty(errorMessage))
		{
			ack.message = errorMessage;
		}

		ack.updateType = type.getValue();

		// With doc_as_upsert set, the _update request inserts this partial document as a new
		// statistic when no document with statisticId exists yet.
		DocUpsert<ReportServerAcknowledgement> paramsData = new DocUpsert<ReportServerAcknowledgement>();
		paramsData.doc = ack;

		// Every failure, including a non-2xx status or a parse error, is caught and logged, so
		// this method never throws to its caller.
		try
		{
			PostResponse<CreateResult> postResponse = sendPost(gson.toJson(paramsData), "updatestatistics/statistic/" + statisticId + "/_update", CreateResult.class);
			// Success is judged only by a zero failed-shard count in the update reply.
			if (postResponse.response._shards.failed == 0)
			{
				Log.debug(TAG, "Acknowledgement sent successfully on the server!");
			}
			else
			{
				Log.debug(TAG, "Acknowledgement sent is failed on the server! response: {}", postResponse.originalResponse);
			}
		}
		catch (Exception e)
		{
			Log.error(TAG, "Failed to send update acknowledgement", e);
		}
	}

	/**
	 * Finds the application document by its composite id, then creates it, or sends a partial
	 * update listing only the fields that differ. appServerId is set in both paths.
	 */
	public void syncAppInfo(DeviceInfo deviceInfo, AppInfo appInfo, List<Modules> lastSuccessedUpdateModules) throws IOException
	{
		/**
		 * The id value of the application document on the server is
		 * constructed from the device id and the application id.
		 */
		String applicationId = deviceInfo.id + "-" + appInfo.appId;

		Log.debug(TAG, "Syncing application with id: {}", applicationId);

		PostResponse<AppSearchResult> postResponse = getAppInfoFromServer(applicationId);
		// Only the first hit is used when the search returns several.
		if (postResponse.response.hits.total >= 1)
		{
			/**
			 * A record with that id exists on the server. If the client's and server's information
			 * differ, the update is carried out.
			 */
			appServerId = postResponse.response.hits.hits[0]._id;
			// Objects.equals lets a null push id on either side count as equal to null, while the
			// version comparison calls equals on the server value.
			boolean applicationVersionUpToDate = postResponse.response.hits.hits[0]._source.applicationVersion.equals(appInfo.appVersion);
			boolean pushNotificationIdUpToDate = Objects.equals(postResponse.response.hits.hits[0]._source.pushNotificationId, appInfo.pushNotificationId);
			boolean statusUpToDate = APP_STATUS.equals(postResponse.response.hits.hits[0]._source.status);

			// Each local module is looked up by name among the server modules. Its server created
			// date is carried over so that the full array sent in an update keeps it. Server
			// modules with no local counterpart do not change modulesUpToDate.
			boolean modulesUpToDate = true;
			Map<String, String> moduleCreatedDates = new HashMap<String, String>();
			for (Modules module : lastSuccessedUpdateModules)
			{
				String moduleUpdatedDate = Utils.getDateAsUTC(module.updatedOn);
				boolean exist = false;
				for (ServerModule existingModule : postResponse.response.hits.hits[0]._source.modules)
				{
					if (existingModule.name.equals(module.moduleId))
					{
						exist = true;
						moduleCreatedDates.put(module.moduleId, existingModule.created);

						if (!existingModule.version.equals(module.dbVersion))
						{
							/**
							 * The server document is updated, if the database version of the
							 * module on the server differs from the device's one.
							 */
							if (existingModule.created == null)
							{
								/**
								 * The created value of the module is missing on the server,
								 * so the module's updated date is used instead.
								 */
								moduleCreatedDates.put(module.moduleId, moduleUpdatedDate);
							}

							modulesUpToDate = false;
							Log.debug(TAG, "{} found on the server, but version mismatch!", module.moduleId);
						}
						// Stops at the first server module with a matching name.
						break;
					}
				}

				if (!exist)
				{
					modulesUpToDate = false;
					moduleCreatedDates.put(module.moduleId, moduleUpdatedDate);
					Log.debug(TAG, "{} not found on the server!", module.moduleId);
				}
			}

			if (!applicationVersionUpToDate)
			{
				Log.debug(TAG, "App already exists on the server, but applicationVersion mismatch, updating it!");
			}

			if (!pushNotificationIdUpToDate)
			{
				Log.debug(TAG, "App already exists on the server, but pushNotificationId mismatch, updating it!");
			}

			if (!statusUpToDate)
			{
				Log.debug(TAG, "App already exists on the server, but status missmatch, updating it!");
			}

			// The four flags are passed on, so updateAppInfoToServer fills in only the fields that
			// differ.
			if (!applicationVersionUpToDate || !pushNotificationIdUpToDate || !modulesUpToDate || !statusUpToDate)
			{
				updateAppInfoToServer(appInfo, lastSuccessedUpdateModules, appServerId, applicationVersionUpToDate, pushNotificationIdUpToDate, modulesUpToDate, moduleCreatedDates, statusUpToDate, APP_STATUS);
			}
			else
			{
				Log.debug(TAG, "App already exists on the server and up to date!");
			}

		}
		else
		{
			/**
			 * If a document with such an id does not exist on the server, a new one is created
			 * with the data queried by the client. The new identifier is returned by the server.
			 */
			Log.debug(TAG, "App is not exists on the server, creating it!");
			appServerId = sendAppInfoToServer(applicationId, deviceInfo, appInfo, lastSuccessedUpdateModules);
		}
	}

	/**
	 * Sends a partial update. Fields whose flag is true stay null, and updated is always set to
	 * the current time. When modules differ, the whole modules array is rebuilt from the local
	 * list, with created dates taken from moduleCreatedDates.
	 */
	private void updateAppInfoToServer(AppInfo appInfo, List<Modules> lastSuccessedUpdateModules, String id, boolean applicationVersionUpToDate, boolean pushNotificationIdUpToDate, boolean modulesUpToDate, Map<String, String> moduleCreatedDates, boolean statusUpToDate, String status) throws IOException
	{
		ServerAppInfo paramsData = new ServerAppInfo();
		paramsData.updated = Utils.getDateAsUTC(Utils.getCurrentDateString());
		if (!applicationVersionUpToDate)
		{
			paramsData.applicationVersion = appInfo.appVersion;
			paramsData.applicationUpdated = Utils.getDateAsUTC(appInfo.updatedOn);
		}
		if (!pushNotificationIdUpToDate)
		{
			paramsData.pushNotificationId = appInfo.pushNotificationId;
		}
		if (!modulesUpToDate)
		{
			List<ServerModule> modulesList = new ArrayList<ServerModule>();
			for (Modules module : lastSuccessedUpdateModules)
			{
				ServerModule serverModule = new ServerModule();
				serverModule.name = module.moduleId;
				serverModule.version = module.dbVersion;
				serverModule.created = moduleCreatedDates.get(module.moduleId); // The created value can be null
				String newValue = Utils.getDateAsUTC(module.updatedOn);
				// A date equal to DEFAULT_VALUE_DATE means no real update date, so updated stays
				// null for this module.
				if (!newValue.equals(FKMobileConstants.DEFAULT_VALUE_DATE))
				{
					serverModule.updated = newValue;
				}
				serverModule.stage = module.stage;
				modulesList.add(serverModule);
			}
			paramsData.modules = modulesList.toArray(new ServerModule[modulesList.size()]);
		}
		if (!statusUpToDate && (status != null))
		{
			paramsData.status = status;
		}

		DocUpdate<ServerAppInfo> paramsDataParent = new DocUpdate<ServerAppInfo>();
		paramsDataParent.doc = paramsData;

		PostResponse<CreateResult> postResponse = sendPost(gson.toJson(paramsDataParent), "applications/application/" + id + "/_update", CreateResult.class);
		// A reply whose result is not "updated" is only logged; unlike the create paths, this
		// method does not throw.
		if ("updated".equals(postResponse.response.result))
		{
			Log.debug(TAG, "App updated successfully on the server!");
		}
		else
		{
			Log.debug(TAG, "App update is failed on the server! response: {}", postResponse.originalResponse);
		}
	}

	/**
	 * created, updated and applicationUpdated all come from appInfo.updatedOn. The returned server
	 * _id becomes appServerId. A reply without created throws, which leaves appServerId unchanged.
	 */
	private String sendAppInfoToServer(String applicationId, DeviceInfo deviceInfo, AppInfo appInfo, List<Modules> lastSuccessedUpdateModules) throws IOException
	{
		ServerAppInfo serverApp = new ServerAppInfo();
		serverApp.deviceId = deviceInfo.id;
		serverApp.name = appInfo.appId;
		serverApp.pushNotificationId = appInfo.pushNotificationId;
		serverApp.applicationId = applicationId;
		serverApp.applicationVersion = appInfo.appVersion;
		serverApp.created = Utils.getDateAsUTC(appInfo.updatedOn);
		serverApp.updated = Utils.getDateAsUTC(appInfo.updatedOn);
		serverApp.applicationUpdated = Utils.getDateAsUTC(appInfo.updatedOn);
		serverApp.osType = deviceInfo.osType;
		serverApp.status = APP_STATUS;

		List<ServerModule> modulesList = new ArrayList<ServerModule>();
		for (Modules module : lastSuccessedUpdateModules)
		{
			ServerModule serverModule = new ServerModule();
			serverModule.name = module.moduleId;
			serverModule.version = module.dbVersion;

			String newValue = Utils.getDateAsUTC(module.updatedOn);
			// A module whose date is the DEFAULT_VALUE_DATE placeholder is sent without created
			// and updated.
			if (!newValue.equals(FKMobileConstants.DEFAULT_VALUE_DATE))
			{
				serverModule.created = newValue;
				serverModule.updated = newValue;
			}
			serverModule.stage = module.stage;

			modulesList.add(serverModule);
		}
		serverApp.modules = modulesList.toArray(new ServerModule[modulesList.size()]);

		PostResponse<CreateResult> postResponse = sendPost(gson.toJson(serverApp), "applications/application", CreateResult.class);
		if (postResponse.response.created)
		{
			Log.debug(TAG, "App created successfully on the server!");
			return postResponse.response._id;
		}
		else
		{
			throw new UpdatePluginException(FKMobileConstants.ERROR_WHILE_CREATING_DATA_ON_REPORT_SERVER, "App creation is failed on the server! response: " + postResponse.originalResponse);
		}
	}

	private PostResponse<AppSearchResult> getAppInfoFromServer(String applicationId) throws IOException
	{
		// Term match on the composite applicationId field, wrapped by setQueryParamsToWrapper.
		ApplicationSearch paramsData = new ApplicationSearch(applicationId);
		Query<ApplicationSearch> paramsDataParent = setQueryParamsToWrapper(paramsData);
		return sendPost(gson.toJson(paramsDataParent), "applications/_search", AppSearchResult.class);
	}

	/**
	 * Looks up the device by id, then updates it when only osVersion differs, or creates it.
	 * deviceServerId is set in both paths.
	 */
	public void syncDeviceInfo(DeviceInfo deviceInfo) throws IOException
	{
		Log.debug(TAG, "Syncing device with id: {}", deviceInfo.id);

        PostResponse<DeviceSearchResult> postResponse = getDeviceInfoFromServer(deviceInfo);
        if (postResponse.response.hits.total >= 1)
        {
            /**
             * A record with that id exists on the server. If the client's and server's information
             * differ, the update is carried out.
             */
            deviceServerId = postResponse.response.hits.hits[0]._id;

            // osVersion is the only field compared, so other local changes do not trigger an
            // update.
            if (!postResponse.response.hits.hits[0]._source.osVersion.equals(deviceInfo.osVersion))
            {
                /*
                 * The server document is updated, if the osVersion values differ.
                 */
                Log.debug(TAG, "Device already exists on the server, but osVersion mismatch, updating it!");
                updateDeviceInfoToServer(deviceInfo, deviceServerId);
            }
            else
            {
                Log.debug(TAG, "Device already exists on the server and up to date!");
            }
        }
        else
        {
            /*
             * If a document with such an id does not exist on the server, a new one is created with the data
             * queried by the client. The new identifier is returned by the server.
             */
            Log.debug(TAG, "Device is not exists on the server, creating it!");

            // sendDeviceInfoToServer serializes the caller's whole DeviceInfo, so its dates are
            // switched to UTC only for that call. The finally block restores the original strings
            // even when the request throws.
            String created = deviceInfo.created;
            String updated = deviceInfo.updated;
            deviceInfo.created = Utils.getDateAsUTC(deviceInfo.created);
            deviceInfo.updated = Utils.getDateAsUTC(deviceInfo.updated);
            try
            {
                deviceServerId = sendDeviceInfoToServer(deviceInfo);
            }
            finally
            {
                deviceInfo.created = created;
                deviceInfo.updated = updated;
            }
        }
	}

	/**
	 * Sends only osVersion and the updated date in UTC, as a partial doc. DocUpdate has no upsert
	 * flag, so the document must already exist.
	 */
	private void updateDeviceInfoToServer(DeviceInfo deviceInfo, String id) throws IOException
	{
		DeviceUpdate paramsData = new DeviceUpdate();
		paramsData.osVersion = deviceInfo.osVersion;
		paramsData.updated = Utils.getDateAsUTC(deviceInfo.updated);

		DocUpdate<DeviceUpdate> paramsDataParent = new DocUpdate<DeviceUpdate>();
		paramsDataParent.doc = paramsData;

		PostResponse<CreateResult> postResponse = sendPost(gson.toJson(paramsDataParent), "devices/mobileDevice/" + id + "/_update", CreateResult.class);
		if ("updated".equals(postResponse.response.result))
		{
			Log.debug(TAG, "Device updated successfully on the server!");
		}
		else
		{
			Log.debug(TAG, "Device update is failed on the server! response: {}", postResponse.originalResponse);
		}
	}

	private String sendDeviceInfoToServer(DeviceInfo deviceInfo) throws IOException
	{
		// The whole DeviceInfo is the document body, and the _id in the reply becomes
		// deviceServerId.
		PostResponse<CreateResult> postResponse = sendPost(gson.toJson(deviceInfo), "devices/mobileDevice", CreateResult.class);
		if (postResponse.response.created)
		{
			Log.debug(TAG, "Device created successfully on the server!");
			return postResponse.response._id;
		}
		else
		{
			throw new UpdatePluginException(FKMobileConstants.ERROR_WHILE_CREATING_DATA_ON_REPORT_SERVER, "Device creation is failed on the server! response data: " + postResponse.originalResponse);
		}
	}

    private PostResponse<DeviceSearchResult> getDeviceInfoFromServer(DeviceInfo deviceInfo) throws IOException
    {
        // Builds a term match on the device's id field.
        DeviceSearch paramsData = new DeviceSearch(deviceInfo.id);
        Query<DeviceSearch> paramsDataParent = setQueryParamsToWrapper(paramsData);
		return sendPost(gson.toJson(paramsDataParent), "devices/_search", DeviceSearchResult.class);
    }

	/**
	 * Nests the parameters as query, then constant_score, then filter, then term, so the search
	 * matches exactly without relevance scoring. For DeviceSearch("d1") the body nests {"id":"d1"}
	 * under those four keys.
	 */
	private <T> Query<T> setQueryParamsToWrapper(T paramsData)
	{
		Term<T> body = new Term<T>();
		body.term = paramsData;

		Filter<T> filter = new Filter<T>();
		filter.filter = body;

		ConstantScore<T> constantScore = new ConstantScore<T>();
		constantScore.constant_score = filter;

		Query<T> paramsDataParent = new Query<T>();
		paramsDataParent.query = constantScore;

		return paramsDataParent;
	}

	private <T> PostResponse<T> sendPost(String data, String action, Class<T> classOfT) throws IOException
	{
		// Prefixes a slash, so "devices/_search" becomes url + "/devices/_search".
		return post("/" + action, "application/json", data, classOfT);
	}

	private <T> PostResponse<T> sendBulkPost(String data, Class<T> classOfT) throws IOException
	{
		// The bulk body is newline-delimited JSON and not a single JSON document, so it is sent as
		// UTF-8 plain text.
		return post("/_bulk", "text/plain; charset=utf-8", data, classOfT);
	}

	/**
	 * Opens a fresh connection to url + action and writes the body as UTF-8. It reads the reply as
	 * a string, throws HttpErrorException carrying the body for any status of 300 or above, and
	 * otherwise parses the body into classOfT.
	 */
	private <T> PostResponse<T> post(String action, String type, String data, Class<T> classOfT) throws IOException
	{
		HttpURLConnection connection = null;

		try
		{
			URL request = new URL(url + action);
			connection = (HttpURLConnection) request.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", type);
			connection.setRequestProperty(FKMobileConstants.X_FK_DEVICE_ID, device.id);
			if (useSsl)
			{
				// NO_WRAP keeps the Base64 value on one line, which a header value requires.
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credential.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP));
			}
			connection.setConnectTimeout(FKMobileConstants.TIMEOUT_REPORT_SERVER);
			connection.setReadTimeout(FKMobileConstants.TIMEOUT_REPORT_SERVER);
			connection.connect();

			DataOutputStream output = new DataOutputStream(connection.getOutputStream());
			output.write(data.getBytes("UTF-8"));
			output.flush();
			output.close();

			int statusCode = connection.getResponseCode();
			// Statuses of 400 and above provide their body only through the error stream, and
			// reading the input stream for them would throw.
			String body = Utils.toString(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
			if (statusCode >= 300)
			{
				throw new HttpErrorException(request.toString(), statusCode, body);
			}

			return new PostResponse<T>(gson.fromJson(body, classOfT), body);
		}
		finally
		{
			// Runs whether the request succeeds or throws, so the connection is always released.
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Pairs the parsed reply with its raw body, and callers log the raw body when the server
	 * reports a failure.
	 */
	private static class PostResponse<T>
	{
		public T response;
		public String originalResponse;
		public String errorMessage;

		public PostResponse(String errorMessage)
		{
			this.errorMessage = errorMessage;
		}

		public PostResponse(T response, String originalResponse)
		{
			this.response = response;
			this.originalResponse = originalResponse;
		}
	}

	/**
	 * Body of an Elasticsearch _update request that also inserts the doc when the target id is
	 * absent.
	 */
	private static class DocUpsert<T>
	{
		public T doc;
		public boolean doc_as_upsert = true;
	}

	/**
	 * Body of a plain partial _update; only the non-null fields of doc are meant to change.
	 */
	private static class DocUpdate<T>
	{
		public T doc;
	}

	/**
	 * Its single field name is the term field matched against device documents.
	 */
	private static class DeviceSearch
	{
		public String id;

		public DeviceSearch(String id)
		{
			this.id = id;
		}
	}

	private static class DeviceUpdate
	{
		public String osVersion;
		public String updated;
	}

	private static class ApplicationSearch
	{
		public String applicationId;

		public ApplicationSearch(String applicationId)
		{
			this.applicationId = applicationId;
		}
	}

	private static class Query<T>
	{
		public ConstantScore<T> query;
	}

	private static class ConstantScore<T>
	{
		public Filter<T> constant_score;
	}

	private static class Filter<T>
	{
		public Term<T> filter;
	}

	private static class Term<T>
	{
		public T term;
	}

	/**
	 * Partial statistic document sent by sendAcknowledgement; status and updateType are always
	 * set.
	 */
	private static class ReportServerAcknowledgement
	{
		public String status;

		/** Statistics values (null means no information) */
		public Long clientDownloadTime;
		public Long clientUpdateTime;
		public String message;
		public String updateType;
	}

	/**
	 * Search reply for devices; _source reuses DeviceInfo, so syncDeviceInfo can read osVersion
	 * directly.
	 */
	private static class DeviceSearchResult
	{
		public Shards _shards;
		public boolean timed_out;
		public DeviceOuterHits hits;
		public int took;
	}

	private static class DeviceOuterHits
	{
		public int total;
		public double maxScore;
		public DeviceInnerHits[] hits;
	}

	private static class DeviceInnerHits
	{
		public String _index;
		public String _type;
		public String _id;
		public String _score;
		public DeviceInfo _source;
	}

	/**
	 * Search reply for applications; _source holds the stored ServerAppInfo with its modules
	 * array.
	 */
	private static class AppSearchResult
	{
		public Shards _shards;
		public boolean timed_out;
		public AppOuterHits hits;
		public int took;
	}

	private static class AppOuterHits
	{
		public int total;
		public double maxScore;
		public AppInnerHits[] hits;
	}

	private static class AppInnerHits
	{
		public String _index;
		public String _type;
		public String _id;
		public String _score;
		public ServerAppInfo _source;
	}

	/**
	 * errors is true when any item failed; items follow the order of actions in the bulk body.
	 */
	private static class BulkOuterResult
	{
		public boolean errors;
		public int took;
		public BulkInnerResult[] items;
		public String __response_statusCode;
	}

	/**
	 * Only the field named after the item's action is filled; log lines use index.
	 */
	private static class BulkInnerResult
	{
		public CreateResult update;
		public CreateResult delete;
		public CreateResult index;
		public CreateResult create;
	}

	/**
	 * Shared reply shape. The create paths read created and _id, the update paths read result, and
	 * the acknowledgement reads _shards.
	 */
	private static class CreateResult
	{
		public String _index;
		public String _type;
		public String _id;
		public int _version;
		public boolean created;
		public String result;
		public String status;
		public Shards _shards;
		public String __response_statusCode;
	}

	private static class Shards
	{
		public int total;
		public int successful;
		public int failed;
	}

	private static class ServerAppInfo
	{
		public String deviceId;
		public String name;
		public String applicationId;
		public String pushNotificationId;
		public String applicationVersion;
		public String created;
		public String updated;
		public String applicationUpdated;
		public String osType;
		public ServerModule[] modules;
		public String status;
	}

	private static class ServerModule
	{
		public String name;
		public String version;
		public String created;
		public String updated;
		public String stage;
	}

	/**
	 * org.json writes the object on a single line, which the newline-delimited bulk format needs;
	 * putting a null value leaves the key out.
	 */
	private static class BulkLine
	{
		private JSONObject object = new JSONObject();

		public void add(String name, String value) throws JSONException
		{
			object.put(name, value);
		}

		public String getLine()
		{
			return object.toString() + "\n";
		}
	}
}
