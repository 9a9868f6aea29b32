/*
 * Named integer constants, 2 through 10, available to any class that references or implements the
 * interface.
 */
package com.belrito.android.common.view;

public interface LeftDrawerItems 
{
	int WEB_LINKS = 2;
	int TEST_CALL = 3;
	int CALL_SETTINGS = 4;
	int APPLICATION_PREFERENCES = 5;
	int QUEUES = 6;
	int ABOUT = 7;
	int HELP = 8;
	int UPDATE_EMERGENCY_LOCATION = 9;
	int EXTERNAL_LINK = 10;
}
