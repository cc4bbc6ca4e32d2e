// Stand-in for the Baidu Frontia push application base, written for development and tests.
// The app's Application extends it and only calls the inherited onCreate/onTerminate.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
