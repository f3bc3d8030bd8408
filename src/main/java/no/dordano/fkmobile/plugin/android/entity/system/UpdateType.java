/*
 * Enumerates update kinds, each with an integer code stored by UpdateLog and a text value. parse
 * turns a stored code back into its constant, or returns null when none matches.
 */
package no.dordano.fkmobile.plugin.android.entity.system;

public enum UpdateType {

	MANUAL(1, "MANUAL"),
	AUTOMATIC(2, "FOREGROUND"),
	BACKGROUND(3, "BACKGROUND"),
	FORCED(9, "FORCED");
	
	private int code;
	private String value;
	
	private UpdateType(int code, String value) {
		this.code = code;
		this.value = value;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getValue() {
		return value;
	}
	
	public static UpdateType parse(int code) {
		for(UpdateType type : UpdateType.values()) {
			if(type.code == code) {
				return type;
			}
		}
		
		return null;
	}
}
