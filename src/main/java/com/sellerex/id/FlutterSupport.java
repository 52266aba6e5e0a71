/*
 * Hosts one Flutter engine beside one host activity class, bridging native code to Dart over
 * binary channels and showing Flutter UI in a panel while a window is requested visible. The
 * constructor registers for application activity and memory callbacks and starts Flutter loading
 * asynchronously. When loading completes on the main thread, the engine is created, cached,
 * attached, given the stored channel handlers and run, then fed any queued messages and pending
 * window state. Activity callbacks drive a LifecycleRegistry whose events this class observes and
 * forwards to the engine, with resume needing both activity and panel resumed. Destroying the
 * activity tears the engine down, except during a configuration change, when the engine is
 * detached and later reattached to the recreated activity of the same class.
 */
package com.sellerex.id;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.ExclusiveAppComponent;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FlutterSupport
    implements LifecycleOwner,
        LifecycleEventObserver,
        Application.ActivityLifecycleCallbacks,
        ComponentCallbacks2 {

  /**
   * Wraps the activity and its lifecycle so the engine's activity control surface can attach to
   * it; detaching needs no work here because teardown is driven by the outer class's activity
   * callbacks.
   */
  public class AppComponent implements ExclusiveAppComponent {
    public final Activity activity;
    public final LifecycleRegistry lifecycle;
    public final FlutterSupport flutterSupport = FlutterSupport.this;

    public AppComponent(Activity activity, LifecycleRegistry lifecycleRegistry) {
      this.activity = activity;
      this.lifecycle = lifecycleRegistry;
    }

    @Override
    public Activity getAppComponent() {
      return activity;
    }

    @Override
    public void detachFromFlutterEngine() {}
  }

  /**
   * One queued outgoing message; reply is null for lifecycle events, meaning no answer is
   * expected.
   */
  public static class MessageData {
    public String channel;
    public ByteBuffer message;
    public BinaryMessenger.BinaryReply reply;

    public MessageData(String channel, ByteBuffer message, BinaryMessenger.BinaryReply reply) {
      this.channel = channel;
      this.message = message;
      this.reply = reply;
    }
  }

  static {
    // Provides the two native methods declared below, so it must load before any instance can
    // reply to or handle a message.
    System.loadLibrary("scid_sdk");
  }

  private static final String TAG = "FlutterSupport";

  private static final String FLUTTER_PLATFORM_CHANNEL_NAME = "supercell/platform";
  private static final String DEFAULT_FLUTTER_ENGINE_ID = "scidEngine";

  /**
   * Used for both loader initialization and engine creation, so both see the same flags.
   */
  private static final String[] ENGINE_ARGS =
      new String[] {
        "--no-enable-merged-platform-ui-thread",
      };

  private final Application application;
  private final Class<? extends Activity> activityClass;
  private LifecycleRegistry lifecycle;
  private Activity activity;

  /**
   * Set on the first applyWindowState call, before that call replays lifecycle callbacks, so the
   * replay happens at most once.
   */
  private boolean engineInitialized = false;
  private boolean windowOpen;
  /**
   * Null means nothing is waiting; otherwise holds the latest visibility requested before the
   * engine or activity existed.
   */
  private Boolean pendingWindowVisible;
  private float[] hitTestRects = new float[0];

  /**
   * Paired with activityResumed: ON_RESUME needs both true, while ON_PAUSE is sent whenever either
   * becomes false.
   */
  private boolean panelResumed = false;
  private boolean activityResumed = false;
  private boolean destroyed = false;
  /**
   * Captured at activity destruction so onStateChanged skips the detached notice when the activity
   * is only being recreated.
   */
  private boolean changingConfigurations = false;

  /**
   * Concurrent because postMessage can add from any thread while only the main thread drains it.
   */
  private final Queue<MessageData> messageQueue = new ConcurrentLinkedQueue<>();
  /**
   * Maps channel to native handler data; guarded by its own monitor because setMessageHandler may
   * run off the main thread, and kept so handlers can be installed once the engine exists.
   */
  private final Map<String, Long> pendingHandlers = new HashMap<>();

  private long userData;

  private FlutterPanel panel;
  FlutterEngine engine;

  public static native void binaryChannelReply(ByteBuffer reply, long userData);

  public static native void binaryMessageHandler(
      long userData, ByteBuffer input, BinaryMessenger.BinaryReply reply);

  /**
   * The replayed callbacks can reach applyPendingWindowState, which clears the pending value
   * before calling back here, so no loop forms. The panel changes only when windowOpen flips: two
   * visible=true calls create one panel, and the second only refreshes the hit-test rectangles.
   */
  private void applyWindowState(boolean windowVisible) {
    if (!engineInitialized) {
      engineInitialized = true;
      if (lifecycle == null) {
        onActivityCreated(activity, null);
        onActivityStarted(activity);
        onActivityResumed(activity);
      }
    }
    if (windowOpen != windowVisible) {
      windowOpen = windowVisible;
      if (windowOpen) {
        createPanel();
      } else {
        destroyPanel();
      }
    }
    if (panel != null) {
      panel.setHitTestRects(hitTestRects);
    }
  }

  /**
   * Needs both engine and activity, so it is retried from onFlutterInitialized and
   * onActivityCreated; the request is cleared first so it is applied once.
   */
  private void applyPendingWindowState() {
    if (pendingWindowVisible != null && engine != null && activity != null) {
      boolean v = pendingWindowVisible;
      pendingWindowVisible = null;
      applyWindowState(v);
    }
  }

  /**
   * A failed construction is only logged and leaves panel null, which makes the forwarded activity
   * results and hit-test updates skip.
   */
  private void createPanel() {
    if (activity == null || panel != null || engine == null) {
      return;
    }
    try {
      panel = new FlutterPanel(activity, engine, this);
    } catch (Exception e) {
      Log.e(TAG, "showDialog failed", e);
    }
  }

  /**
   * The field is cleared before destroy so even a throwing destroy leaves no panel referenced for
   * later calls.
   */
  private void destroyPanel() {
    FlutterPanel p = panel;
    if (p != null) {
      panel = null;
      try {
        p.destroy();
      } catch (Exception e) {
        Log.e(TAG, "dismissDialog failed", e);
      }
    }
  }

  private BinaryMessenger getBinaryMessenger() {
    if (engine == null) {
      return null;
    }
    return engine.getDartExecutor().getBinaryMessenger();
  }

  /**
   * Runs on the main-looper handler given to the loader. Handlers are set before the Dart
   * entrypoint runs so its first messages find them, and queued messages are flushed right after.
   */
  private void onFlutterInitialized() {
    if (destroyed) {
      return;
    }
    engine = new FlutterEngine(application, ENGINE_ARGS);
    // Stored in the global engine cache under a fixed id so code elsewhere can look the engine up
    // by that id.
    FlutterEngineCache.getInstance().put(DEFAULT_FLUTTER_ENGINE_ID, engine);

    // If no activity lifecycle exists yet, attachment happens later in onActivityCreated.
    if (activity != null && lifecycle != null) {
      engine.getActivityControlSurface().attachToActivity(new AppComponent(activity, lifecycle), lifecycle);
    }
    applyPendingHandlers();

    engine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
    processMessageQueue();
    applyPendingWindowState();
  }

  /**
   * Drops the message when there is no activity to reach the UI thread; before the engine exists
   * the posted drain returns early, leaving the message for onFlutterInitialized to send.
   */
  private void postMessage(String channel, ByteBuffer message, BinaryMessenger.BinaryReply reply) {
    if (activity == null) {
      return;
    }
    messageQueue.add(new MessageData(channel, message, reply));
    activity.runOnUiThread(this::processMessageQueue);
  }

  private void processMessageQueue() {
    if (Looper.getMainLooper() != Looper.myLooper()) {
      throw new IllegalStateException("processMessageQueue must be called on the main thread");
    }
    BinaryMessenger binaryMessenger = getBinaryMessenger();
    if (binaryMessenger == null) {
      return;
    }
    while (!messageQueue.isEmpty()) {
      MessageData messageData = messageQueue.poll();
      if (messageData != null) {
        binaryMessenger.send(messageData.channel, messageData.message, messageData.reply);
      }
    }
  }

  /**
   * Zero entries are skipped; setMessageHandler never stores zero, since it removes the channel
   * instead.
   */
  private void applyPendingHandlers() {
    if (Looper.getMainLooper() != Looper.myLooper()) {
      throw new IllegalStateException("applyPendingHandlers must be called on the main thread");
    }
    BinaryMessenger binaryMessenger = getBinaryMessenger();
    if (binaryMessenger == null) {
      return;
    }
    synchronized (pendingHandlers) {
      for (Map.Entry<String, Long> handler : pendingHandlers.entrySet()) {
        String channel = handler.getKey();
        Long userData = handler.getValue();
        if (userData == null || userData == 0L) {
          continue;
        }

        binaryMessenger.setMessageHandler(
            channel, (input, reply) -> binaryMessageHandler(userData, input, reply));
      }
    }
  }

  /**
   * Sends a standard-codec method call named appLifecycleEvent with the integer as its argument on
   * the platform channel, expecting no reply.
   */
  private void sendAppLifecycleEvent(int message) {
    postMessage(
        FLUTTER_PLATFORM_CHANNEL_NAME,
        StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("appLifecycleEvent", message)),
        null);
  }

  /**
   * Example: activity resumed but panel not yet resumed returns early; the later onPanelResumed
   * call then sends ON_RESUME.
   */
  private void updateResumed() {
    if (!activityResumed || !panelResumed || lifecycle == null) {
      return;
    }
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
  }

  private void updatePaused() {
    if (activityResumed && panelResumed || lifecycle == null) {
      return;
    }
    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
  }

  /**
   * Callbacks are registered first so the activity's later callbacks are seen, and the activity is
   * stored directly because its creation callback has already passed. Loader start runs on the UI
   * thread, which FlutterLoader requires.
   */
  public FlutterSupport(long userData, Activity context) {
    this.userData = userData;
    this.activityClass = context.getClass();
    this.application = context.getApplication();
    application.registerActivityLifecycleCallbacks(this);
    application.registerComponentCallbacks(this);
    activity = context;
    activity.runOnUiThread(
        () -> {
          FlutterLoader loader = FlutterInjector.instance().flutterLoader();
          loader.startInitialization(application);
          loader.ensureInitializationCompleteAsync(
              application, ENGINE_ARGS, new Handler(Looper.getMainLooper()), this::onFlutterInitialized);
        });
  }

  public void resetUserData() {
    userData = 0;
  }

  /**
   * Forwarded only while a panel exists; otherwise the result is dropped.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (panel == null || engine == null) {
      return;
    }
    engine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
  }

  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    if (panel == null || engine == null) {
      return;
    }
    engine
        .getActivityControlSurface()
        .onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public void onUserLeaveHint() {
    if (panel == null || engine == null) {
      return;
    }
    engine.getActivityControlSurface().onUserLeaveHint();
  }

  /**
   * The native side gets the reply together with callbackData so it can match it to this send.
   */
  public void sendMessage(String channel, ByteBuffer message, long callbackData) {
    postMessage(
        channel, message, (ByteBuffer reply) -> binaryChannelReply(reply, callbackData));
  }

  /**
   * The map is updated at once on the caller's thread so a not-yet-ready engine still picks it up
   * later; the posted task reads the map at run time, so after several quick calls each task
   * applies the latest value, and zero unregisters the channel.
   */
  public void setMessageHandler(String channel, long handlerData) {
    synchronized (pendingHandlers) {
      if (handlerData != 0) {
        pendingHandlers.put(channel, handlerData);
      } else {
        pendingHandlers.remove(channel);
      }
    }
    if (activity == null) {
      return;
    }
    activity.runOnUiThread(
        () -> {
          BinaryMessenger binaryMessenger = getBinaryMessenger();
          if (binaryMessenger == null) {
            return;
          }
          synchronized (pendingHandlers) {
            Long userData = pendingHandlers.get(channel);
            if (userData == null || userData == 0L) {
              binaryMessenger.setMessageHandler(channel, null);
            } else {
              binaryMessenger.setMessageHandler(
                  channel, (input, reply) -> binaryMessageHandler(userData, input, reply));
            }
          }
        });
  }

  /**
   * The rectangles are cloned so the caller may reuse its array; before the engine exists only the
   * latest visibility is remembered.
   */
  public void setWindowVisibility(boolean visible, float[] hitTestRects) {
    if (activity == null) {
      return;
    }
    activity.runOnUiThread(
        () -> {
          this.hitTestRects = hitTestRects != null ? hitTestRects.clone() : new float[0];
          if (engine == null) {
            pendingWindowVisible = visible;
            return;
          }
          pendingWindowVisible = null;
          applyWindowState(visible);
        });
  }

  /**
   * Matches by class rather than identity so the activity recreated after a configuration change
   * is adopted and the engine reattached to it.
   */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    if (!activity.getClass().equals(activityClass)) {
      return;
    }
    this.activity = activity;
    changingConfigurations = false;
    if (lifecycle == null) {
      lifecycle = new LifecycleRegistry(this);
      lifecycle.addObserver(this);
    }

    if (engine != null) {
      engine.getActivityControlSurface().attachToActivity(new AppComponent(activity, lifecycle), lifecycle);
    }

    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);

    // windowOpen survives recreation while the old panel was destroyed, so this deferred step
    // rebuilds the panel on the new activity's window.
    activity.getWindow().getDecorView().post(() -> {
      if (!windowOpen) {
        return;
      }
      createPanel();
      if (panel != null) {
        panel.setHitTestRects(hitTestRects);
      }
    });
    applyPendingWindowState();
    // Queued like any message, so if the engine is not ready they are sent once it starts.
    sendAppLifecycleEvent(1);
    sendAppLifecycleEvent(2);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Identity check: only the tracked instance drives lifecycle events.
    if (activity == this.activity) {
      if (lifecycle != null) {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
      }
      sendAppLifecycleEvent(2);
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
    if (activity == this.activity) {
      activityResumed = true;
      updateResumed();
    }
  }

  public void onPanelResumed(Activity activity) {
    if (activity == this.activity) {
      panelResumed = true;
      updateResumed();
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    if (activity == this.activity) {
      activityResumed = false;
      updatePaused();
    }
  }

  public void onPanelPaused(Activity activity) {
    if (activity == this.activity) {
      panelResumed = false;
      updatePaused();
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    if (activity == this.activity) {
      if (lifecycle != null) {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
      }
      sendAppLifecycleEvent(3);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  /**
   * ON_DESTROY is emitted before the registry is dropped so the observer can forward it. On final
   * destruction the destroyed flag stops a late onFlutterInitialized from creating an engine, and
   * handlers are cleared.
   */
  @Override
  public void onActivityDestroyed(Activity activity) {
    if (activity != this.activity) {
      return;
    }
    changingConfigurations = activity.isChangingConfigurations();
    if (lifecycle != null) {
      lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
      lifecycle.removeObserver(this);
      lifecycle = null;
    }
    destroyPanel();
    if (changingConfigurations) {
      if (engine != null) {
        engine.getActivityControlSurface().detachFromActivityForConfigChanges();
      }
    } else {
      destroyed = true;
      application.unregisterActivityLifecycleCallbacks(this);
      application.unregisterComponentCallbacks(this);
      if (engine != null) {
        engine.getActivityControlSurface().detachFromActivity();
        engine.destroy();
      }
      synchronized (pendingHandlers) {
        pendingHandlers.clear();
      }
    }
    this.activity = null;
  }

  /**
   * Levels at or above TRIM_MEMORY_RUNNING_LOW also send Dart low-memory and memory-pressure
   * warnings; the renderer gets every level.
   */
  @Override
  public void onTrimMemory(int level) {
    if (engine == null) {
      return;
    }
    if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
      engine.getDartExecutor().notifyLowMemoryWarning();
      engine.getSystemChannel().sendMemoryPressureWarning();
    }
    engine.getRenderer().onTrimMemory(level);
  }

  @Override
  public void onLowMemory() {}

  @Override
  public void onConfigurationChanged(Configuration newConfig) {}

  /**
   * Returns null between an activity's destruction and the next creation.
   */
  @Override
  public Lifecycle getLifecycle() {
    return lifecycle;
  }

  /**
   * Maps start and pause to inactive, resume to resumed, stop to paused; ON_CREATE sends nothing.
   */
  @Override
  public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
    if (engine == null) {
      return;
    }
    switch (event) {
      case ON_START:
      case ON_PAUSE:
        engine.getLifecycleChannel().appIsInactive();
        break;
      case ON_RESUME:
        engine.getLifecycleChannel().appIsResumed();
        break;
      case ON_STOP:
        engine.getLifecycleChannel().appIsPaused();
        break;
      case ON_DESTROY:
        if (!changingConfigurations) {
          engine.getLifecycleChannel().appIsDetached();
        }
        break;
    }
  }
}
