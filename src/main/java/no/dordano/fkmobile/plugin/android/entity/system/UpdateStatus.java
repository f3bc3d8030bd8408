package no.dordano.fkmobile.plugin.android.entity.system;

public enum UpdateStatus {
	FINISHED,
	/**
	 * First sync was started. Time out exception did occur before finish.
	 */
	FIRST_UPDATE_TIMED_OUT,
	/**
	 * Linked to resume data. If resume data is available then
	 * a foreground update can be started by the user again.
	 */
	FOREGROUND_UPDATE_NEEDED;

	/**
	 * A null name maps to null. Any other name that matches no constant throws
	 * IllegalArgumentException.
	 */
	public static UpdateStatus optionalValueOf(String s) {
		return s != null ? valueOf(s) : null;
	}
}
