// Stand-in for the react-native-webview-bridge React Native package (stubs/), built on React Native's runtime.
package com.github.alinz.reactnativewebviewbridge;

import com.facebook.react.ReactPackage;

public class WebViewBridgePackage implements ReactPackage {
}
