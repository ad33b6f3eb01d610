/*
 * Holds static presets for six training modes. Each mode id from 1 to 6 maps to a ModeConfig of
 * pulse parameters, a base calorie value and a short code from M1 to M6. The presets are shared,
 * mutable objects with public fields, so a change made to a returned ModeConfig is seen by every
 * later caller.
 */
package com.zenraro.zishi.utils;

import java.util.HashMap;

public class ControlConfig {
    public static final String CTRLDEV = "todevice";
    public static final String MODETAG = "Mode";
    public static final int MODE_SLIM = 1;
    public static final int MODE_MUSCLE = 2;
    public static final int MODE_FIT = 3;
    public static final int MODE_HEALTH = 4;
    public static final int MODE_RECOVER = 5;
    public static final int MODE_PROFESSIONAL = 6;

    /**
     * Arguments follow the constructor order pulseTime, pulsePause, trainingTime, frequency,
     * pulseWidth, pulsePose, pulseNege. For slim that gives 4, 4, 20, 65, 360, 4, 4.
     */
    public static final ModeConfig MODE_SLIM_CONFIG   = new ModeConfig(4,4,20,65,360,4,4);
    public static final ModeConfig MODE_MUSCLE_CONFIG = new ModeConfig(1,0,20,7,360,0,0);
    public static final ModeConfig MODE_FIT_CONFIG = new ModeConfig(4,4,20,85,360,0,0);
    public static final ModeConfig MODE_HEALTH_CONFIG = new ModeConfig(1,1,20,100,160,0,0);
    public static final ModeConfig MODE_RECOVER_CONFIG = new ModeConfig(1,1,20,85,360,40,40);
    public static final ModeConfig MODE_PROFESSIONAL_CONFIG = new ModeConfig(2,2,20,85,360,30,30);

    public static final int CALORIE_BASE_1 = 495;
    public static final int CALORIE_BASE_2 = 520;
    public static final int CALORIE_BASE_3 = 275;
    public static final int CALORIE_BASE_4 = 550;
    public static final int CALORIE_BASE_5 = 200;
    public static final int CALORIE_BASE_6 = 500;

    /**
     * Both maps are filled once in the static block below. They are public, so any class can
     * change them.
     */
    public static HashMap<Integer,Integer> baseMap = new HashMap<Integer,Integer>();
    public static HashMap<Integer,String> modeStringMap = new HashMap<Integer,String>();
    static {
        baseMap.put(MODE_SLIM, CALORIE_BASE_1);
        baseMap.put(MODE_MUSCLE, CALORIE_BASE_2);
        baseMap.put(MODE_FIT, CALORIE_BASE_3);
        baseMap.put(MODE_HEALTH, CALORIE_BASE_4);
        baseMap.put(MODE_RECOVER, CALORIE_BASE_5);
        baseMap.put(MODE_PROFESSIONAL, CALORIE_BASE_6);

        modeStringMap.put(MODE_SLIM, "M1");
        modeStringMap.put(MODE_MUSCLE, "M2");
        modeStringMap.put(MODE_FIT, "M3");
        modeStringMap.put(MODE_HEALTH, "M4");
        modeStringMap.put(MODE_RECOVER, "M5");
        modeStringMap.put(MODE_PROFESSIONAL, "M6");
    }

    /**
     * The Integer from the map is unboxed, so a mode outside 1–6 gets null and throws
     * NullPointerException. Mode 3 returns 275.
     */
    public static int getModeBaseCalorie(int mode) {
        return baseMap.get(mode);
    }

    /**
     * Unlike getModeBaseCalorie, this never fails: any unknown index, such as 0 or 7, falls
     * through to the slim preset.
     */
    public static ModeConfig getModeConfig(int modeIndex){
        ModeConfig modeConfig;
        switch (modeIndex){
            case MODE_MUSCLE:
                modeConfig = MODE_MUSCLE_CONFIG;
                break;
            case MODE_FIT:
                modeConfig = MODE_FIT_CONFIG;
                break;
            case MODE_HEALTH:
                modeConfig = MODE_HEALTH_CONFIG;
                break;
            case MODE_RECOVER:
                modeConfig = MODE_RECOVER_CONFIG;
                break;
            case MODE_PROFESSIONAL:
                modeConfig = MODE_PROFESSIONAL_CONFIG;
                break;
            case MODE_SLIM:
            default:
                modeConfig = MODE_SLIM_CONFIG;
                break;
        }
       return modeConfig;
    }

    public static class ModeConfig{
        public int pulseTime=0;
        public int pulsePause=0;
        public int trainingTime=0;
        public int frequency=0;
        public int pulseWidth=0;
        public int pulsePose=0;
        public int pulseNege=0;

        public ModeConfig(){}

        /**
         * pauseTime fills pulsePose and negeTime fills pulseNege, so the parameter names do not
         * match the fields they set.
         */
        public ModeConfig(int pulseT,int pulseP,int trainTime,int fre,int width,int pauseTime,int negeTime){
            pulseTime=pulseT;
            pulsePause=pulseP;
            trainingTime=trainTime;
            frequency=fre;
            pulseWidth=width;
            pulsePose=pauseTime;
            pulseNege=negeTime;
        }
    }

}
