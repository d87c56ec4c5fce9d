/*
 * Three system message info kinds, with a lookup by name that ignores case.
 */
package com.zalrebex.zangj.core.model.sms.enums;

public enum SystemMsgInfoType {
	INVITE, INVITE_RESPONSE, COMPLIED;

	/**
	 * Returns null for null, empty or unknown names; for example "invite" gives INVITE and "foo"
	 * gives null.
	 */
	public static SystemMsgInfoType fromString(String typeName) {
		SystemMsgInfoType ret = null;
		if (typeName != null && !typeName.isEmpty()) {
			for (SystemMsgInfoType type : SystemMsgInfoType.values()) {
				if (type.name().equalsIgnoreCase(typeName)) {
					ret = type;
					break;
				}
			}
		}
		return ret;
	}
}
