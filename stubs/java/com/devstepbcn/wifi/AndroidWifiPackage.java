// Stand-in for the react-native-android-wifi React Native package (stubs/), built on React Native's runtime.
package com.devstepbcn.wifi;

import com.facebook.react.ReactPackage;

public class AndroidWifiPackage implements ReactPackage {
}
