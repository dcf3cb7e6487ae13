// Stand-in for Flutter's Android embedding: the engine holds only its Dart executor.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor mDartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return mDartExecutor;
    }
}
