/*
 * Listener for update progress: a start call per module, one call per incremental table operation
 * with its row cursor, and separate finish calls for incremental updates, which receive the module
 * database, and for full updates, which receive the module ID.
 */
package no.dordano.fkmobile.plugin.android;

import android.database.Cursor;

import no.dordano.fkmobile.plugin.android.db.ModuleDatabase;
import no.dordano.fkmobile.plugin.android.entity.system.UpdateType;
import no.dordano.fkmobile.plugin.android.incremental.OperationType;
import no.dordano.fkmobile.plugin.android.incremental.TableUpdate;

public interface UpdateProcessor
{
	void onUpdateStarted(UpdateType updateType, String moduleId);
	
	void onIncrementalOperation(UpdateType updateType, String moduleId, TableUpdate tableUpdate, OperationType operationType, Cursor cursor);
	
	void onIncrementalUpdateFinished(UpdateType updateType, ModuleDatabase moduleDatabase);
	
	void onFullUpdateFinished(UpdateType updateType, String moduleId);
}
