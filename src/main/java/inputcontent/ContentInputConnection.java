package inputcontent;

import app.core.InputContentWrapper;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

/**
 * Input connection that offers committed content to the adapter before the wrapped connection.
 */
public final class ContentInputConnection extends InputConnectionWrapper {
	public final TypedAdapter adapter;

	public ContentInputConnection(InputConnection inputConnection, TypedAdapter adapter) {
		// false fixes the wrapped target so it cannot be replaced later.
		super(inputConnection, false);
		this.adapter = adapter;
	}

	@Override
	public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
		InputContentWrapper content = null;
		// content stays null below API 25 or when no info is given.
		if (inputContentInfo != null && Build.VERSION.SDK_INT >= 25) {
			InputContentInfoWrapper infoWrapper = new InputContentInfoWrapper(inputContentInfo);
			content = new InputContentWrapper(infoWrapper, 10);
		}
		// The wrapped connection gets the original info, flags and options only when the adapter
		// returns false.
		if (this.adapter.insertContent(content, flags, opts)) {
			return true;
		}
		return super.commitContent(inputContentInfo, flags, opts);
	}
}
