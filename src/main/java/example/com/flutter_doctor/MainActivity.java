/*
 * Hosts the Flutter UI; once the superclass has configured the engine, it sets up the
 * FileDownloader library and registers the chat plugin on the engine's Dart executor.
 */
package example.com.flutter_doctor;

import com.liulishuo.filedownloader.FileDownloader;

import example.com.flutter_doctor.chat.ChatMessagePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        FileDownloader.setup(this);
        ChatMessagePlugin.register(this, flutterEngine.getDartExecutor());
    }
}
