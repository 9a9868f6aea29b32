// Stands in for the support library's android.support.v4.app.DialogFragment (the support library is not served
// by any reachable registry at a version with the APIs the code calls); its FragmentHost is a platform
// DialogFragment, which makes and shows the dialog.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {

    public static final int STYLE_NO_FRAME = android.app.DialogFragment.STYLE_NO_FRAME;

    public void setStyle(int style, int theme) {
        mHost.setStyle(style, theme);
    }

    public Dialog getDialog() {
        return mHost.getDialog();
    }

    public void show(FragmentManager manager, String tag) {
        mHost.show(manager.mPlatform, tag);
    }

    public void dismiss() {
        mHost.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mHost.superDismiss(dialog);
    }
}
