// Stand-in for the redeem-code SDK's queued webservice task.
package com.sdk.core.common;

public interface Task extends Runnable {
	String getWebserviceName();
}
