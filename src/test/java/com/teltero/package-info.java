/** The app is created when a test first asks for it, after the device's part is set up. */
@LazyApplication(LazyLoad.ON)
package com.teltero;

import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
