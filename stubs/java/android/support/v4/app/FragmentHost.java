// Stands in for part of the support library's fragment machinery (the support library is not served by any
// reachable registry at a version with the APIs the code calls): the platform fragment that carries one
// android.support.v4.app.Fragment through the activity's android.app.FragmentManager. It extends the platform
// DialogFragment so that a support DialogFragment gets its dialog from the platform; for every other fragment
// the dialog is switched off and it behaves as a plain platform fragment.
package android.support.v4.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Forwards the platform fragment's callbacks to its support Fragment owner, calling the owner
 * after super while starting up and before super while tearing down. It saves the owner's class
 * name so that, when the platform re-creates this host from saved state, onCreate can rebuild the
 * owner through its public no-argument constructor. The platform dialog is kept only when the
 * owner is a support DialogFragment.
 */
public class FragmentHost extends android.app.DialogFragment {

    private static final String KEY_CLASS = "android:support:fragment";

    Fragment owner;

    /** Used by the platform when it re-creates the fragment from saved state; the owner comes back in onCreate. */
    public FragmentHost() {
    }

    FragmentHost(Fragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (owner != null) {
            owner.onAttach(context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (owner == null) {
            try {
                Class<?> ownerClass = Class.forName(savedInstanceState.getString(KEY_CLASS));
                owner = (Fragment) ownerClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("Unable to re-create support fragment", e);
            }
            owner.mHost = this;
            owner.onAttach(getContext());
        }
        if (!(owner instanceof DialogFragment)) {
            setShowsDialog(false);
        }
        owner.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return owner.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        owner.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        owner.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        owner.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        owner.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CLASS, owner.getClass().getName());
        owner.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        owner.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        owner.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        owner.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        owner.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        owner.onDetach();
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        owner.onHiddenChanged(hidden);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        owner.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        owner.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        owner.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        owner.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        owner.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return owner.onOptionsItemSelected(item);
    }

    void superCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((DialogFragment) owner).onDismiss(dialog);
    }

    void superDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public String toString() {
        return String.valueOf(owner);
    }
}
