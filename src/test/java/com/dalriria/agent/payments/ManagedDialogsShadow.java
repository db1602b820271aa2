package com.dalriria.agent.payments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

// Robolectric's showDialog(id) asks only onCreateDialog(int)/onPrepareDialog(int, Dialog); Android
// asks the Bundle forms, which the list screens override. This hands the call on as Android does.
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
	@RealObject
	private Activity real;
	private boolean inner;

	@Implementation
	protected Dialog onCreateDialog(int id) {
		if (inner) return null;
		return (Dialog) bundleForm("onCreateDialog", new Class<?>[] {int.class, Bundle.class}, id, null);
	}

	@Implementation
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (inner) {
			dialog.setOwnerActivity(real);
			return;
		}
		// Android's showDialog builds the dialog's views (dispatchOnCreate) before onPrepareDialog
		dialog.create();
		bundleForm("onPrepareDialog", new Class<?>[] {int.class, Dialog.class, Bundle.class}, id, dialog, null);
	}

	private Object bundleForm(String name, Class<?>[] types, Object... args) {
		inner = true;
		try {
			Method m = Activity.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(real, args);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
		} finally {
			inner = false;
		}
	}
}
