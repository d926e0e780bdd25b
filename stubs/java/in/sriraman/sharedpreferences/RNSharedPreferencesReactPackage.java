// Stand-in for the react-native-shared-preferences React Native package (stubs/), built on React Native's runtime.
package in.sriraman.sharedpreferences;

import com.facebook.react.ReactPackage;

public class RNSharedPreferencesReactPackage implements ReactPackage {
}
