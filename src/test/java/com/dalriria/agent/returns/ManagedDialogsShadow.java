package com.dalriria.agent.returns;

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

// showDialog как в Android: onCreateDialog(int, Bundle), dispatchOnCreate, onPrepareDialog(int, Dialog, Bundle).
// ShadowActivity вызывает только onCreateDialog(int), а экраны возвратов переопределяют вариант с Bundle.
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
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
