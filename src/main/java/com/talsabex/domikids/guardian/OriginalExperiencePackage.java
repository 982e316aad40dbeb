/*
 * Supplies React Native with one OriginalExperienceModule per createNativeModules call and an
 * empty view-manager list, so the package adds a native module but no views.
 */
package com.talsabex.domikids.guardian;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers OriginalExperienceModule with React Native; the app lists this package.
 */
public final class OriginalExperiencePackage implements ReactPackage {
  /**
   * A new module is built on every call, bound to the context passed in, so each caller gets its
   * own instance rather than a shared one.
   */
  @Override public List<NativeModule> createNativeModules(ReactApplicationContext context) { return Collections.singletonList(new OriginalExperienceModule(context)); }
  @Override public List<ViewManager> createViewManagers(ReactApplicationContext context) { return Collections.emptyList(); }
}
