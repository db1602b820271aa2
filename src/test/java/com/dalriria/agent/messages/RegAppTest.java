/*
 * Tests the registration QR screen for client 100. The screen fetches a token from the local HTTPS
 * server and preselects the point, contract, firm and stock. Changing a choice lets the user
 * regenerate the code. Each code is decoded from the ImageView bitmap with ZXing and compared with
 * the expected link, so changes to defaults or to parameter encoding show up in the full URL.
 */
package com.dalriria.agent.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalriria.agent.Activity.RegAppActivity;
import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.R;
import com.dalriria.stub.PhotoServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Задание 2: QR для приложения «Заказ» — токен с get_token.php, выбор точки/договора/фирмы/склада/типа цен, QR ссылки
@RunWith(RobolectricTestRunner.class)
public class RegAppTest {
	/**
	 * Started inside the test and stopped in tearDown; stays null if the test fails before
	 * starting it.
	 */
	private PhotoServer server;

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	// так RegAppActivity открывает меню клиента в ClientsActivity ("QR-код для приложения Заказ")
	static RegAppActivity open(int magazin) {
		// The main activity is built first and used as the context for the screen's intent.
		mainActivity main = Robolectric.buildActivity(mainActivity.class).setup().get();
		Intent intent = new Intent(main, RegAppActivity.class).putExtra("client_name", "ООО Ромашка")
				.putExtra("client_extid", 100).putExtra("magazin_extid", magazin).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return Robolectric.buildActivity(RegAppActivity.class, intent).setup().get();
	}

	static String qr(RegAppActivity reg) throws Exception {
		// Waits for the generated image, reads its ARGB pixels and decodes them with ZXing. It
		// then clears the view so the next call waits for a freshly generated code.
		Rows.waitFor(() -> ((ImageView) reg.findViewById(R.id.regapp_img)).getDrawable() != null);
		Bitmap b = ((BitmapDrawable) ((ImageView) reg.findViewById(R.id.regapp_img)).getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		((ImageView) reg.findViewById(R.id.regapp_img)).setImageDrawable(null);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))))
				.getText();
	}

	/**
	 * Opens the chooser dialog behind a table row and picks the item at the given position.
	 */
	static void choose(RegAppActivity reg, int row, int item) {
		reg.findViewById(row).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void tokenChoicesAndQrOfTheUrl() throws Exception {
		Rows.put(RuntimeEnvironment.getApplication());
		server = Rows.server();
		// Point 12 is passed in the intent, so the kiosk is preselected.
		RegAppActivity reg = open(12);
		assertEquals("ООО Ромашка", ((TextView) reg.findViewById(R.id.client_name)).getText().toString());
		assertEquals("7701234567", ((TextView) reg.findViewById(R.id.editText_inn)).getText().toString());
		// точка из списка клиентов, основной договор, единственная фирма, склад агента
		assertEquals("Киоск у вокзала", ((TextView) reg.findViewById(R.id.textView_magazinValue)).getText().toString());
		assertEquals("Договор основной", ((TextView) reg.findViewById(R.id.textView_contractValue)).getText().toString());
		assertEquals("Фирма Альфа", ((TextView) reg.findViewById(R.id.textView_firmValue)).getText().toString());
		assertEquals("Основной склад", ((TextView) reg.findViewById(R.id.textView_stockValue)).getText().toString());

		String first = qr(reg);
		// Producing the first code needs the token request. The token is 32 hex digits between
		// "&rc=" and the next parameter.
		assertTrue(server.requests.contains("GET images.agentapp.example /get_token.php"));
		Matcher m = Pattern.compile("&rc=([0-9a-f]{32})&").matcher(first);
		assertTrue(first, m.find());
		String token = m.group(1);
		// Defaults: contract 21 has principal 1, and firm 31 is the only firm with onlypko 0.
		// Stock 1 comes from the agent row, and pricelist 0 means none is chosen yet. Phone and
		// address are empty.
		assertEquals("http://reg.agentapp.example/#/?id=4711&rc=" + token + "&client=100&magazin=12&contract=21&firm=31"
				+ "&stock=1&pricelist=0&agent=42&inn=7701234567&phone=&address=", first);

		// тип цен (базовая агента не предлагается), склад, точка в два шага, телефон и адрес
		choose(reg, R.id.tableRow_pricelist, 1);
		assertEquals("Розница", ((TextView) reg.findViewById(R.id.textView_pricelistValue)).getText().toString());
		// After a change, button_img appears so the code can be regenerated.
		assertEquals(View.VISIBLE, reg.findViewById(R.id.button_img).getVisibility());
		choose(reg, R.id.tableRow_stock, 1);
		reg.findViewById(R.id.button_img).performClick();
		String second = qr(reg);
		// Choosing a point takes two dialogs: item 1, then item 0, ending on point 11. The change
		// hides the old code.
		choose(reg, R.id.tableRow_magazin, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Магазин на Ленина", ((TextView) reg.findViewById(R.id.textView_magazinValue)).getText().toString());
		assertEquals(View.GONE, reg.findViewById(R.id.regapp_img).getVisibility());
		((TextView) reg.findViewById(R.id.editText_phone)).setText("+7 900 123-45-67");
		((TextView) reg.findViewById(R.id.editText_address)).setText("Тверь, Ленина 1");
		reg.findViewById(R.id.button_img).performClick();
		// The token stays the same. Phone and address are form-encoded as UTF-8: "+" becomes %2B,
		// spaces become "+", the comma %2C, and Cyrillic letters become their byte escapes.
		assertEquals("http://reg.agentapp.example/#/?id=4711&rc=" + token + "&client=100&magazin=11&contract=21&firm=31"
				+ "&stock=2&pricelist=3&agent=42&inn=7701234567&phone=%2B7+900+123-45-67&address=%D0%A2%D0%B2%D0%B5%D1%80%D1%8C%2C+%D0%9B%D0%B5%D0%BD%D0%B8%D0%BD%D0%B0+1",
				qr(reg));
		// The second code, made before the point change, already carried stock 2 and pricelist 3.
		assertTrue(second.contains("&stock=2&pricelist=3&"));
	}
}
