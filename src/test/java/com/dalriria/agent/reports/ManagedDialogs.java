package com.dalriria.agent.reports;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// Управляемые диалоги как на устройстве: ShadowActivity зовет только onCreateDialog(int), а экраны
// списков переопределяют onCreateDialog(int, Bundle) и onPrepareDialog(int, Dialog, Bundle).
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject private Activity activity;
	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		try {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
				create.setAccessible(true);
				dialog = (Dialog) create.invoke(activity, id, args);
				if (dialog == null) return false;
				dialog.create();
				dialogs.put(id, dialog);
			}
			Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
			prepare.setAccessible(true);
			prepare.invoke(activity, id, dialog, args);
			dialog.show();
			return true;
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Implementation
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	protected void dismissDialog(int id) {
		dialogs.get(id).dismiss();
	}
}
