// Stand-in for the fiscal register's driver (ATOL), written for this project so its code can run
// without the device. It holds only the members the app calls.
package ru.atol.drivers10.fptr;

import java.util.Date;

/**
 * One connection to the register. Every int action returns 0 on success and a value below 0 on
 * failure; errorCode() and errorDescription() then tell what went wrong. Parameters are passed by
 * id: setParam before an action, getParam* after it.
 */
public interface IFptr {
	String getSettings();
	int setSettings(String settings);
	int open();
	int close();
	void destroy();

	int errorCode();
	String errorDescription();

	void setParam(int id, String value);
	void setParam(int id, int value);
	void setParam(int id, double value);
	boolean getParamBool(int id);
	long getParamInt(int id);
	Date getParamDateTime(int id);

	int operatorLogin();
	int queryData();
	int fnQueryData();
	int checkDocumentClosed();
	int continuePrint();
	int openReceipt();
	int registration();
	int payment();
	int closeReceipt();
	int cancelReceipt();
	int report();
	int cashIncome();
	int cashOutcome();
}
