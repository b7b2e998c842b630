/*
 * Drives a headset-jack card reader and turns its results into calls on a ReaderCallback. Public
 * entry methods check that the controller is idle and a headset with a microphone is plugged in,
 * then build a CommandTask and hand it to runCommand. runCommand either queries the task on the
 * calling thread or starts it on a worker thread. The task reports back through ResultHandler on
 * the main looper, which maps each ReaderEvent to a callback and usually returns state to
 * STATE_IDLE. HeadsetReceiver watches plug and audio-noisy broadcasts, cancels the running task on
 * unplug and tells the callback about plug changes while swipe is enabled.
 */
package merchant.cardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import merchant.cardreader.api.PinKey;
import merchant.cardreader.api.ReaderCallback;
import merchant.cardreader.api.ReaderError;
import merchant.cardreader.api.ReaderState;

/**
 * Holds one command at a time; state moves from STATE_IDLE to STATE_WAITING_FOR_DEVICE to
 * STATE_RECORDING and back to STATE_IDLE, and new commands are accepted only from STATE_IDLE.
 */
final class CardReaderController
{
  private static int MODE_NONE = 0;
  static int MODE_SWIPE = 1;
  static int MODE_PIN = 2;
  static int MODE_ENCRYPTED = 3;
  static int MODE_EPB = 4;
  private static int MODE_LEGACY = 5;
  private Context context;
  ReaderCallback callback;
  private CommandTask currentTask;
  private Thread workerThread;
  /**
   * Static, so every controller instance in the process shares one mode; isMode compares against
   * it.
   */
  private static int currentMode = MODE_NONE;
  private ResultHandler handler = new ResultHandler(this);
  private boolean swipeEnabled = false;
  private boolean headsetConnected = false;
  private boolean headsetCheckDisabled = false;
  private ReaderState state = ReaderState.STATE_IDLE;
  private HeadsetReceiver headsetReceiver;
  private boolean pendingFlagS = false;
  private boolean pendingFlagT = false;
  private int lastCommandId = -1;
  private boolean pendingFlagV = false;
  private boolean ksnRequested = false;
  /**
   * Computed once at class initialisation from currentMode, so a later mode change does not alter
   * it. For example, if currentMode equals MODE_EPB the swipe timeout is 30 seconds, if it equals
   * MODE_ENCRYPTED it is 15, and otherwise it is 17.
   */
  private static final double swipeTimeoutSeconds = isMode(MODE_EPB) ? 30 : isMode(MODE_ENCRYPTED) ? 15 : 17;

  /**
   * Static nested class holding only a weak reference, so messages still queued on the main looper
   * do not keep a released controller alive; if it has been collected, the message is ignored.
   */
  static final class ResultHandler extends Handler
  {
    private WeakReference<CardReaderController> controllerRef;

    ResultHandler(CardReaderController ctrl)
    {
      // Bound to the main looper, so every callback it triggers runs on the UI thread whichever
      // thread posted the message.
      super(Looper.getMainLooper());

      this.controllerRef = new WeakReference(ctrl);
    }

    public final void handleMessage(Message message)
    {
      CardReaderController ctrl = (CardReaderController)this.controllerRef.get();

      // Only messages with what == 2 carry reader events, and those are dropped until a task has
      // been started.
      if ((message.what == 2) && (ctrl != null))
      {
        if (ctrl.currentTask == null) return;

        // arg1 is the ordinal of a ReaderEvent; any other value throws
        // ArrayIndexOutOfBoundsException.
        CommandTask.ReaderEvent evt = CommandTask.ReaderEvent.values()[message.arg1];
        switch (evt)
        {
        case FAIL_TO_START:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null) {
            ctrl.callback.onError(-2, (String)message.obj); }
          break;
        case ERROR:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-1, (String)message.obj);
          break;
        case INTERRUPTED:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onInterrupted();
          break;
        case TIMEOUT:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onTimeout();
          break;
        case NO_DEVICES_DETECTED:
          // setIdle both resets the state and posts the no-device notification, instead of calling
          // onError.
          ctrl.setIdle();
          break;
        case NO_KSN_DETECTED:
        case DECODE_KSN_FAIL:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-3, "");
          break;
        case NO_ACK_DETECTED:
        case DECODE_ACK_FAIL:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-9, "");
          break;
        case NO_EXCHANGE_DATA_RESPONSE_DETECTED:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-10, "");
          break;
        case NO_APDU_RESPONSE_DETECTED:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-10, "");
          break;
        case NO_ENCRYPTED_DATA_DETECTED:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-11, "");
          break;
        // Progress events such as this one leave the state at STATE_RECORDING because the task is
        // still running.
        case RECORDING_CARD:
          ctrl.invokeCallbackByName("onWaitingForCardSwipe");
          break;
        case RECORDING_PIN:
          // The waiting-for-PIN notice is sent only when arg2 is 1; other values of arg2 are
          // ignored.
          if (message.arg2 == 1)
            ctrl.invokeCallbackByName("onWaitingForPinEntry");
          break;
        case INVALID_INPUT_DATA:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-6, "");
          break;
        case FAIL_TO_START_CARD_SWIPE:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-7, "");
          break;
        case INVALID_WORKING_KEYS:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-6, "Invalid working key pair(s).");
          break;
        case WORKING_KEYS_RECEIVE_FAILED:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-7, "");
          break;
        case FAIL_TO_ENTER_PIN_ENTRY:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-8, "");
          break;
        case SET_MASTER_KEY_SUCC:
          ctrl.state = ReaderState.STATE_IDLE;
          ctrl.invokeCallback("onSetMasterKeyCompleted", Boolean.valueOf(true), new Class[] { Boolean.TYPE });
          break;
        case SET_MASTER_KEY_FAIL:
          ctrl.state = ReaderState.STATE_IDLE;
          ctrl.invokeCallback("onSetMasterKeyCompleted", Boolean.valueOf(false), new Class[] { Boolean.TYPE });
          break;
        case CARD_SWIPE_DETECTED:
          ctrl.invokeCallbackByName("onCardSwipeDetected");
          break;
        case PIN_ENTER_WITHOUT_PIN:
        case DECODE_EPB_SUCCESS:
          ctrl.state = ReaderState.STATE_IDLE;
          ctrl.invokeCallback("onDecodeCompleted", (HashMap)message.obj, new Class[] { HashMap.class });
          break;
        case PIN_ENTRY_CANCEL:
          ctrl.state = ReaderState.STATE_IDLE;
          break;
        case EPB_DETECTED:
          ctrl.invokeCallbackByName("onEPBDetected");
          break;
        case DECODE_DEVICE_INFO_SUCCESS:
        case DECODE_BATTERY_VOLTAGE_SUCCESS:
          ctrl.state = ReaderState.STATE_IDLE;
          break;
        case DECODE_KSN_SUCCESS:
          ctrl.state = ReaderState.STATE_IDLE;
          // When ksnRequested is set, runCommand fetches the KSN synchronously through getKsn, and
          // this callback is skipped.
          if (ctrl.ksnRequested) break;
          ctrl.invokeCallback("onGetKsnCompleted", (String)message.obj, new Class[] { String.class }); break;
        case DECODE_CARD_SUCCESS:
        case DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED:
          ctrl.state = ReaderState.STATE_IDLE;
          ctrl.invokeCallback("onDecodeCompleted", (HashMap)message.obj, new Class[] { HashMap.class });
          break;
        case DECODE_PIN_SUCCESS:
          // arg2 carries the key code from the keypad. Codes 10 to 16 map to PinKey values and any
          // other code becomes KEY_UNKNOWN; for example, 13 becomes KEY_ENTER. The state is not
          // reset, because entry continues after each key.
          int keyid = message.arg2;
          // key code 14 is not reported to the callback
          if (keyid != 14) {
            PinKey key = PinKey.KEY_UNKNOWN;
            switch (keyid) { case 10:
              key = PinKey.KEY_PIN; break;
            case 11:
              key = PinKey.KEY_BACK; break;
            case 13:
              key = PinKey.KEY_ENTER; break;
            case 16:
              key = PinKey.KEY_ENTER_WITHOUT_PIN; break;
            case 12:
              key = PinKey.KEY_CANCEL; break;
            case 15:
              key = PinKey.KEY_CLEAR; break;
            }

            ctrl.invokeCallback("onPinEntryDetected", key, new Class[] { PinKey.class });
          }
          break;
        case DECODE_CARD_FAIL:
        case DECODE_PIN_FAIL:
        case DECODE_EPB_FAIL:
          ctrl.state = ReaderState.STATE_IDLE;
          ctrl.invokeCallback("onDecodeError", (ReaderError)message.obj, new Class[] { ReaderError.class });
          break;
        case DECODE_EXCHANGE_DATA_RESPONSE_SUCC:
          // The helper methods below set STATE_IDLE themselves before calling back.
          ctrl.handleDeviceData((HashMap)message.obj);
          break;
        case DECODE_EXCHANGE_DATA_RESPONSE_FAIL:
        case DECODE_APDU_RESPONSE_FAIL:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-10, "");
          break;
        case DECODE_APDU_RESPONSE_SUCC:
          ctrl.notifyApduResponse((String)message.obj);
          break;
        case BATCH_EXCHANGE_APDU:
          ctrl.notifyBatchApduResponse((HashMap)message.obj);
          break;
        case DECODE_ENCRYPTED_DATA_SUCCESS:
          ctrl.notifyEncryptDataCompleted((HashMap)message.obj);
          break;
        case DECODE_ENCRYPTED_DATA_FAIL:
          ctrl.state = ReaderState.STATE_IDLE;
          if (ctrl.callback != null)
            ctrl.callback.onError(-11, "");
          break;
        default:
          break;
        }

      }

      super.handleMessage(message);
    }
  }

  /**
   * Registers the headset receiver at once so that plug changes are tracked before any command is
   * started.
   */
  public CardReaderController(Context context, ReaderCallback callback)
  {
    this.context = context;
    this.callback = callback;

    this.swipeEnabled = false;
    this.headsetConnected = false;
    this.headsetCheckDisabled = false;
    this.ksnRequested = false;

    registerHeadsetReceiver();
  }

  /**
   * Acts only when a caller has just moved the state to STATE_WAITING_FOR_DEVICE, and does nothing
   * in any other state. KSN (when ksnRequested is set), device-info and battery queries run on the
   * calling thread and their value is returned. Every other command starts a new worker thread and
   * returns null, with results arriving later through ResultHandler.
   */
  private Object runCommand(ReaderProtocol.CommandType commandType, CommandTask task)
  {
    Object result = null;

    if (this.state == ReaderState.STATE_WAITING_FOR_DEVICE) {
      if (task == null) {
        this.state = ReaderState.STATE_IDLE;
        // A null task still produces a main-thread notification, so the caller is never left in
        // the waiting state.
        this.handler.post(new InvalidTaskRunnable(this));
      }
      else {
        // Registers the receiver again in case release() removed it.
        registerHeadsetReceiver();

        this.currentTask = task;
        this.state = ReaderState.STATE_RECORDING;

        if ((commandType == ReaderProtocol.CommandType.GET_KSN_BY_COMMAND) && (this.ksnRequested)) {
          this.currentTask.prepare();
          result = this.currentTask.getKsn();
        }
        else if (commandType == ReaderProtocol.CommandType.GET_DEVICE_INFO) {
          this.currentTask.prepare();
          result = this.currentTask.getDeviceInfo();
        }
        else if (commandType == ReaderProtocol.CommandType.GET_BATTERY_VOLTAGE) {
          this.currentTask.prepare();
          result = this.currentTask.getBatteryVoltage();
        }
        else {
          this.workerThread = new Thread(this.currentTask);
          this.workerThread.start();
        }
      }
    }

    return result;
  }

  /**
   * Looks up a one-argument method of ReaderCallback by name and parameter types and calls it with
   * evt. If the lookup fails or the call throws, onError(-1) is reported instead, so a missing
   * callback method becomes a runtime error rather than a build error. The parameter types must
   * match the declared signature exactly; for example, onSetMasterKeyCompleted is looked up with
   * Boolean.TYPE, not Boolean.class.
   */
  private void invokeCallback(String methodName, Object evt, Class<?>[] args)
  {
    Method method = null;
    try
    {
      method = ReaderCallback.class.getMethod(methodName, args);
    }
    catch (SecurityException localSecurityException) {
    }
    catch (NoSuchMethodException localNoSuchMethodException) {
    }
    if (method != null) {
      try {
        method.invoke(this.callback, new Object[] { evt });
        return;
      } catch (IllegalArgumentException localIllegalArgumentException) {
      }
      catch (IllegalAccessException localIllegalAccessException) {
      }
      catch (InvocationTargetException localInvocationTargetException) {
        // An exception thrown by the callback itself is printed and then also reported through
        // onError below.
        localInvocationTargetException.getTargetException().printStackTrace();
      }

    }

    if (this.callback != null)
      this.callback.onError(-1, "Failed to invoke callback");
  }

  /**
   * Ignored unless idle. Observers first get the waiting-for-device notification; without a
   * headset they then get the no-device notification. Swipe commands use swipeTimeoutSeconds and
   * every other command waits 2 seconds.
   */
  private void startCommandWithData(ReaderProtocol.CommandType commandType, String paramString, int dataLengthBytes)
  {
    if (this.state == ReaderState.STATE_IDLE) {
      setWaitingForDevice();

      if (!isHeadsetPluggedIn())
        setIdle();
      else {
        double timeout = commandType == ReaderProtocol.CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER ? swipeTimeoutSeconds : 2.0D;

        runCommand(commandType, new CommandTask(this.handler, this.context, commandType, timeout, -1, paramString, dataLengthBytes));
      }
    }
  }

  static boolean isMode(int mode)
  {
    return currentMode == mode;
  }

  final void stop()
  {
    cancelCurrentTask();
  }

  final void startRandomNumberSwipe(String randomHex)
  {
    // dataLengthBytes is half the hex length, two characters per byte; for example, an 8-character
    // string gives 4. An odd length drops the last character from the count.
    startCommandWithData(ReaderProtocol.CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER, randomHex, randomHex.length() / 2);
  }

  /**
   * Follows the same idle and headset checks as startCommandWithData, but passes the whole command
   * map to the task with a fixed 2-second timeout.
   */
  final void batchExchangeApdu(HashMap<Integer, String[]> apduCommands)
  {
    ReaderProtocol.CommandType commandType = ReaderProtocol.CommandType.BATCH_EXCHANGE_APDU;
    if (this.state == ReaderState.STATE_IDLE) {
      setWaitingForDevice();

      if (!isHeadsetPluggedIn())
        setIdle();
      else
        runCommand(commandType, new CommandTask(this.handler, this.context, commandType, 2.0D, apduCommands));
    }
  }

  final void setSwipeEnabled(boolean enabled)
  {
    // When swipe is being switched on, the stored plug state is refreshed so HeadsetReceiver only
    // reports changes that happen afterwards.
    if ((this.swipeEnabled != enabled) && 
      (enabled)) {
      this.headsetConnected = isHeadsetPluggedIn();
    }

    this.swipeEnabled = enabled;
  }

  final ReaderState getState()
  {
    return this.state;
  }

  final void exchangeApdu(String apdu)
  {
    startCommandWithData(ReaderProtocol.CommandType.EXCHANGE_APDU, apdu, apdu.length() / 2);
  }

  /**
   * Decodes an exchange-data reply. A null map, null data or failed checks give onError(-10).
   * cmdSetID 0 passes the hex data through as bytes. cmdSetID 1 requires characters 2 to 3 to be
   * "01" and then uses the two-digit op code in characters 0 to 1.
   */
  public final void handleDeviceData(HashMap<String, Object> data)
  {
    this.state = ReaderState.STATE_IDLE;

    if (data == null) {
      if (this.callback != null)
        this.callback.onError(-10, "");
    }
    else {
      // Throws NullPointerException if the map lacks cmdSetID; other cmdSetID values produce no
      // callback at all.
      int oriCmdCode = ((Integer)data.get("cmdSetID")).intValue();
      String str = (String)data.get("data");

      if (str == null) {
        if (this.callback != null)
          this.callback.onError(-10, "");
      }
      else if (oriCmdCode == 0) {
        invokeCallback("onExchangeDataReceived", HexUtil.hexToBytes(str), new Class[] { byte[].class });
      }
      else if (oriCmdCode == 1)
      {
        if (str.length() < 4) {
          if (this.callback != null)
            this.callback.onError(-10, "");
        }
        else
        {
          int viCmdCode = Integer.parseInt(str.substring(2, 4));

          if (viCmdCode != 1) {
            if (this.callback != null)
              this.callback.onError(-10, "");
          }
          else
          {
            int opCode = Integer.parseInt(str.substring(0, 2));
            // Length checks for each op code. Op 1 needs at least 24 characters and returns
            // characters 4 to 23 (20 characters); op 2 needs at least 20 characters and returns
            // characters 4 to 19 (16 characters). For example, a 24-character string starting
            // "0101" yields its last 20 characters as the pin-pad mapping. Any other op code
            // produces no callback.
            if (((opCode == 1) && (str.length() < 24)) || ((opCode == 2) && (str.length() < 20))) {
              if (this.callback != null)
                this.callback.onError(-10, "");
            }
            else if (opCode == 1)
              invokeCallback("onReturnPinPadMappingFromViPOS", str.substring(4, 24), new Class[] { String.class });
            else if (opCode == 2)
              invokeCallback("onReturnEPBFromViPOS", str.substring(4, 20), new Class[] { String.class });
          }
        }
      }
    }
  }

  public final void notifyApduResponse(String apduResponse)
  {
    this.state = ReaderState.STATE_IDLE;

    invokeCallback("onApduResponseReceived", apduResponse, new Class[] { String.class });
  }

  public final void notifyBatchApduResponse(HashMap<Integer, String> data)
  {
    this.state = ReaderState.STATE_IDLE;

    invokeCallback("onBatchApduResponseReceived", data, new Class[] { HashMap.class });
  }

  /**
   * Reads the last sticky HEADSET_PLUG broadcast without registering a receiver, by passing a null
   * receiver. It reports true only when both state and microphone are 1, and always false while an
   * audio-noisy event has disabled the check.
   */
  final boolean isHeadsetPluggedIn()
  {
    boolean connected = false;

    if (!this.headsetCheckDisabled) {
      IntentFilter localIntentFilter = new IntentFilter();
      localIntentFilter.addAction("android.intent.action.HEADSET_PLUG");
      Intent localIntent = this.context.registerReceiver(null, localIntentFilter);
      if (localIntent != null) {
        boolean plugged = (localIntent.getExtras().getInt("state") == 1) && (localIntent.getExtras().getInt("microphone") == 1);

        connected = plugged;
      }
    }
    return connected;
  }

  /**
   * Safe to call twice: the IllegalArgumentException raised when the receiver is no longer
   * registered is swallowed, and the field is cleared.
   */
  final void release() {
    if (this.headsetReceiver != null) {
      try {
        this.context.unregisterReceiver(this.headsetReceiver);
      }
      catch (IllegalArgumentException localIllegalArgumentException) {
      }
      this.headsetReceiver = null;
    }
    // Blocks until any worker thread ends, then leaves the state at STATE_IDLE.
    cancelCurrentTask();
    System.gc();
  }

  /**
   * Builds a three-string call to onEncryptDataCompleted from the ksn, encWorkingKey and encData
   * entries; an absent key is passed as null. Failures fall back to onError(-1), as in
   * invokeCallback.
   */
  public final void notifyEncryptDataCompleted(HashMap<String, String> encData)
  {
    this.state = ReaderState.STATE_IDLE;

    HashMap data = encData;
    String ksn = (String)data.get("ksn");
    String workingKey = (String)data.get("encWorkingKey");
    String track = (String)data.get("encData");

    Object[] eventArgs = { ksn, workingKey, track };
    Class[] eventTypes = { String.class, String.class, String.class };

    Method method = null;
    try {
      method = ReaderCallback.class.getMethod("onEncryptDataCompleted", eventTypes);
    } catch (SecurityException localSecurityException) {
    }
    catch (NoSuchMethodException localNoSuchMethodException) {
    }
    if (method != null) {
      try {
        method.invoke(this.callback, eventArgs);
        return;
      } catch (IllegalArgumentException localIllegalArgumentException) {
      }
      catch (IllegalAccessException localIllegalAccessException) {
      }
      catch (InvocationTargetException localInvocationTargetException) {
        localInvocationTargetException.getTargetException().printStackTrace();
      }
    }

    if (this.callback != null)
      this.callback.onError(-1, "Failed to invoke callback");
  }

  /**
   * Zero-argument counterpart of invokeCallback, used for progress notices such as
   * onCardSwipeDetected.
   */
  private void invokeCallbackByName(String methodName)
  {
    Method method = null;
    try
    {
      method = ReaderCallback.class.getMethod(methodName, new Class[0]);
    }
    catch (SecurityException localSecurityException) {
    }
    catch (NoSuchMethodException localNoSuchMethodException) {
    }
    if (method != null) {
      try {
        method.invoke(this.callback, new Object[0]);
        return;
      } catch (IllegalArgumentException localIllegalArgumentException) {
      }
      catch (IllegalAccessException localIllegalAccessException) {
      }
      catch (InvocationTargetException localInvocationTargetException) {
        localInvocationTargetException.getTargetException().printStackTrace();
      }

    }

    if (this.callback != null)
      this.callback.onError(-1, "Failed to invoke callback");
  }

  private void registerHeadsetReceiver()
  {
    // The null check keeps the receiver from being registered twice; release() clears the field so
    // that a later command can register it again.
    if (this.headsetReceiver == null) {
      this.headsetReceiver = new HeadsetReceiver();

      IntentFilter localIntentFilter = new IntentFilter();
      localIntentFilter.addAction("android.intent.action.HEADSET_PLUG");
      localIntentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");

      this.context.registerReceiver(this.headsetReceiver, localIntentFilter);
    }
  }

  /**
   * Asks the task to stop, then joins the worker thread on the calling thread, so a task that does
   * not respond to stop blocks the caller. An interrupt during the join is swallowed and the state
   * is still reset.
   */
  private void cancelCurrentTask()
  {
    if (this.currentTask != null) {
      this.currentTask.stop();
    }
    try
    {
      if ((this.workerThread != null) && (this.workerThread.isAlive()))
        this.workerThread.join();
    }
    catch (InterruptedException localInterruptedException)
    {
    }

    this.state = ReaderState.STATE_IDLE;
  }

  /**
   * The state changes at once, but the notification runs later on the main thread.
   */
  private void setWaitingForDevice() {
    this.state = ReaderState.STATE_WAITING_FOR_DEVICE;
    this.handler.post(new WaitingForDeviceRunnable(this));
  }

  private void setIdle() {
    this.state = ReaderState.STATE_IDLE;
    this.handler.post(new NoDeviceDetectedRunnable(this));
  }

  /**
   * Turns plug broadcasts into edge events: it acts only when the plugged state differs from
   * headsetConnected.
   */
  final class HeadsetReceiver extends BroadcastReceiver
  {
    private CardReaderController controller;

    private HeadsetReceiver()
    {
      this.controller = CardReaderController.this;
    }

    public final void onReceive(Context unused, Intent intent) {
      if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction()))
      {
        // An audio-noisy event cancels the task and makes isHeadsetPluggedIn return false until
        // the next HEADSET_PLUG broadcast clears the flag.
        this.controller.headsetCheckDisabled = true;
        this.controller.cancelCurrentTask();
      }
      if (intent.getAction().equals("android.intent.action.HEADSET_PLUG"))
      {
        this.controller.headsetCheckDisabled = false;
        boolean connected = (intent.getExtras().getInt("state") == 1) && (intent.getExtras().getInt("microphone") == 1);

        if (connected != this.controller.headsetConnected) {
          this.controller.headsetConnected = connected;

          // Plug and unplug notices are posted only while swipe is enabled, but an unplug cancels
          // the current task in every case.
          if (connected) {
            if (this.controller.swipeEnabled)
              this.controller.handler.post(new DevicePluggedRunnable(this.controller));
          }
          else {
            if (this.controller.swipeEnabled)
              this.controller.handler.post(new DeviceUnpluggedRunnable(this.controller));
            this.controller.cancelCurrentTask();
          }
        }
      }
    }
  }
}
