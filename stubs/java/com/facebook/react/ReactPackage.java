// Stand-in for React Native (stubs/): a package of native modules and views offered to JavaScript.
package com.facebook.react;

public interface ReactPackage {
}
