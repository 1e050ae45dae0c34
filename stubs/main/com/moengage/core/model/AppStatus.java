// Stand-in for the engagement SDK's app status type (AppStatus): what MoEHelper.setAppStatus reports.
package com.moengage.core.model;

public enum AppStatus {
	INSTALL,
	UPDATE
}
