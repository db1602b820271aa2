package com.dalriria.agent;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

// Стоит вместо showDialog из ShadowActivity: тот зовёт только onCreateDialog(int), а Android (и экраны)
// идёт через onCreateDialog(int, Bundle) и onPrepareDialog(int, Dialog, Bundle); так открываются диалоги всех списков.
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog d = dialogs.get(id);
		if (d == null) {
			d = ReflectionHelpers.callInstanceMethod(real, "onCreateDialog", from(int.class, id), from(Bundle.class, args));
			if (d == null) return false;
			ReflectionHelpers.callInstanceMethod(d, "dispatchOnCreate", from(Bundle.class, null));
			dialogs.put(id, d);
		}
		ReflectionHelpers.callInstanceMethod(real, "onPrepareDialog", from(int.class, id), from(Dialog.class, d), from(Bundle.class, args));
		d.show();
		return true;
	}
}
