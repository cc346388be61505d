package org.melnotra.sqltools_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {

	static AlertDialog enterKey(String key) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.passKey)).setText(key);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void firstStartCreatesTheKeyAndLaterStartsCheckIt() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog create = enterKey("secret");
		assertFalse(create.isShowing());
		String stored = first.get().getPreferences(Context.MODE_PRIVATE).getString("AESKEY_SET", "");
		assertEquals("OK", AESHelper.decrypt("secret", stored));
		first.pause().stop().destroy();

		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog wrong = enterKey("guess");
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(wrong, again);
		assertTrue(again.isShowing());
		enterKey("secret");
		assertFalse(again.isShowing());
	}
}
