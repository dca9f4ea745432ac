/*
 * Gives React Native's package loading one way to build the file module: createNativeModules wraps
 * it for the host's context, and createViewManagers adds nothing.
 */
package com.talnevia;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers only FileyModule and no view managers.
 */
public class FileyPackage implements ReactPackage{
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        // Each call builds a new FileyModule bound to the context passed in.
        return Arrays.<NativeModule>asList(new FileyModule(reactContext));
    }
}
