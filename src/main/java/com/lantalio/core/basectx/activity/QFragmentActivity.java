/*
 * Serves as the base activity and also as a general host for fragments. startFragment puts a
 * fragment's class name into a new intent to this class. onCreate reads that name back and shows a
 * new instance of the fragment as the activity's whole content. Without the extra, the content is
 * left for the subclass to set.
 */
package com.lantalio.core.basectx.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base activity of the framework. Started with a fragment class name in its intent, it shows a
 * new instance of that fragment as its content; otherwise it leaves the content to its subclass.
 */
public class QFragmentActivity extends Activity {

    /**
     * The intent extra key that carries the fully qualified fragment class name.
     */
    private static final String FRAGMENT_CLASS = "q_fragment_class";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fragmentClass = getIntent().getStringExtra(FRAGMENT_CLASS);
        // On a re-creation, the FragmentManager restores the fragment by itself. Adding it again
        // here when savedInstanceState is not null would put a second copy on screen.
        if (fragmentClass != null && savedInstanceState == null) {
            // Fragment.instantiate needs a public no-argument constructor. It throws a runtime
            // exception if the class cannot be found or built.
            Fragment fragment = Fragment.instantiate(this, fragmentClass);
            // Replacing android.R.id.content makes the fragment fill the activity's content area.
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    /**
     * Opens the fragment in a new QFragmentActivity; the bundle becomes that activity's intent
     * extras.
     */
    public void startFragment(Class<? extends Fragment> clazz, Bundle bundle) {
        Intent intent = new Intent(this, QFragmentActivity.class);
        intent.putExtras(bundle);
        // This is put after putExtras, so it overrides any same key already in the bundle.
        intent.putExtra(FRAGMENT_CLASS, clazz.getName());
        startActivity(intent);
    }
}
