/*
 * Tracks one external game controller as a process-wide singleton. isConnected picks a device id
 * and remembers it. The two dispatch methods fold key and motion events from only that device into
 * a button bitmask and six axis values, which the getters expose. A keymap from Android key codes
 * to button bits decides which key sets which bit; it can be reset to defaults or reassigned per
 * button. Losing the device, a pause, or finding no matching device resets the id to 0 and zeroes
 * all input state, so the next isConnected call chooses a device afresh.
 */
package jp.veltavia.sge;

import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Gamepad {
	/**
	 * Device id of the selected controller; 0 means none is selected, and both dispatch methods
	 * reject events from any other id.
	 */
	private int       gamepadID = 0;
    /**
     * Key code of the first press made while this was 0; it is cleared only when that same key is
     * released.
     */
    private int       presskeyCode = 0;

    /**
     * Key code to button bit. Map keys are unique, so one key can drive only one bit, while
     * several keys may share a bit.
     */
    private Map<Integer,Integer>    keymap   = new HashMap<Integer,Integer>();

	private float   	  triggerL              = 0.0f;
	private float   	  triggerR              = 0.0f;
	private float   	  joystickL_x           = 0.0f;
	private float   	  joystickL_y           = 0.0f;
	private float   	  joystickR_x           = 0.0f;
	private float   	  joystickR_y           = 0.0f;
	/**
	 * Held buttons as an OR of the BUTTON_ constants. The low four bits (d-pad) are rewritten on
	 * every motion event; the other bits change only through key events.
	 */
	private int           button				= 0;
	
	private static final Gamepad instance = new Gamepad();
	
	/**
	 * Bits 0 to 3 are the d-pad, which dispatchGenericMotionEvent clears with ~0xF; moving them
	 * out of that range would break that mask.
	 */
	private static final int    BUTTON_UP			= 0x00000001;
	private static final int    BUTTON_DOWN			= 0x00000002;
	private static final int    BUTTON_LEFT			= 0x00000004;
	private static final int    BUTTON_RIGHT		= 0x00000008;
	private static final int    BUTTON_R_UP			= 0x00000010;
	private static final int    BUTTON_R_DOWN		= 0x00000020;
	private static final int    BUTTON_R_LEFT		= 0x00000040;
	private static final int    BUTTON_R_RIGHT		= 0x00000080;
	private static final int    BUTTON_L1			= 0x00000100;
	private static final int    BUTTON_R1			= 0x00000200;
	private static final int    BUTTON_L2			= 0x00000400;
	private static final int    BUTTON_R2			= 0x00000800;
	private static final int    BUTTON_ETC0			= 0x00001000;
	private static final int    BUTTON_ETC1			= 0x00002000;
	
	/**
	 * Stick-click bits, set by the thumb keys in the default keymap.
	 */
	private static final int    BUTTON_JL			= 0x01000000;
	private static final int    BUTTON_JL_UP		= 0x00010000;
	private static final int    BUTTON_JL_DOWN		= 0x00020000;
	private static final int    BUTTON_JL_LEFT		= 0x00040000;
	private static final int    BUTTON_JL_RIGHT		= 0x00080000;
	
	private static final int    BUTTON_JR			= 0x02000000;
	private static final int    BUTTON_JR_UP		= 0x00100000;
	private static final int    BUTTON_JR_DOWN		= 0x00200000;
	private static final int    BUTTON_JR_LEFT		= 0x00400000;
	private static final int    BUTTON_JR_RIGHT		= 0x00800000;
	
	
	static final Gamepad getInstance() {
		return instance;
	}

	private Gamepad(){
        setDefaultAssign();
	}

	/**
	 * Synchronized so a reset cannot interleave with a dispatch method that is updating the same
	 * fields.
	 */
	private synchronized void clear(){
		presskeyCode 		= 0;
		button				= 0;
		joystickL_x         = 0.0f;
		joystickL_y         = 0.0f;
		joystickR_x         = 0.0f;
		joystickR_y         = 0.0f;
		triggerL            = 0.0f;
		triggerR            = 0.0f;
	}

	/**
	 * Keeps the first qualifying device. Once an id is stored, it returns true only while that
	 * same device still qualifies, even if others appear. Example: ids [3, 7] are both gamepads
	 * and gamepadID is 0, so it picks 3. If 3 later disappears, 7 does not equal 3, so the loop
	 * ends, the call resets to 0 and returns false, and the next call picks 7.
	 */
	public boolean isConnected(){
        int[] ids = InputDevice.getDeviceIds();

        int i = 0;
        while ( i < ids.length ){
        	int deviceId = ids[i];
            InputDevice device = InputDevice.getDevice(ids[i]);
            // On API level 29 and above, built-in devices are skipped, so only devices reported as
            // external can qualify; below that level every device is checked.
            if ( Build.VERSION.SDK_INT >= 29 && device.isExternal() == false ){
            	i++;
            	continue;
            }

            int controllerSource = device.getSources();
            // A device qualifies only if all bits of one mask are set, so a single matching bit is
            // not enough.
            if ( ( (controllerSource & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD ) && ( (controllerSource & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK ) ){
            	i++;
            	continue;
            }
            // The first qualifying device claims the slot when none is held.
            if(gamepadID == 0) {
            	gamepadID = deviceId;
            	return true;
            }
            if(gamepadID == deviceId){
	          	return true;
            }
            i++;
            continue;
        }
        // Reached when the held device (or, with none held, any qualifying device) is absent;
        // zeroing stops stale buttons and axes from lingering.
        gamepadID = 0;
        clear();
		return false;
    }
	
	public int getButton(){
		return button;
	}
	public float getJoystickL_x(){
		return joystickL_x;
	}
	public float getJoystickL_y(){
		return joystickL_y;
	}
	public float getJoystickR_x(){
		return joystickR_x;
	}
	public float getJoystickR_y(){
		return joystickR_y;
	}
	public float getTriggerL(){
		return triggerL;
	}
	public float getTriggerR(){
		return triggerR;
	}

	public int getKeyCode(){
		return presskeyCode;
	}

	/**
	 * Moves a button's mapping to a new key and returns the key it had before, or 0. A keyCode of
	 * -1 only queries, and 0 unmaps the button. Example: with defaults, (BUTTON_UP,
	 * KEYCODE_BUTTON_A) returns KEYCODE_DPAD_UP and removes it. It then puts A→BUTTON_UP, which
	 * overwrites A's BUTTON_R_DOWN entry, so that button has no key left.
	 */
	public synchronized int assignKeyCode(int button, int keyCode ){
        int befKeyCode = getKey(button);

		if(keyCode != -1){
			if(befKeyCode != 0){
				keymap.remove(Integer.valueOf(befKeyCode));
			}
			if(keyCode != 0){
	        	keymap.put(Integer.valueOf(keyCode), Integer.valueOf(button));
	        }
	    }
		return befKeyCode;
	}

	/**
	 * Linear scan for a key whose value equals the bit; HashMap order is unspecified, so when
	 * several keys share a bit any one of them may come back. Returns 0 when none matches.
	 */
	private int getKey(int button){
        Iterator<Integer> keys = keymap.keySet().iterator();
        Integer key;
        Integer val;
        while(keys.hasNext()){
            key = keys.next();
            val = keymap.get(key);
            if(val.intValue() == button){
                return key.intValue();
            }
        }
        return 0;
    }

	/**
	 * One key per face, shoulder, start/select and thumb button; the d-pad bits are also driven by
	 * the hat axes in dispatchGenericMotionEvent.
	 */
	public synchronized void setDefaultAssign(){
		keymap.clear();

        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_DPAD_UP), Integer.valueOf(BUTTON_UP));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_DPAD_DOWN), Integer.valueOf(BUTTON_DOWN));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_DPAD_LEFT), Integer.valueOf(BUTTON_LEFT));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_DPAD_RIGHT), Integer.valueOf(BUTTON_RIGHT));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_BUTTON_Y), Integer.valueOf(BUTTON_R_UP));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_BUTTON_A), Integer.valueOf(BUTTON_R_DOWN));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_BUTTON_X), Integer.valueOf(BUTTON_R_LEFT));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_BUTTON_B), Integer.valueOf(BUTTON_R_RIGHT));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_BUTTON_L1), Integer.valueOf(BUTTON_L1));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_BUTTON_R1), Integer.valueOf(BUTTON_R1));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_BUTTON_L2), Integer.valueOf(BUTTON_L2));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_BUTTON_R2), Integer.valueOf(BUTTON_R2));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_BUTTON_START), Integer.valueOf(BUTTON_ETC0));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_BUTTON_SELECT), Integer.valueOf(BUTTON_ETC1));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_BUTTON_THUMBL), Integer.valueOf(BUTTON_JL));
        keymap.put(Integer.valueOf(KeyEvent.KEYCODE_BUTTON_THUMBR), Integer.valueOf(BUTTON_JR));
	}

	/**
	 * With no keys mapped, key events still update presskeyCode but set no button bits.
	 */
	synchronized void clearButtonAssign(){
		keymap.clear();
	}

	/**
	 * Drops the selected device and zeroes state, so the next isConnected call chooses a device
	 * again.
	 */
	void onPause(){
        gamepadID = 0;
        clear();
	}

    synchronized boolean dispatchKeyEvent( KeyEvent event ){
		// 接続中のゲームパッドからのイベントかどうかのチェック.////////////////////////////////////////////////
		if(event.getDeviceId() != gamepadID){
			return false;
		}

		int action  = event.getAction();
		int source  = event.getSource();
		int keyCode = event.getKeyCode();

		// Only events whose source has all the gamepad source bits are handled; the others return
		// false so the caller can handle them.
		if ( (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ){
			if (action == KeyEvent.ACTION_DOWN){
				// Auto-repeat downs (count above 0) fall through to return false and change
				// nothing.
				if(event.getRepeatCount() == 0){
					// 最初に押されたボタンのキーコードのみ保持する。
					if(presskeyCode == 0){
						presskeyCode = keyCode;
	                }

                    Integer val = keymap.get(Integer.valueOf(keyCode));
    				if(val != null){
			    		// OR-ing lets several held buttons combine; an unmapped key still counts
			    		// toward presskeyCode.
			    		button |= val.intValue();
	                }

					return true;
				}
			}else if (action == KeyEvent.ACTION_UP){
				// Releasing some other key keeps presskeyCode, so it keeps reporting the earliest
				// press until that key itself goes up.
				if(keyCode == presskeyCode){
					presskeyCode = 0;
				}

                Integer val = keymap.get(Integer.valueOf(keyCode));
                if(val != null){
				    // Clears this key's bit only; if two keys share a bit, releasing either one
				    // clears it.
				    button &= (~val.intValue());
				}

				return true;
			}
		}
		return false;
	}

    /**
     * Hat handling runs for every motion event from the selected device, before any source or
     * action check; only the axis part depends on them.
     */
    synchronized boolean dispatchGenericMotionEvent(MotionEvent event) {
		if(event.getDeviceId() != gamepadID){
			return false;
		}

      	int action = event.getAction();
        int source = event.getSource();

		float direction_x     = event.getAxisValue(MotionEvent.AXIS_HAT_X );
		float direction_y     = event.getAxisValue(MotionEvent.AXIS_HAT_Y );

		// 十字パッドが押されているかどうかの判定////////////////////////////////////////////////////////
		int  retBtn = 0;

		// Clearing first makes the hat position replace whatever d-pad bits were set, including
		// bits that key events set.
		button &= ~0xF;
		// Exact comparison: only a fully deflected hat (-1 or 1) sets a bit. For example, x = -1
		// and y = 1 give BUTTON_LEFT|BUTTON_DOWN = 0x6, and 0 on both axes leaves the bits
		// cleared.
		if ( Float.compare(direction_x, -1.0f) == 0 ) {
			retBtn |= BUTTON_LEFT;
		}else if ( Float.compare(direction_x, 1.0f) == 0 ){
			retBtn |= BUTTON_RIGHT;
        }

		if ( Float.compare(direction_y, -1.0f) == 0 ) {
			retBtn |= BUTTON_UP;
   		}else if ( Float.compare(direction_y, 1.0f) == 0 ){
			retBtn |= BUTTON_DOWN;
    	}
		button |= retBtn;

    	///////////////////////////////////////////////////////////////////////////////////////////////
    	
    	// ゲームパッドのアナログスティック及びトリガーのデータ更新///////////////////////////////////////
    	if (((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) && action == MotionEvent.ACTION_MOVE){
    		// Only joystick-source ACTION_MOVE events reach this point; any other event leaves the
    		// previous axis values in place.
    		InputDevice dev = event.getDevice();
    		
    		// Left stick comes from X/Y and the right stick from Z/RZ; a historyPos of -1 reads
    		// the current value, not a batched historical sample.
    		joystickL_x = getCenteredAxis(event, dev, MotionEvent.AXIS_X, -1 );
    		joystickL_y = getCenteredAxis(event, dev, MotionEvent.AXIS_Y, -1 );
    		joystickR_x = getCenteredAxis(event, dev, MotionEvent.AXIS_Z, -1 );
    		joystickR_y = getCenteredAxis(event, dev, MotionEvent.AXIS_RZ, -1 );

    		triggerL = getCenteredAxis(event, dev, MotionEvent.AXIS_LTRIGGER, -1 );
    		// A trigger reading 0 (at rest, inside its flat zone, or with no such axis) falls back
    		// to the alternate axis, so pads that report triggers as brake and throttle still
    		// register.
    		if ( Float.compare(triggerL, 0.0f) == 0 ) {
    			   triggerL = getCenteredAxis(event, dev, MotionEvent.AXIS_BRAKE, -1 );
    		}
                
    		triggerR = getCenteredAxis(event, dev, MotionEvent.AXIS_RTRIGGER, -1 );
    		if ( Float.compare(triggerR, 0.0f) == 0 ) {
    			   triggerR = getCenteredAxis(event, dev, MotionEvent.AXIS_THROTTLE, -1 );
    		}

    		return true;
            }
    	return false;
	}
    
    /**
     * Returns the value only if the device reports a range for the axis and the value's magnitude
     * exceeds that range's flat zone; otherwise 0. Example: flat 0.1 and value -0.05 give 0, while
     * value 0.4 gives 0.4.
     */
    private static float getCenteredAxis(MotionEvent event,
			InputDevice device, int axis, int historyPos ) {
				final InputDevice.MotionRange range =
				      device.getMotionRange(axis, event.getSource());
				
				if (range != null) {
				   final float flat = range.getFlat();
				   final float value =
				           historyPos < 0 ? event.getAxisValue(axis):
				                    event.getHistoricalAxisValue(axis, historyPos);
				   // フラットよりも外にある軸のみが有効です。
				   if (Math.abs(value) > flat) {
				        return value;
				   }
				}
				return 0;
	}

}
