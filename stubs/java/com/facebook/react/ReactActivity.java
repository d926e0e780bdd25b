// Stand-in for React Native (stubs/): the Activity that would render a JavaScript component. The
// JavaScript engine and app are absent here, so it takes its application's host and packages and
// shows a plain view naming the component.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.util.List;

public abstract class ReactActivity extends Activity {

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        List<ReactPackage> packages = host.getPackages();
        Log.d("ReactActivity", "Rendering " + getMainComponentName() + " with " + packages.size() + " packages");
        TextView view = new TextView(this);
        view.setText(getMainComponentName());
        setContentView(view);
    }
}
