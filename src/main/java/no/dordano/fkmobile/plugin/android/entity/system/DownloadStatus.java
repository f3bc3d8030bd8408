/*
 * Four download states. optionalValueOf returns null for null and otherwise calls valueOf, which
 * throws on unknown names.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

public enum DownloadStatus {
	PAUSED, CANCELLED, FAILED, FINISHED;
	
	public static DownloadStatus optionalValueOf(String name) {
		
		if (name == null) return null;
		
		  return DownloadStatus.valueOf(name);
		
		}

}
