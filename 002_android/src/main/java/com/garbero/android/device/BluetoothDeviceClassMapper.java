/*
 * Turns an Android BluetoothClass into two readable labels: a major category such as "computer"
 * and a finer device type such as "laptop". The constructor rejects null, keeps the class, and
 * runs both mappings once. After that the getters only return the stored strings, so the labels
 * never change for an instance. A code that has no case in a mapping falls through to "unknown",
 * so neither label is null once construction succeeds.
 */
package com.garbero.android.device;

import android.bluetooth.BluetoothClass;

/**
 * Used by BluetoothNetworkingCondition.describeBluetoothDevice to put "class/major" and
 * "class/minor" labels on each paired device.
 */
public class BluetoothDeviceClassMapper {

    /**
     * Written only by mapMajorClass during construction. Every branch of that switch, including
     * default, assigns it, so it is non-null by the time getMajorClass can be called.
     */
    private String majorClass;
    
    public String getMajorClass() {
        return majorClass;
    }

    /**
     * Written only by mapMinorClass. Several different codes map to the same text here,
     * "uncategorized" in particular, so read it together with majorClass to tell those codes
     * apart.
     */
    private String minorClass;
    
    public String getMinorClass() {
        return minorClass;
    }

    /**
     * Kept so the two private mapping methods can read the class. It must be assigned before
     * either of them runs.
     */
    private BluetoothClass bluetoothClass;
    
    public BluetoothDeviceClassMapper(BluetoothClass cls) {
        // Rejecting null here gives a clear IllegalArgumentException instead of a
        // NullPointerException later, inside mapMajorClass.
        if (cls == null) {
            throw new IllegalArgumentException("Bluetooth class must not be null");
        }
        bluetoothClass = cls;
        
        // Both calls read bluetoothClass, so they must follow the assignment above. Their order
        // relative to each other does not matter because each writes only its own field.
        mapMajorClass();
        mapMinorClass();
    }
    
    private void mapMajorClass() {
        // getMajorDeviceClass returns only the major category bits, so every case compares against
        // a BluetoothClass.Device.Major constant.
        int majorDeviceClassId = bluetoothClass.getMajorDeviceClass();
        switch (majorDeviceClassId) {
        case BluetoothClass.Device.Major.AUDIO_VIDEO:
            majorClass = "audio/video";
            break;
            
        case BluetoothClass.Device.Major.COMPUTER:
            majorClass = "computer";
            break;
            
        case BluetoothClass.Device.Major.HEALTH:
            majorClass = "health";
            break;
            
        case BluetoothClass.Device.Major.IMAGING:
            majorClass = "imaging";
            break;
            
        case BluetoothClass.Device.Major.MISC:
            majorClass = "miscellanuous";
            break;
            
        case BluetoothClass.Device.Major.NETWORKING:
            majorClass = "networking";
            break;
            
        case BluetoothClass.Device.Major.PERIPHERAL:
            majorClass = "peripheral";
            break;
            
        case BluetoothClass.Device.Major.PHONE:
            majorClass = "phone";
            break;
            
        case BluetoothClass.Device.Major.TOY:
            majorClass = "toy";
            break;
            
        case BluetoothClass.Device.Major.UNCATEGORIZED:
            majorClass = "uncategorized";
            break;
            
        case BluetoothClass.Device.Major.WEARABLE:
            majorClass = "wearable";
            break;
            
        // Any major code without a case here ends up as "unknown" rather than leaving the field
        // null.
        default:
            majorClass = "unknown";
            break;
        }
    }

    private void mapMinorClass() {
        // getDeviceClass returns the major and minor bits together, so each Device constant below
        // already carries its major category. For example, COMPUTER_LAPTOP can only match a class
        // whose major part is COMPUTER, so mapMajorClass gives "computer" for the same input.
        int minorDeviceClassId = bluetoothClass.getDeviceClass();
        switch (minorDeviceClassId) {
        // These are computer subtypes. COMPUTER_UNCATEGORIZED gives the same "uncategorized" text
        // as the other *_UNCATEGORIZED cases.
        case BluetoothClass.Device.COMPUTER_DESKTOP:
            minorClass = "desktop";
            break;
            
        case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
            minorClass = "handheld PC (PDA)";
            break;
            
        case BluetoothClass.Device.COMPUTER_LAPTOP:
            minorClass = "laptop";
            break;
            
        case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
            minorClass = "palm-size PC (PDA)";
            break;
            
        case BluetoothClass.Device.COMPUTER_SERVER:
            minorClass = "server";
            break;
            
        case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
            minorClass = "uncategorized";
            break;
            
        case BluetoothClass.Device.COMPUTER_WEARABLE:
            minorClass = "wearable";
            break;
            
        // These are audio/video subtypes. Several distinct codes get their own labels here, and
        // AUDIO_VIDEO_UNCATEGORIZED again gives the shared "uncategorized".
        case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
            minorClass = "camcorder";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
            minorClass = "car audio";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
            minorClass = "hands-free";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
            minorClass = "headphones";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
            minorClass = "Hi-Fi audio";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
            minorClass = "loudspeaker";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
            minorClass = "microphone";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
            minorClass = "portable audio";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
            minorClass = "set top box (?)";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
            minorClass = "uncategorized";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_VCR:
            minorClass = "VCR";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
            minorClass = "video camera";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
            minorClass = "video conferencing";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
            minorClass = "video display & loudspeaker";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
            minorClass = "video gaming toy";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
            minorClass = "video monitor";
            break;
            
        case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
            minorClass = "wearable headset";
            break;
            
        // These are health-device subtypes, pairing with the major label "health".
        case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
            minorClass = "blood pressure";
            break;
            
        case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
            minorClass = "data display";
            break;
            
        case BluetoothClass.Device.HEALTH_GLUCOSE:
            minorClass = "glucose";
            break;
            
        case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
            minorClass = "pulse oximeter";
            break;
            
        case BluetoothClass.Device.HEALTH_PULSE_RATE:
            minorClass = "pulse rate";
            break;
            
        case BluetoothClass.Device.HEALTH_THERMOMETER:
            minorClass = "thermometer";
            break;
            
        case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
            minorClass = "uncategorized";
            break;
            
        case BluetoothClass.Device.HEALTH_WEIGHING:
            minorClass = "weighing";
            break;
            
        // These are phone subtypes. A smartphone yields major "phone" and minor "smartphone".
        case BluetoothClass.Device.PHONE_CELLULAR:
            minorClass = "cellular";
            break;
            
        case BluetoothClass.Device.PHONE_CORDLESS:
            minorClass = "cordless";
            break;
            
        case BluetoothClass.Device.PHONE_ISDN:
            minorClass = "ISDN";
            break;
            
        case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
            minorClass = "modem/gateway";
            break;
            
        case BluetoothClass.Device.PHONE_SMART:
            minorClass = "smartphone";
            break;
            
        case BluetoothClass.Device.PHONE_UNCATEGORIZED:
            minorClass = "uncategorized";
            break;
            
        // These are toy subtypes, pairing with the major label "toy".
        case BluetoothClass.Device.TOY_CONTROLLER:
            minorClass = "controller";
            break;
            
        case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
            minorClass = "doll action figure";
            break;
            
        case BluetoothClass.Device.TOY_GAME:
            minorClass = "game";
            break;
            
        case BluetoothClass.Device.TOY_ROBOT:
            minorClass = "robot";
            break;
            
        case BluetoothClass.Device.TOY_UNCATEGORIZED:
            minorClass = "uncategorized";
            break;
            
        case BluetoothClass.Device.TOY_VEHICLE:
            minorClass = "vehicle";
            break;
            
        // These are wearable subtypes, pairing with the major label "wearable".
        case BluetoothClass.Device.WEARABLE_GLASSES:
            minorClass = "glasses";
            break;
            
        case BluetoothClass.Device.WEARABLE_HELMET:
            minorClass = "helmet";
            break;
            
        case BluetoothClass.Device.WEARABLE_JACKET:
            minorClass = "jacket";
            break;
            
        case BluetoothClass.Device.WEARABLE_PAGER:
            minorClass = "pager";
            break;
            
        case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
            minorClass = "uncategorized";
            break;
            
        case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
            minorClass = "wrist watch";
            break;

        // This default is reached for any subtype without a case. That includes every code whose
        // major is networking, peripheral, imaging, misc or uncategorized, because none of those
        // majors has minor cases here. For example, a peripheral device yields major "peripheral"
        // and minor "unknown".
        default:
            minorClass = "unknown";
            break;
            
        }        
    }
}
