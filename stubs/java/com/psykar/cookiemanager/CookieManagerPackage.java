// Stand-in for the react-native-cookies React Native package (stubs/), built on React Native's runtime.
package com.psykar.cookiemanager;

import com.facebook.react.ReactPackage;

public class CookieManagerPackage implements ReactPackage {
}
