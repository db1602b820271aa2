// Stand-in for the fiscal register's driver (ATOL), written for this project so its code can run
// without the device. It simulates one register in memory and holds only what the app calls.
package ru.atol.drivers10.fptr;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A connection to one simulated register. The register itself (settings, shift, open receipt,
 * counters, cash) lives in a static holder, so a later new Fptr sees what an earlier one did.
 * The connection and the parameters belong to each instance: setParam values are consumed by the
 * next action, and getParam* reads what the last action answered.
 */
public class Fptr implements IFptr {
	// Parameter ids, as the app passes them.
	private static final int IN_RECEIPT_TYPE = 65545;	// 1 sale, 2 sale return
	private static final int IN_REPORT_TYPE = 65546;	// 0 close shift (Z), 1 X report
	private static final int IN_PAYMENT_TYPE = 65564;	// 0 cash, any other value is non-cash
	private static final int IN_PAYMENT_SUM = 65565;
	private static final int IN_TAX_TYPE = 65569;
	private static final int IN_QUERY_TYPE = 65587;	// 0 status, 14 shift state, 15 receipt state
	private static final int IN_CASH_SUM = 65613;
	private static final int IN_FN_QUERY_TYPE = 65622;	// 1 exchange status with the OFD
	private static final int IN_PRICE = 65632;
	private static final int IN_QUANTITY = 65633;
	private static final int OUT_DATE_TIME = 65590;
	private static final int OUT_SHIFT_STATE = 65592;	// 0 closed, 1 open, 2 expired
	private static final int OUT_DOCUMENT_NUMBER = 65598;
	private static final int OUT_UNSENT_COUNT = 65625;
	private static final int OUT_DOCUMENT_CLOSED = 65644;
	private static final int OUT_DOCUMENT_PRINTED = 65709;

	private static final int SHIFT_CLOSED = 0;
	private static final int SHIFT_OPEN = 1;
	private static final int SHIFT_EXPIRED = 2;
	private static final long SHIFT_LENGTH = 24L * 60 * 60 * 1000;

	private static final int ERR_NO_SETTINGS = 1;
	private static final int ERR_NOT_OPENED = 2;
	private static final int ERR_NO_PARAM = 3;
	private static final int ERR_BAD_PARAM = 4;
	private static final int ERR_SHIFT_CLOSED = 5;
	private static final int ERR_SHIFT_EXPIRED = 6;
	private static final int ERR_RECEIPT_OPEN = 7;
	private static final int ERR_NO_RECEIPT = 8;
	private static final int ERR_UNDERPAID = 9;
	private static final int ERR_NO_CASH = 10;

	private static final String DEFAULT_SETTINGS = "{\"port\":\"usb\"}";

	/** The one simulated register. */
	private static final class Device {
		String settings;
		boolean shiftOpen;
		long shiftOpenedAt;
		boolean receiptOpen;
		int receiptType;
		long receiptNumber;
		double receiptTotal;
		double receiptPaid;
		double receiptCash;
		long lastDocument;
		long unsent;
		Date oldestUnsent;
		double cash;
	}

	private static final Device device = new Device();

	private boolean opened;
	private final Map<Integer, Object> in = new HashMap<>();
	private final Map<Integer, Object> out = new HashMap<>();
	private int errorCode;
	private String errorDescription = "Ошибок нет";

	public Fptr(Context context) {
	}

	public String getSettings() {
		return (device.settings != null) ? device.settings : DEFAULT_SETTINGS;
	}

	public int setSettings(String settings) {
		if ((settings == null) || (settings.trim().length() == 0)) return fail(ERR_NO_SETTINGS, "Не заданы настройки подключения");
		device.settings = settings;
		return ok();
	}

	public int open() {
		if (device.settings == null) return fail(ERR_NO_SETTINGS, "Не заданы настройки подключения");
		opened = true;
		return ok();
	}

	public int close() {
		opened = false;
		return ok();
	}

	public void destroy() {
		opened = false;
		in.clear();
		out.clear();
	}

	public int errorCode() {
		return errorCode;
	}

	public String errorDescription() {
		return errorDescription;
	}

	public void setParam(int id, String value) {
		in.put(id, value);
	}

	public void setParam(int id, int value) {
		in.put(id, value);
	}

	public void setParam(int id, double value) {
		in.put(id, value);
	}

	public boolean getParamBool(int id) {
		Object value = out.get(id);
		if (value instanceof Boolean) return (Boolean) value;
		return (value instanceof Number) && (((Number) value).longValue() != 0);
	}

	public long getParamInt(int id) {
		Object value = out.get(id);
		if (value instanceof Number) return ((Number) value).longValue();
		return Boolean.TRUE.equals(value) ? 1 : 0;
	}

	public Date getParamDateTime(int id) {
		Object value = out.get(id);
		return (value instanceof Date) ? (Date) value : null;
	}

	public int operatorLogin() {
		if (!start()) return -1;
		return ok();
	}

	public int queryData() {
		if (!start()) return -1;
		Number type = number(IN_QUERY_TYPE);
		if (type == null) return fail(ERR_NO_PARAM, "Не задан тип запроса");
		switch (type.intValue()) {
			case 0:
				out.put(OUT_SHIFT_STATE, shiftState());
				out.put(OUT_DOCUMENT_NUMBER, device.lastDocument);
				break;
			case 14:
				out.put(OUT_SHIFT_STATE, shiftState());
				break;
			case 15:
				out.put(OUT_DOCUMENT_NUMBER, device.receiptOpen ? device.receiptNumber : device.lastDocument);
				break;
			default:
				return fail(ERR_BAD_PARAM, "Неподдерживаемый тип запроса");
		}
		return ok();
	}

	public int fnQueryData() {
		if (!start()) return -1;
		Number type = number(IN_FN_QUERY_TYPE);
		if (type == null) return fail(ERR_NO_PARAM, "Не задан тип запроса");
		if (type.intValue() != 1) return fail(ERR_BAD_PARAM, "Неподдерживаемый тип запроса");
		out.put(OUT_UNSENT_COUNT, device.unsent);
		out.put(OUT_DATE_TIME, (device.oldestUnsent != null) ? device.oldestUnsent : new Date());
		return ok();
	}

	public int checkDocumentClosed() {
		if (!start()) return -1;
		out.put(OUT_DOCUMENT_CLOSED, !device.receiptOpen);
		out.put(OUT_DOCUMENT_PRINTED, true);
		return ok();
	}

	public int continuePrint() {
		if (!start()) return -1;
		return ok();
	}

	public int openReceipt() {
		if (!start()) return -1;
		Number type = number(IN_RECEIPT_TYPE);
		if (type == null) return fail(ERR_NO_PARAM, "Не задан тип чека");
		if ((type.intValue() != 1) && (type.intValue() != 2)) return fail(ERR_BAD_PARAM, "Неподдерживаемый тип чека");
		if (!canStartDocument()) return -1;
		openShiftIfClosed();
		device.receiptOpen = true;
		device.receiptType = type.intValue();
		device.receiptNumber = device.lastDocument + 1;
		device.receiptTotal = 0;
		device.receiptPaid = 0;
		device.receiptCash = 0;
		return ok();
	}

	public int registration() {
		if (!start()) return -1;
		if (!device.receiptOpen) return fail(ERR_NO_RECEIPT, "Чек не открыт");
		Number price = number(IN_PRICE);
		Number quantity = number(IN_QUANTITY);
		if ((price == null) || (quantity == null) || (number(IN_TAX_TYPE) == null)) return fail(ERR_NO_PARAM, "Не задана цена, количество или налог");
		device.receiptTotal += cents(price.doubleValue() * quantity.doubleValue()) / 100.0;
		return ok();
	}

	public int payment() {
		if (!start()) return -1;
		if (!device.receiptOpen) return fail(ERR_NO_RECEIPT, "Чек не открыт");
		Number type = number(IN_PAYMENT_TYPE);
		Number sum = number(IN_PAYMENT_SUM);
		if ((type == null) || (sum == null)) return fail(ERR_NO_PARAM, "Не задан тип или сумма оплаты");
		device.receiptPaid += sum.doubleValue();
		if (type.intValue() == 0) device.receiptCash += sum.doubleValue();
		return ok();
	}

	public int closeReceipt() {
		if (!start()) return -1;
		if (!device.receiptOpen) return fail(ERR_NO_RECEIPT, "Чек не открыт");
		if (cents(device.receiptPaid) < cents(device.receiptTotal)) return fail(ERR_UNDERPAID, "Оплата меньше суммы чека");
		if (device.receiptType == 1) {
			// change is given from the cash
			device.cash += device.receiptCash - Math.max(0, device.receiptPaid - device.receiptTotal);
		} else {
			device.cash -= device.receiptCash;
		}
		device.receiptOpen = false;
		newDocument(true);
		return ok();
	}

	public int cancelReceipt() {
		if (!start()) return -1;
		if (!device.receiptOpen) return fail(ERR_NO_RECEIPT, "Чек не открыт");
		device.receiptOpen = false;
		return ok();
	}

	public int report() {
		if (!start()) return -1;
		Number type = number(IN_REPORT_TYPE);
		if (type == null) return fail(ERR_NO_PARAM, "Не задан тип отчета");
		if (device.receiptOpen) return fail(ERR_RECEIPT_OPEN, "Открыт чек");
		if (type.intValue() == 0) {
			if (!device.shiftOpen) return fail(ERR_SHIFT_CLOSED, "Смена закрыта");
			device.shiftOpen = false;
			newDocument(true);
		} else if (type.intValue() == 1) {
			newDocument(false);
		} else {
			return fail(ERR_BAD_PARAM, "Неподдерживаемый тип отчета");
		}
		return ok();
	}

	public int cashIncome() {
		if (!start()) return -1;
		Number sum = number(IN_CASH_SUM);
		if (sum == null) return fail(ERR_NO_PARAM, "Не задана сумма");
		if (sum.doubleValue() <= 0) return fail(ERR_BAD_PARAM, "Неверная сумма");
		if (!canStartDocument()) return -1;
		openShiftIfClosed();
		device.cash += sum.doubleValue();
		newDocument(false);
		return ok();
	}

	public int cashOutcome() {
		if (!start()) return -1;
		Number sum = number(IN_CASH_SUM);
		if (sum == null) return fail(ERR_NO_PARAM, "Не задана сумма");
		if (sum.doubleValue() <= 0) return fail(ERR_BAD_PARAM, "Неверная сумма");
		if (!canStartDocument()) return -1;
		if (cents(sum.doubleValue()) > cents(device.cash)) return fail(ERR_NO_CASH, "Недостаточно наличных в кассе");
		openShiftIfClosed();
		device.cash -= sum.doubleValue();
		newDocument(false);
		return ok();
	}

	/** Clears the last answer and checks the connection; false means the error is already set. */
	private boolean start() {
		out.clear();
		if (opened) return true;
		fail(ERR_NOT_OPENED, "Соединение не установлено");
		return false;
	}

	/** A receipt or a cash operation needs no open receipt and a shift that has not expired. */
	private boolean canStartDocument() {
		if (device.receiptOpen) {
			fail(ERR_RECEIPT_OPEN, "Открыт чек");
			return false;
		}
		if (shiftState() == SHIFT_EXPIRED) {
			fail(ERR_SHIFT_EXPIRED, "Смена превысила 24 часа");
			return false;
		}
		return true;
	}

	/** The app never opens a shift itself: the first receipt or cash operation opens it. */
	private static void openShiftIfClosed() {
		if (device.shiftOpen) return;
		device.shiftOpen = true;
		device.shiftOpenedAt = System.currentTimeMillis();
		newDocument(true);
	}

	/** Fiscal documents (receipts, shift opening and closing) wait to be sent to the OFD. */
	private static void newDocument(boolean fiscal) {
		device.lastDocument++;
		if (!fiscal) return;
		if (device.unsent == 0) device.oldestUnsent = new Date();
		device.unsent++;
	}

	private static int shiftState() {
		if (!device.shiftOpen) return SHIFT_CLOSED;
		return (System.currentTimeMillis() - device.shiftOpenedAt >= SHIFT_LENGTH) ? SHIFT_EXPIRED : SHIFT_OPEN;
	}

	private static long cents(double sum) {
		return Math.round(sum * 100);
	}

	private Number number(int id) {
		Object value = in.get(id);
		return (value instanceof Number) ? (Number) value : null;
	}

	private int ok() {
		in.clear();
		errorCode = 0;
		errorDescription = "Ошибок нет";
		return 0;
	}

	private int fail(int code, String description) {
		in.clear();
		errorCode = code;
		errorDescription = description;
		return -1;
	}
}
