// Stand-in for React Native (stubs/): the core package of React Native's own modules.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
