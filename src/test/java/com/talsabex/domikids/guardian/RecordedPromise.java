package com.talsabex.domikids.guardian;

import com.facebook.react.bridge.Promise;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * Plays React Native's promise on a JVM: each resolve or reject is written down as
 * "method [arguments]". PromiseImpl needs React Native's native library, which does not load here.
 */
final class RecordedPromise {
  private RecordedPromise() {}

  static Promise into(List<String> calls) {
    return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
        (proxy, method, args) -> { calls.add(method.getName() + " " + Arrays.toString(args)); return null; });
  }
}
